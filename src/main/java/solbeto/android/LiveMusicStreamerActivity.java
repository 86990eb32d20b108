/*
 * Hosts a WebView that browses a remote show catalogue and hands playlist links ending in ".m3u"
 * to AudioPlayerActivity. onCreate configures the WebView, attaches webChromeClient and
 * webViewClient, and loads the home page. webViewClient intercepts each navigation: it starts or
 * refocuses the player according to AudioPlayerActivity.myParam, or reloads other links through
 * loadUrl, which adds a version parameter. onPageFinished records currenturl, saves show pages to
 * shared preferences, returns to the show after share pages finish, and pulls the page markup
 * through a JavaScript prompt into htmlcontent. The static currenturl and showtoast fields are
 * shared with onPrepareOptionsMenu, which picks which menu items are visible, and onResume exits
 * the app four seconds after it finds no network.
 */
package solbeto.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;
import com.tjeannin.apprate.AppRate;

import java.lang.reflect.Field;

import solbeto.android.inc.ChangeLog;

public class LiveMusicStreamerActivity extends SherlockActivity {

	/**
	 * Name of the shared preferences file that stores "lastPlayed", written in onPageFinished and
	 * read by the last-played menu item.
	 */
	public final static String PREFS_NAME = "MyPrefsFile";

	/**
	 * Static so the static loadUrl helper can reach it; it is assigned in onCreate, so loadUrl
	 * must not run before that.
	 */
	static WebView mWebView;
	public static String url_1;
	/**
	 * Gate for the share-page hint toast: onPageFinished shows the hint and sets this to "No", and
	 * onPrepareOptionsMenu sets it back to "Yes" whenever the menu is prepared outside a share
	 * page.
	 */
	public static String showtoast = "Yes";

	/**
	 * Updated on every finished page and read by onPrepareOptionsMenu; it starts at the home page,
	 * so the menu is in normal mode before the first page finishes.
	 */
	public static String currenturl = "http://www.radio-portal.example/ilivemusic2/index.php?v=4";
	Menu menu;
	/**
	 * Receives the latest page markup from MyJavaScriptInterface after each page finishes.
	 */
	public static String htmlcontent;
	/**
	 * Bound in onCreate and swapped with the WebView by webChromeClient while a page loads.
	 */
	ProgressBar pd = null;

	/**
	 * Runs the delayed close task on the main thread when onResume finds no connection.
	 */
	private Handler mHandler = new Handler();

	public ActionBar actionBar;
	private AdView adView;
	private RelativeLayout.LayoutParams adViewParams;
	public RelativeLayout main;
	public RelativeLayout main2;
	/**
	 * Last show page visited in this activity instance; the back-to-show item and the
	 * share-completion redirects load it, so they go to the home page if no show was opened.
	 */
	public String showurl = "http://www.radio-portal.example/ilivemusic2/index.php?v=4";

	private String GetAdParam = "Yes";

	/**
	 * Set in onCreate and returned by getAppContext; it stays null until the first onCreate.
	 */
	private static Context context;

	final Context myApp = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Assigned before the WebView database path below is built through getAppContext.
		context = getApplicationContext();
		
		// A resource flag decides whether the activity is locked to portrait.
		if (getResources().getBoolean(R.bool.portrait_only)) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }

		getSupportActionBar().setTitle("");
 
		
		final ChangeLog cl = new ChangeLog(this);
		if (cl.firstRun())
			cl.getLogDialog().show();
		
		//Changing the star rate dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    .setTitle("Rate Live Music Streamer?")
	    .setIcon(R.drawable.icon)
	    .setMessage("If you enjoy using LMS, please support me by rating it on Google Play. It would help a lot. (Plus you'll be entered to win a Cube Dual-Core Android 4.2 tablet if you do!)")
	    .setPositiveButton("Rate it!", null)
	    .setNegativeButton("No thanks", null)
	    .setNeutralButton("Follow us on Twitter", null);
		
		// Will display the 'Rate App' dialog after at least 5 days and 5 launches
		new AppRate(this)
		.setShowIfAppHasCrashed(false)
		.setMinDaysUntilPrompt(5)
		.setMinLaunchesUntilPrompt(5)
		.setCustomDialog(builder)
		.setOnClickListener(new DialogInterface.OnClickListener() {
		    @Override    
		    public void onClick(DialogInterface dialog, int which) {

		        // which identifies the pressed dialog button: positive opens the store listing,
		        // negative does nothing, and neutral opens the social profile in its app or,
		        // failing that, in a browser.
		        switch (which) {
		        case DialogInterface.BUTTON_POSITIVE:
		            Uri uri = Uri.parse("market://details?id=solbeto.android");
		
		        	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		
		        	startActivity(goToMarket);
		
		        	break;

		        case DialogInterface.BUTTON_NEGATIVE:

		        	break;
		        	
		        case DialogInterface.BUTTON_NEUTRAL:
		        	try {
		        	    // getPackageInfo throws NameNotFoundException when the package is not
		        	    // installed, which sends control to the browser fallback in the catch
		        	    // block.
		        	    getPackageManager().getPackageInfo("com.twitter.android", 0);
		        	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=StreamAppNews"));
		        	    startActivity(intent);
		        	} catch (PackageManager.NameNotFoundException e) {
		        	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/StreamAppNews")));
		        	}
		        	break;
		        
		        default:
		        	break;
		}
		}})
		.init();

		// For progress bar
		pd = (ProgressBar) findViewById(R.id.web_view_progress_bar);

		mWebView = (WebView) findViewById(R.id.webview);

		mWebView.getSettings().setAppCacheEnabled(false);
		// JavaScript must be on for the prompt call in onPageFinished, which captures the page
		// HTML.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// setPluginState only exists from API level 8, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Both clients are attached before the first loadUrl so that the first page already drives
		// the progress bar and has its links intercepted.
		mWebView.setWebChromeClient(webChromeClient);
		mWebView.setWebViewClient(webViewClient);
		
		// getFilesDir().getParentFile() is the app's data directory; the WebView database path is
		// placed in a subfolder under it.
		mWebView.getSettings().setDatabasePath(getAppContext().getFilesDir().getParentFile().getPath() + "/ilivemusic.android/databases/");

		// The home URL already carries the version parameter, so it is loaded directly instead of
		// through the static loadUrl helper.
		mWebView.loadUrl("http://radio-portal.example/ilivemusic2/index.php?v=4");
		
		
		
		// Hide the permanent menu key flag so the action bar always shows the overflow menu.
		try {
		    ViewConfiguration config = ViewConfiguration.get(this);
		    // If the field does not exist on a device, getDeclaredField throws, and the catch
		    // below leaves the default menu-key behaviour in place.
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if (menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		} catch (Exception ex) {
		// Ignore
		}
		

	}

	@Override	
	protected void onResume() {
	    super.onResume();

	    // Passing zero for both animations suppresses the pending transition, matching the zero
	    // transitions used when the player is launched.
	    overridePendingTransition(0,0);
	    // Forces onPrepareOptionsMenu to run again so the now-playing item reflects
	    // AudioPlayerActivity.myParam, which may have changed while another activity was in front.
	    supportInvalidateOptionsMenu();
		
	    ConnectivityManager cm =
		        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	    // getActiveNetworkInfo returns null when there is no default network, and that case is
	    // treated as offline.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
	    	
			// Replaces the remote page with a bundled asset page before the app exits.
			mWebView.loadUrl("file:///android_asset/close.html");
			
			Toast toast = Toast.makeText(this,"Live Music Streamer needs an active internet connection." +
					"\n" + "Please check your connection. Exiting.",
			Toast.LENGTH_SHORT);
			/* to assign the alignment of the message*/
			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			// The toast layout may not contain the standard message TextView, so centring is
			// skipped when the lookup returns null.
			if( v != null) v.setGravity(Gravity.CENTER);
			toast.show();

			
	    	Runnable closeTask = new Runnable() {
			
			@Override
			public void run() {
				close();
			}};
			
			// The 4000 ms delay lets the short toast be read before close() finishes the activity
			// and ends the process.
			mHandler.postDelayed(closeTask, 4000);

	    }
	}
	
	private WebChromeClient webChromeClient = new WebChromeClient() { 
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // The "HTMLOUT" default value marks the prompt injected by onPageFinished, and message
            // holds the page markup. confirm() settles the prompt without showing a dialog, and
            // returning true tells the WebView it was handled; any other prompt gets the default
            // behaviour.
            if ("HTMLOUT".equals(defaultValue)) {
                new MyJavaScriptInterface().processHTML(message);
                result.confirm();
                return true;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        // Swaps the progress bar and the WebView once per load, and the visibility checks make
        // each swap happen only once. Example: at 10 the WebView is hidden and the bar shown, at
        // 60 only the bar value changes, and at 100 the bar is hidden and the WebView shown again.
        public void onProgressChanged(WebView view, int progress) { 
            if (progress < 100) { 
            	pd.setProgress(progress);
                	if (pd.getVisibility() == ProgressBar.GONE) {
    					mWebView.setVisibility(View.GONE);
    					pd.setVisibility(View.VISIBLE); 
    			}
            } 
            if (progress == 100) { 
            	pd.setProgress(progress);
            	
            	if (mWebView.getVisibility() == View.GONE) {
        			pd.setVisibility(View.GONE);
    				mWebView.setVisibility(View.VISIBLE);
            		}
            } 
        }
    };
	
	private WebViewClient webViewClient = new WebViewClient() { 
	// A player owned by this client; it is reset whenever a link is followed while it is playing.
	MediaPlayer mediaPlayer = new MediaPlayer();
		
		@Override 
 		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			// Any load error replaces the failing page with the bundled asset page.
			mWebView.loadUrl("file:///android_asset/close.html"); 
			}
		

         	@Override 
            public boolean shouldOverrideUrlLoading(WebView view, final String url) { 
		
		// A null URL returns false so the WebView handles it; every non-null URL returns true
		// because this method either opens the player or starts a load itself.
		if(null != url) { 
                    // when tab pressed in webview, only if its the .m3u url do we start the
					// playback engine.
                    if(url.endsWith(".m3u")) { 
                    	
                    	// Refreshes the menu so the now-playing item can follow the new playback
                    	// state.
                    	supportInvalidateOptionsMenu();
                    	
                    	if (mediaPlayer.isPlaying()) {
                    			mediaPlayer.reset();
                    		}
                    
				//If media player is null 
                    	if (AudioPlayerActivity.myParam == null) {       
				    	
				// Nothing is playing, so the player starts fresh with the playlist URL in the
				// "m3uurl" extra.
				Intent intent = new Intent(getApplicationContext(),AudioPlayerActivity.class);
                        	        intent.putExtra("m3uurl", url);
                        		startActivity(intent);
				overridePendingTransition(0,0);
				return true;
                                }
				
				//If media player is playing
				else if (url.equals(AudioPlayerActivity.myParam)){
					Intent i = new Intent(getApplicationContext(), AudioPlayerActivity.class);
                    			// The same playlist is already playing, so the existing player is
                    			// brought to the front without passing a URL again.
                    			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    			startActivity(i);
					return true;
                                }
				
				//If media player has something else playing
				else {
					try {
					// A different playlist is playing: the player is brought to the front with the
					// new URL and an "EXIT" extra set to "yes".
					Intent intent = new Intent(getApplicationContext(),AudioPlayerActivity.class);
                    			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        		intent.putExtra("m3uurl", url);
                        		intent.putExtra("EXIT","yes");
                        		startActivity(intent);
				 	}
					catch(Exception e) {
					System.out.println("Error: " + e.toString());
				Toast.makeText(LiveMusicStreamerActivity.this, "An error occurred, please try again later", Toast.LENGTH_SHORT).show();
					}
                                }
                         } 
			else {
				
				if (mediaPlayer.isPlaying())
				{
				      mediaPlayer.reset();
				}
                            
			// Other links go through the static helper, which adds the version parameter, for
			// example "page_5_show.php" becomes "page_5_show.php?v=4" and "list.php?id=3" becomes
			// "list.php?id=3&v=4".
			loadUrl(url);
		    	} 
                
		return true; 
		}
		return false;
         	}

         	public void onPageFinished(WebView view, String url)
            	{
         		
         		// Stored for onPrepareOptionsMenu, which uses it to choose between share mode and
         		// normal mode.
         		currenturl = url;
         		
         		// Shows the hint on the first page finished in a share area; showtoast then blocks
         		// it until the menu is prepared outside a share page.
         		if ((currenturl.contains("twitter") || currenturl.contains("facebook")) && showtoast == "Yes") {
         			
        			Toast toast = Toast.makeText(LiveMusicStreamerActivity.this, "If you are not redirected back automatically, please use the menu to go back to your show.",Toast.LENGTH_SHORT);
        			/* to assign the alignment of the message*/
        			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        			if( v != null) v.setGravity(Gravity.CENTER);
        			toast.show();
        			showtoast = "No";
         		}
         		
         		//Pull up the menus
         		supportInvalidateOptionsMenu();

                // Injects a script that calls prompt with the document's html innerHTML wrapped in
                // head tags and "HTMLOUT" as the default value; webChromeClient.onJsPrompt catches
                // it and stores the markup in htmlcontent.
                mWebView.loadUrl("javascript:prompt('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>','HTMLOUT');");
                
                boolean dialogShown1 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("dialogShown", false);
                
                
                //Save last played show
                if (url.contains("page_5_show")) {
                
                	// Show pages are recognised by "page_5_show" in the URL. The URL is kept in
                	// the field for this session and written as "lastPlayed", so it survives
                	// restarts; apply() writes the value asynchronously.
                	showurl = url;

                	SharedPreferences settings1 = LiveMusicStreamerActivity.this.getApplicationContext().getSharedPreferences(PREFS_NAME, 0); 
					SharedPreferences.Editor editor = settings1.edit();
					editor.putString("lastPlayed", showurl);
				    //Commit edits
				    editor.apply(); 
                }
                
				//Check for tweet complete
                if (url.contains("intent/tweet/complete")) {
                	// When a share flow reaches its completion page, the WebView returns to the
                	// remembered show page.
                	mWebView.loadUrl(showurl);
    				Toast.makeText(LiveMusicStreamerActivity.this, "Tweet succesfully tweeted!", Toast.LENGTH_SHORT).show();
                }
                if (url.contains("https://mobile.twitter.com/")) {
                	mWebView.loadUrl(showurl);
    				Toast.makeText(LiveMusicStreamerActivity.this, "Tweet succesfull tweeted!", Toast.LENGTH_SHORT).show();
                }
                
                if (url.contains("facebook") && url.contains("rdr") && !url.contains("sharer")) {

                	mWebView.loadUrl(showurl);
    				Toast.makeText(LiveMusicStreamerActivity.this, "Facebook share completed!", Toast.LENGTH_SHORT).show();
                }
               
                
                if (url.endsWith("https://www.facebook.com/")) {
                	mWebView.loadUrl(showurl);
    				Toast.makeText(LiveMusicStreamerActivity.this, "Facebook share completed!", Toast.LENGTH_SHORT).show();
                }
				
              //Deals with the back button
                if(url.contains("index.php")){
            		// The up arrow is hidden on index pages and shown on every other page;
            		// pressing it goes back in the WebView history through onOptionsItemSelected.
            		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            	}
            	else {
            		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            	}
                
            	}
         	}; 
         	
         	 /**
         	  * Not registered with the WebView; onJsPrompt creates it and calls it directly.
         	  */
         	 class MyJavaScriptInterface {
          		public void processHTML(String html) {
              	htmlcontent = html; 
                 	}
              
          	}
         	
         	/**
         	 * Uses the same connectivity test as onResume: connected or connecting counts as
         	 * online.
         	 */
         	public boolean isOnline() {
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    return true;
                }
                return false;
            }
         	
         	/**
         	 * finish() is followed by System.exit(0), which ends the process, so the return
         	 * statement is not reached in practice.
         	 */
         	public boolean close() {
                this.finish();
                System.exit(0);
				return false;
        	   }
         	
         	public boolean closeWithPrompt() {

        	    // Yes finishes the activity and ends the process; No only dismisses the dialog.
        	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int which) {
        	            switch (which){
        	            case DialogInterface.BUTTON_POSITIVE:
        	            	LiveMusicStreamerActivity.this.finish();
        	                System.exit(0);
        	                break;

        	            case DialogInterface.BUTTON_NEGATIVE:
        	            	
        	                break;
        	            }
        	        }
        	    };

        	    AlertDialog.Builder builder = new AlertDialog.Builder(LiveMusicStreamerActivity.this);
        	    builder.setTitle("Close Live Music Streamer?");
        	    builder.setIcon(R.drawable.icon);
        	    builder.setMessage("Are you sure you wish to close Live Music Streamer?").setPositiveButton("Yes", dialogClickListener)
        	        .setNegativeButton("No", dialogClickListener).show();
				// Returns right after the dialog is shown, before the user answers, because the
				// dialog does not block.
				return false;
        	}
         	
         	
         	/**
	         * Returns the application context.
	         * 
	         * @return the application Context.
	         */
	        public static Context getAppContext() {
	            return context;
	        }
	         	
	        /**
	         * Adds the version parameter: a URL ending in ".php" or with no query string gets
	         * "?v=4", and any other URL gets "&v=4".
	         */
	        static void loadUrl(String Url) {
	            if (Url.endsWith(".php") || !Url.contains("?")) {
				mWebView.loadUrl(Url + "?v=4");
				}
			else {
			 	mWebView.loadUrl(Url + "&v=4");
				}
	        }
	        
	        public boolean onCreateOptionsMenu(Menu menu) {
	        	getSupportMenuInflater().inflate(R.layout.menu, menu);
				// Keeps the inflated menu in the field for later use.
				this.menu = menu;
				return true;
	    	}
	        
	        
	        @Override
	    	public boolean onPrepareOptionsMenu(Menu menu) {
	    		MenuItem backToShowItem = menu.findItem(R.id.menu_back_to_show);
	    		MenuItem searchItem = menu.findItem(R.id.menu_search);
	    		MenuItem homeItem = menu.findItem(R.id.menu_home);
	    		MenuItem nowPlayingItem = menu.findItem(R.id.menu_nowplaying);
	    		MenuItem rateItem = menu.findItem(R.id.menu_rate);
	    		MenuItem exitItem = menu.findItem(R.id.menu_exit);
	    		MenuItem aboutItem = menu.findItem(R.id.menu_about);
	    		MenuItem lastPlayedItem = menu.findItem(R.id.menu_lastplayed);
	    		
	    		//If we are in the share area
	    		if (currenturl.contains("twitter") || currenturl.contains("facebook")) {
	    			backToShowItem.setVisible(true);
	    			searchItem.setVisible(false);
	    			homeItem.setVisible(false);
	    			rateItem.setVisible(false);
	    			exitItem.setVisible(false);
	    			lastPlayedItem.setVisible(false);
	    			aboutItem.setVisible(false);
	    			}
	    		else {
	    			backToShowItem.setVisible(false);
	    			searchItem.setVisible(true);
	    			homeItem.setVisible(true);
	    			rateItem.setVisible(true);
	    			exitItem.setVisible(true);
	    			lastPlayedItem.setVisible(true);
	    			aboutItem.setVisible(true);
	    			showtoast = "Yes";
	    			}
	    		
	    		
	    		// Now-playing is hidden when nothing is playing and shown in normal mode when
	    		// something is playing. In share mode with a show playing it is left with whatever
	    		// visibility it already had.
	    		if (AudioPlayerActivity.myParam == null) {
	    			//If no show is playing
	    			nowPlayingItem.setVisible(false);
	    			}
	    		
	    		else if(currenturl.contains("twitter") || currenturl.contains("facebook")) {
	    			//now playing only comes on in non-share areas
	    			}
	    		else {
	    			//a show is playing
	    			nowPlayingItem.setVisible(true);
	    		}
	    		
	    		return true;
	    	}
	     	
	        
	         @Override
	         public boolean onOptionsItemSelected(MenuItem item) {
	             // Any item not matched below is passed to the superclass, and its result is
	             // returned.
	             boolean handled = false;
	             switch (item.getItemId()) {
	                 case android.R.id.home:
	                     // The action-bar up arrow steps back through the WebView history, not
	                     // through activities.
	                     mWebView.goBack();
	                     handled = true;
	                     break;
	                 case R.id.menu_nowplaying:
	                     //set the call to now playing
                    	 
	                     if (AudioPlayerActivity.myParam == null) {
                         	// Breaking here skips the player launch when nothing is playing.
                         	Toast.makeText(LiveMusicStreamerActivity.this, "No show currently playing", Toast.LENGTH_SHORT).show();
                         	handled = true;
 	            		break;
 	            		}
                     
                    	 Intent i = new Intent(getApplicationContext(), AudioPlayerActivity.class);
                		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                		startActivity(i);
                        handled = true;
                         break;
	                 case R.id.menu_home:
	                     //set the call to homescreen
	                	mWebView.loadUrl("http://radio-portal.example/ilivemusic2/index.php?v=4");
	                     handled = true;
	                     break;
	                 case R.id.menu_search:
	                     //set the call to search
	                	 mWebView.loadUrl("http://radio-portal.example/ilivemusic2/page_0_search1.php?v=4");
	                     handled = true;
	                     break;
	                 case R.id.menu_lastplayed:
	                     //set the call to last played
	                     
	                     //Read last played from the preferences
	                     SharedPreferences settings2 = getApplicationContext().getSharedPreferences(PREFS_NAME, 0); 
			             // This local variable hides the field: it reads the persisted value, so
			             // last-played works after a restart, while back-to-show uses the field
			             // from the current session.
			             String showurl = settings2.getString("lastPlayed", null); 
					
			             if (showurl != null) {
	                     	mWebView.loadUrl(showurl);
	                     }
	                     	
	                     else {
	                     	Toast.makeText(LiveMusicStreamerActivity.this, "No show played yet", Toast.LENGTH_SHORT).show();
	                     }
					
	                         handled = true;
	                         break;
	                 case R.id.menu_rate:
	                     //set the call to rate
	                     Uri uri = Uri.parse("market://details?id=solbeto.android");
	     
	 	                 Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	 	        
	 	                 startActivity(goToMarket);
	                     handled = true;
	                     break;
	                 case R.id.menu_about:
	                     //set the call to about
	                	 mWebView.loadUrl("http://radio-portal.example/ilivemusic2/page_0_pp.php?v=4");
	                     handled = true;
	                     break;    
	                     
	                 case R.id.menu_exit:
	                     closeWithPrompt();
	                     handled = true;
	                     break;
	                     
	                 case R.id.menu_back_to_show:
	                	 //Go back to the last show page
	                	 mWebView.loadUrl(this.showurl);
	                     handled = true;
	                     break;
	             }

	             if (!handled) {
	                 handled = super.onOptionsItemSelected(item);
	             }
	             return handled;
	         }    
         	
	public void onBackPressed() {
         	
         	// Back steps through the WebView history first; only when there is no history does the
         	// default handling finish the activity.
         	if (mWebView.canGoBack() == true)
         	{
         		mWebView.goBack();
         	}
         	else
         	{
         		super.onBackPressed();
         	}
         	
        }
         	
         	
}
