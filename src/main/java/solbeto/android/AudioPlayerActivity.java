/*
 * Plays a show's stream. onCreate checks the page HTML stored by LiveMusicStreamerActivity, reads
 * the artist, venue and setlist rows out of it, fills the setlist list and starts DownloadM3U with
 * the "m3uurl" extra. Playback goes through the static listPlayer, which the transport buttons,
 * the gapless menu toggle and onActivityResult act on. setTrackInfo and setBuffering are public
 * methods that update the title, state text, toasts and button enabling. setBuffering needs
 * dialog, built by initProgressBar in onCreate, before a "Playing" call. The volume bar and the
 * volume keys both change the music stream's volume through one seek bar listener.
 */
package solbeto.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import solbeto.android.inc.CustomAdapter;
import solbeto.android.inc.DownloadM3U;
import solbeto.android.inc.ListPlayer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AudioPlayerActivity extends SherlockActivity  {
	

	private ImageButton BBBtn;
	private ImageButton FFBtn;
	CustomAdapter arrayAdapter;
	public ImageButton pauseresumeBtn;
	private ImageButton stopBtn;
	private TextView textViewTrackTitle;
	private TextView textViewState;
	public SeekBar seekBarProgress;
	public TextView tv_current;
	public TextView tv_duration;
	public static AudioPlayerActivity activity;
	public static Context context;
	Menu menu;
	/**
	 * Shared player that the transport buttons, the gapless toggle, onResume and onActivityResult
	 * act on.
	 */
	public static ListPlayer listPlayer;
	public LinearLayout root;
	public static String artist2;
	public int arraylength;
	public static String artist;
	public static String songname;
	public static String songname2;
	public static String venue;
	public static String venue2;
	public static String length;
	/**
	 * Reset to false by both skip buttons before the track changes.
	 */
	public boolean shown = false;
	public static String htmlcontent2;
	public static String myParam;
	public ListView lv;
	private SeekBar volumeSeekbar = null;
	private AudioManager audioManager = null;
	Dialog dialog;

	/**
	 * Shows "Stopped", clears the stream url in myParam, stops the player and closes the screen.
	 * It does nothing while no player exists.
	 */
	private View.OnClickListener stopClickListener = new View.OnClickListener() {//Stopbutton listener
		public void onClick(View v) {
			if (listPlayer != null) {
				TextView textViewToChange2 = (TextView)findViewById(R.id.currenttrack2);
				textViewToChange2.setText("Stopped");
				myParam = null;
				AudioPlayerActivity.listPlayer.stopPlaying();
				finish();
			}
		}
	};
	
	
	private View.OnClickListener pauseClickListener = new View.OnClickListener() {//Pause/resume button listener
		public void onClick(View v) {
			if (listPlayer != null) {
				// The button changes only when the player reports success. A "pause" tag means the
				// play image is showing, so the press resumes playback and switches to the pause
				// image and a "play" tag.
				boolean ispaused = listPlayer.pausePlaying();
				if (ispaused){
					TextView textViewToChange4 = (TextView)findViewById(R.id.currenttrack2);
					if (pauseresumeBtn.getTag()=="pause"){
						pauseresumeBtn.setImageResource(R.drawable.pauseresumebtn_pause);
						pauseresumeBtn.setTag("play");
						textViewToChange4.setText("Playing");
					}
					else {
						pauseresumeBtn.setImageResource(R.drawable.pauseresumebtn_play);
						pauseresumeBtn.setTag("pause");
						textViewToChange4.setText("Paused");
					}
				}
			}
		}
	};
	/**
	 * Skips forward. shown is cleared first, as in the back button.
	 */
	private View.OnClickListener FFbtnClickListener = new View.OnClickListener() {//forward button listener
		public void onClick(View v) {
			if (listPlayer !=null) {
				shown = false;
				listPlayer.Next();
			}
		}
	};
	private View.OnClickListener BBbtnClickListener = new View.OnClickListener() {//backwards button listener
		public void onClick(View v) {
			if (listPlayer !=null) {
				shown = false;
				listPlayer.Back();
			}
		}
	};
	boolean checked = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean succes = true;
		// A null or empty page from LiveMusicStreamerActivity ends in the error toast and
		// finish().
		if (LiveMusicStreamerActivity.htmlcontent == null){
			succes = false;
		}
		else if (LiveMusicStreamerActivity.htmlcontent.length() == 0 ){
			succes = false;
		}
	
		if (succes){
			htmlcontent2 = LiveMusicStreamerActivity.htmlcontent;

			// The 28 skipped later is this marker's length, so artist starts right after it.
			int start2 = htmlcontent2.indexOf("title>Live Music Streamer - ");
			
			if (start2 >= 0){
				root = (LinearLayout) findViewById(R.layout.player);
				setContentView(R.layout.player);
				// The hardware volume keys then act on the music stream.
				this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				// Runs after setContentView so the volume bar can be found.
				initControls();
				if (getResources().getBoolean(R.bool.portrait_only)) {
		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        }
				this.getSupportActionBar().setTitle("");
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				textViewTrackTitle = (TextView)findViewById(R.id.currenttrack);
				textViewState = (TextView)findViewById(R.id.currenttrack2);
				seekBarProgress = (SeekBar)findViewById(R.id.seekBarProgress);
		        seekBarProgress.setProgress(0);

				tv_current = (TextView) findViewById(R.id.textViewCurrent);
		        tv_duration = (TextView) findViewById(R.id.textViewDuration);
		         
		        BBBtn = (ImageButton)findViewById(R.id.BBBtn);
				pauseresumeBtn = (ImageButton)findViewById(R.id.pauseresumeBtn);
				stopBtn = (ImageButton)findViewById(R.id.stopBtn);
				FFBtn = (ImageButton)findViewById(R.id.FFBtn);
				
				stopBtn.setOnClickListener(stopClickListener);
				pauseresumeBtn.setOnClickListener(pauseClickListener);
				FFBtn.setOnClickListener(FFbtnClickListener);
				BBBtn.setOnClickListener(BBbtnClickListener);
				
				// Starts loading the playlist from the "m3uurl" extra. Without extras, nothing is
				// loaded.
				Bundle extras = getIntent().getExtras();
				if(extras != null){
					myParam = extras.getString("m3uurl");
					new DownloadM3U(this).execute(myParam);
				}
		        	
				// For a page title "<title>Live Music Streamer - Band---Hall</title>", artist2
				// becomes "Band" and venue2 becomes "Hall". The venue search uses the first "---"
				// anywhere in the page, so it relies on the title holding the first one.
				artist = htmlcontent2.substring(start2 + 28);
				artist2 = artist.substring(0,artist.indexOf("---"));
				TextView textViewToChange = (TextView)findViewById(R.id.tv);
				textViewToChange.setText(artist2);
				int start3 = htmlcontent2.indexOf("---");
				venue = htmlcontent2.substring(start3+3);
				venue2 = venue.substring(0,venue.indexOf("</title>"));
				TextView textViewToChange4 = (TextView)findViewById(R.id.venue);
				textViewToChange4.setText("at " + venue2);
				
				Document doc = Jsoup.parse(htmlcontent2);
				// Each element of class blurredbackground2 gives one setlist row, in page order.
				// setTrackInfo reads these rows back by position.
				Elements songs = doc.getElementsByClass("blurredbackground2");

				List<String> song = new ArrayList<String>();
				for (Element element : songs) {
					String s = element.text();
					song.add(s);
				}
				lv = (ListView)findViewById(R.id.setlist);
				lv.setCacheColorHint(Color.TRANSPARENT);
				arrayAdapter = new CustomAdapter(this, R.layout.listview_item_row, R.id.txtTitle, song);
				lv.setAdapter(arrayAdapter);
				
				// Builds the loading dialog and shows it at once. setBuffering("Playing") cancels
				// it.
				initProgressBar(this);
				showDialog();
			}
			else{
				// The same error path is used when the page lacks the title marker.
				Toast.makeText(getApplicationContext(), "An error occurred. Please try again", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
			else{
				Toast.makeText(getApplicationContext(), "An error occurred. Please try again", Toast.LENGTH_SHORT).show();
				finish();
			}
		// Setting the private sHasPermanentMenuKey flag to false makes the action bar show its
		// overflow menu even on devices with a menu key. Any failure is ignored, and this runs on
		// every path, including after finish().
		try
		{
		    ViewConfiguration config = ViewConfiguration.get(this);
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null)
		    {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		}
		catch (Exception ex)
		{

		}
	}
	
	private void initControls()
	{
		try
		{
			volumeSeekbar = (SeekBar)findViewById(R.id.VolumeBarSeeker);
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// The bar's range is 0 to the music stream's maximum volume, and it starts at the
			// current level.
			volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));  
			volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			 
			volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			 
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			 
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
			 
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,  
				boolean fromUser) {
					// Every progress change, whether from touch or from onKeyDown, sets the stream
					// volume with no flags, so no system volume panel appears.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			});
		}
		catch(Exception e)
		{
			// If a view or service lookup fails, the bar stays unwired and the error is only
			// logged.
			e.printStackTrace();
		}
	}




	/**
	 * Expects rows like "3. Song (5:12)". That example gives length "5:12" and songname2 " Song ",
	 * which keeps the spaces. The length is read from the last "(" and its last character is dropped
	 * as the closing bracket. Rows without "(" or ":" only lose the number prefix and have no length.
	 */
	public void setTrackInfo(final int position) {
		// position indexes the setlist adapter built in onCreate.
		String track = arrayAdapter.getItem(position);
		if (track.contains("(") && track.contains(":")){
			length = track.substring(track.lastIndexOf("(")+1);
			length = length.substring(0,length.length()-1);
			songname = track.substring(0, track.lastIndexOf("("));
			songname2 = songname.substring(songname.indexOf(".")+1); 
		}
		else{
			length = null;
			songname2 = track.substring(track.indexOf(".")+1);
		}
		textViewTrackTitle.setText(songname2);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.layout.menu2, menu);
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// A volume key moves the bar one step, and the bar's listener then changes the stream
		// volume. Returning true consumes the key. The SeekBar clamps steps below 0 or above its
		// maximum.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		      volumeSeekbar = (SeekBar) findViewById(R.id.VolumeBarSeeker);
		      int index = volumeSeekbar.getProgress();
		      volumeSeekbar.setProgress(index + 1);

			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
		      int index = volumeSeekbar.getProgress();
		      volumeSeekbar.setProgress(index - 1);

			handled = true;
		} else {
			// Other keys keep their default handling.
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
			// Home brings the existing main activity to the front instead of finishing this one.
			case android.R.id.home:
	            Intent i = new Intent(getApplicationContext(), LiveMusicStreamerActivity.class);
	            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            startActivity(i);
	            break;
			case R.id.menu_toggle:
				// Gapless playback needs mounted, writable external storage. Otherwise only a long
				// toast is shown and checked stays as it was.
				if (isExternalStorageAvailable() == true){
					if (checked == true) {
						listPlayer.ChangeGapless();
						item.setIcon(R.drawable.check_leeg);
						Toast t = Toast.makeText(getApplicationContext(), "Gapless playback turned off.", Toast.LENGTH_SHORT);
						TextView v = (TextView) t.getView().findViewById(android.R.id.message);
						if( v != null) v.setGravity(Gravity.CENTER);
						t.show();
					} else {
						// Enabling shows the notice dialog first. show() does not wait for OK, so
						// ChangeGapless runs right away.
						GaplessPrompt();
						listPlayer.ChangeGapless();
						Toast t = Toast.makeText(getApplicationContext(), "Attempting to play this show gapless.", Toast.LENGTH_SHORT);
						TextView v = (TextView) t.getView().findViewById(android.R.id.message);
						if( v != null) v.setGravity(Gravity.CENTER);
						t.show();

						item.setIcon(R.drawable.check_checked);
					}

					// Flipping the flag makes the next press take the other branch.
					checked = (checked) ? false : true;
				} else {
					Toast t = Toast.makeText(getApplicationContext(), "Sorry, gapless playback requires a working SD card and it appears you do not have one.", Toast.LENGTH_LONG);
					TextView v = (TextView) t.getView().findViewById(android.R.id.message);
					if( v != null) v.setGravity(Gravity.CENTER);
					t.show();
				}
			   break;
	        default:
				return super.onOptionsItemSelected(item);
		}
		// Handled items return false here. Unknown items go to the superclass.
		return false;
	}

	/**
	 * Returns true only when the state is MEDIA_MOUNTED. Read-only media count as unavailable.
	 */
	private boolean isExternalStorageAvailable() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		return mExternalStorageAvailable && mExternalStorageWriteable && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Shows a non-cancelable notice whose OK button only closes it, and always returns false.
	 */
	public boolean GaplessPrompt() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Gapless playback");
	    builder.setIcon(R.drawable.icon);
	    String message = new StringBuilder("You have enabled gapless playback. ")
	    .append("Please note that this function requires a working SD card, a fast internet connection (WiFi is advised) and may result in higher bandwidth usage.")
	    .append("\n\n")
	    .append("If your connection is not fast enough the regular method of playing will be used. It is currently still in BETA and works best if you don't change songs manually.")
	    .append("\n\n")
	    .append("If you aren't sure what gapless playback is, we advice you not to enable this setting.")
	    .toString();
	    builder.setMessage(message).setCancelable(false)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int id) {}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	    return false;
	  }
	
	public void setBuffering(String state) {
		// Reference comparison: callers must pass the exact "Playing"/"Buffering" literals. Any
		// other state leaves the UI untouched.
		if (state == "Playing"){
			// Hides the loading dialog built by initProgressBar.
			dialog.cancel();
			textViewState.setText(state);
			// The toast shows the artist and song, plus the length when setTrackInfo found one.
			if (length != null && length != ""){
				Toast t = Toast.makeText(getApplicationContext(), artist2 + " - " + songname2 + "\n" + length, Toast.LENGTH_SHORT);
				TextView v = (TextView) t.getView().findViewById(android.R.id.message);
				if( v != null) v.setGravity(Gravity.CENTER);
				t.show();
			}
			else {
				Toast t = Toast.makeText(getApplicationContext(), artist2 + " - " + songname2, Toast.LENGTH_SHORT);
				TextView v = (TextView) t.getView().findViewById(android.R.id.message);
				if( v != null) v.setGravity(Gravity.CENTER);
				t.show();
			}
			// The buttons come back one second after playback starts. While buffering they stay
			// disabled.
			int DELAY = 1000;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					BBBtn.setEnabled(true);
					pauseresumeBtn.setEnabled(true);
					stopBtn.setEnabled(true);
					FFBtn.setEnabled(true);
				} }, DELAY);
		}
		else if (state == "Buffering"){
			textViewState.setText(state);
			BBBtn.setEnabled(false);
			pauseresumeBtn.setEnabled(false);
			stopBtn.setEnabled(false);
			FFBtn.setEnabled(false);
		}
	}//setBuffering


	/**
	 * Back does not finish this activity. Like home, it brings the main activity to the front.
	 */
	public void onBackPressed() 
	{
		Intent i = new Intent(getApplicationContext(), LiveMusicStreamerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
	}
	@Override
	protected void onNewIntent(Intent intent) 
	{
	    super.onNewIntent(intent);
	    // Stores the new intent so that onResume reads its extras.
	    setIntent(intent);
	}

	/**
	 * Uses the static context, which must be set before this runs.
	 */
	public static void showToastRestart() {
		   Toast.makeText(context, "Show Restarting", Toast.LENGTH_LONG).show();
	}
	 
	@Override 
	public void onResume() {
	    super.onResume();
	    overridePendingTransition(0, 0);
		Bundle extras = getIntent().getExtras();
		// An intent carrying "EXIT" stops the player, finishes this instance and starts a fresh
		// one with the same "m3uurl" extra.
		if(extras != null && this.getIntent().hasExtra("EXIT")){

			listPlayer.stopPlaying();
			finish();
			  //start your activity

			myParam = extras.getString("m3uurl");
			Intent intent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
			intent.putExtra("m3uurl", myParam);
			startActivity(intent);


		}
		// Resyncs the volume bar with the current stream volume, which may have changed while the
		// screen was away.
		AudioManager audioManager1 = (AudioManager)getSystemService(AUDIO_SERVICE);
		int volume_level = audioManager1.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeSeekbar = (SeekBar)findViewById(R.id.VolumeBarSeeker);
		volumeSeekbar.setProgress(volume_level);
	}
	
    @SuppressLint("InlinedApi")
	public void initProgressBar(Context con){
        // Uses the Holo theme from Honeycomb on and a full-screen, no-title theme before it. The
        // dark background gets alpha 200 of 255, so it is partly see-through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new Dialog(con,android.R.style.Theme_Holo);
        } else {
        	dialog = new Dialog(con,android.R.style.Theme_NoTitleBar_Fullscreen);
        }
        Drawable d = con.getResources().getDrawable(android.R.drawable.screen_background_dark);
        d.setAlpha(200);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.setContentView(R.layout.progressdialogue);

    }

	public void showDialog(){
		// Posting to the UI thread lets this be called from any thread.
		this.runOnUiThread(new Runnable() { 

			@Override
			public void run() {
				dialog.show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
	    // Wakes every thread waiting on the listPlayer monitor whenever any started activity
	    // returns, whatever its codes.
	    synchronized (listPlayer) {
	        listPlayer.notifyAll();
	    }
	}
	
}
