/*
 * Plays a list of URIs through one static MediaPlayer from a loop that runs on whichever thread
 * executes run(), while UI callbacks for skips, seeking, buffering and completion change fields
 * the loop shares. Each callback that ends a track wakes the loop through this object's monitor,
 * and the loop then plays whatever currentIndex points to. With gapless mode on, the next URI is
 * downloaded on a background thread into one of two files in a "songs" directory on external
 * storage. The two files are used in turn, and the next natural advance plays the finished file
 * named by PlayFrom. "Yes"/"No" string flags hold this prefetch state across threads.
 */
package solbeto.android.inc;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Environment;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import solbeto.android.AudioPlayerActivity;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * run() plays uris in order and wraps to the first after the last. After starting each track it
 * blocks in wait() until completion, a skip or a stop calls notifyAll(). When one came while the
 * track was loading, the track that loaded is stopped on the UI thread, which wakes the loop.
 */
public class ListPlayer implements Runnable, OnSeekBarChangeListener,
OnPreparedListener, OnBufferingUpdateListener {

	/**
	 * Static and set by onStart, onResume and onPause.
	 */
	public static Boolean isInFront;

	/**
	 * Cleared only by stopPlaying; run() returns at its next check.
	 */
	private boolean keepPlaying = true;

	private AudioPlayerActivity activity;

	private String[] uris;

	private SeekBar seekBarProgress;

	private Handler mHandler = new Handler();

	/**
	 * Static and replaced with a new instance for every track by tryMediaPlayer.
	 */
	private static MediaPlayer player;

	public boolean playing = false, isPause = false, isBuffering = false;

	/**
	 * Set by stopCurrentTrack and cleared by run() once its wait returns.
	 */
	private boolean trackStopped = false;

	public static int tracknum;

	/**
	 * currentIndex indexes uris and may briefly equal uris.length after a completion, until run()
	 * wraps it; buffered holds the last buffered position in milliseconds.
	 */
	int currentIndex = 0, buffered = 0;

	HttpClient client = new DefaultHttpClient();

	public String nextsong = null;

	public String ShouldDownload = "Yes", ShouldDownloadNext = "Yes",
			ShouldDownloadNext2 = "No", ShouldPlayFromFile = "No",
			NaturalFlow = "Yes";

	/**
	 * Static, flipped by ChangeGapless and forced to "No" by stopPlaying.
	 */
	private static String Gapless = "No";

	public File root2 = Environment.getExternalStorageDirectory();

	public File dir = new File(root2.getAbsolutePath() + "/songs");

	File file = new File(dir, "nextsong_lms.mp3");

	public String Stringfile1 = "nextsong_lms.mp3";

	File file2 = new File(dir, "nextsong_lms2.mp3");

	/**
	 * PlayFrom names the prefetch file that most recently finished downloading.
	 */
	public String Stringfile2 = "nextsong_lms2.mp3", PlayFrom = "nextsong_lms.mp3",
			IsCurrentlyDownloading = "No";

	public int old_duration;

	public FileOutputStream fileOutput;

	public HttpURLConnection urlConnection;

	public LinearLayout root;

	/**
	 * Adds up bytes over every download; nothing shown resets it.
	 */
	int downloadedSize = 0;

	private Timer updateTimer;

	/**
	 * Registers itself as the activity's static listPlayer so list rows can reach it, and as the
	 * seek bar listener; playback starts only when run() executes.
	 */
	public ListPlayer(final AudioPlayerActivity activity,
			final String[] uris) {
		this.uris = uris;
		this.activity = activity;
		AudioPlayerActivity.listPlayer = this;
		seekBarProgress = activity.seekBarProgress;
		seekBarProgress.setOnSeekBarChangeListener(this);
	}

	public void run() {
		while (true) {
			tracknum = currentIndex + 1;

			if (uris != null) {
				String uri;

				// Example with 3 uris: at index 2 the track is uris[2] and nextsong wraps to
				// uris[0].
				if (currentIndex < uris.length) {
					uri = uris[currentIndex];
					if (currentIndex < uris.length - 1) {
						nextsong = uris[currentIndex + 1];
					} else {
						nextsong = uris[0];
					}
				} else {
					currentIndex = 0;
					// A single-song list wraps back to its only song
					nextsong = uris.length > 1 ? uris[currentIndex + 1] : uris[0];
					System.out
					.println("(LMS) End of show. Restarting show.");
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									activity,
									"Finished playing last song. Restarting show.",
									Toast.LENGTH_SHORT).show();
						}
					});
					tracknum = currentIndex + 1;
					uri = uris[currentIndex];
				}

				// Checked after the track is chosen, so a stopPlaying issued before this point
				// exits without starting another track.
				if (!keepPlaying)
					return;
				if (isInFront = true) {
					System.out.println("(LMS) About to play: " + uri);
					play1(uri);
				}
				synchronized (this) {
					try {
						if (trackStopped || !keepPlaying) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									stopCurrentTrack();
								}
							});
						}
						// A single wait with no condition loop, so any notifyAll on this object
						// ends the current track's turn.
						wait();
						trackStopped = false;
					} catch (Exception e) {
						System.out.println("(LMS) Playing failed: "
								+ e.toString());
					}
				}
			}
		}
	}

	/**
	 * When tryMediaPlayer throws, it is retried up to twice more if the player is not playing; a
	 * final failure is swallowed, and run() still goes on to wait.
	 */
	private void play1(String uri) {
		try {
			setTrackInfo(uri);
			tryMediaPlayer(uri);
		} catch (Exception e) {
			try {
				if (!player.isPlaying()) {
					tryMediaPlayer(uri);
				}
			} catch (Exception e1) {
				try {
					if (!player.isPlaying()) {
						tryMediaPlayer(uri);
					}
				} catch (Exception e2) {
				}
			}
		}
	}

	private void tryMediaPlayer(String uri) throws Exception {
		player = new MediaPlayer();
		player.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				// notifyAll is issued first, but the woken loop cannot reacquire the monitor until
				// this block exits, so it sees the updated currentIndex.
				synchronized (ListPlayer.this) {

					// Stop PLayer
					// Track over.
					// We're doing asynchronous stuff, will have to signal when
					// we're done;
					ListPlayer.this.notifyAll();
					stopCurrentTrack();
					if (currentIndex < uris.length) {
						++currentIndex;
					} else {
						currentIndex = 0;
					}
					// Marks an automatic advance, the only case in which the next track may come
					// from a prefetched file.
					NaturalFlow = "Yes";
					player.reset();
					ListPlayer.this.notifyAll();
				}
			}
		});
		if (isInFront = true) {

			if (Gapless == "Yes") {
				// A local file is used only once a download has finished and the advance was
				// natural; otherwise any partial download is closed, both files are deleted and
				// the URI is streamed.
				if (ShouldPlayFromFile == "Yes"
						&& IsCurrentlyDownloading == "No"
						&& NaturalFlow == "Yes") {
					if (PlayFrom == "nextsong_lms.mp3") {
						player.setDataSource(Environment
								.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/songs/nextsong_lms.mp3");
					} else {
						player.setDataSource(Environment
								.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/songs/nextsong_lms2.mp3");
					}
				} else {
					if (IsCurrentlyDownloading == "Yes") {
						try {
							fileOutput.close();
							IsCurrentlyDownloading = "No";
						} catch (IOException e) {
						}
					}
					if (file.exists()) {
						file.delete();
					}
					if (file2.exists()) {
						file2.delete();
					}
					NaturalFlow = "Yes";
					ShouldPlayFromFile = "No";
					player.setDataSource(uri);
				}
			} else {
				player.setDataSource(uri);
			}
			// Re-arms prefetching for onPrepared and onBufferingUpdate.
			ShouldDownload = "Yes";
			// Synchronous prepare blocks this thread until the source is ready.
			player.prepare();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnBufferingUpdateListener(this);
			updateMediaProgress();
			if (!player.isPlaying()) {
				// The seek bar works in seconds: 245000 ms gives a max of 245 and a label of
				// "0:04:05".
				final int duration2 = player.getDuration() / 1000;
				seekBarProgress.setMax(duration2);
				player.start();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.tv_duration.setText(durationInSecondsToString(duration2));
					}
				});
				updateMediaProgress();
			}
		}
	}

	/**
	 * player must already exist, since it is used without a null check; the woken loop then
	 * returns at its keepPlaying check.
	 */
	public void stopPlaying() {
		keepPlaying = false;
		Gapless = "No";
		player.stop();
		player.reset();
		if (IsCurrentlyDownloading == "Yes") {
			try {
				fileOutput.close();
			} catch (IOException e) {
			}
		}
		synchronized (this) {
			notifyAll();
		}

	}

	public static void ChangeGapless() {
		if (Gapless == "Yes") {
			Gapless = "No";
		} else {
			Gapless = "Yes";
		}
	}

	/**
	 * Returns true only when the state changed: a playing track is paused, or a track paused here
	 * is resumed; a stopped player yields false.
	 */
	public boolean pausePlaying() {
		boolean retval = false;
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
			retval = true;
		} else {
			if (isPause) {
				player.start();
				isPause = false;
				retval = true;
			}
		}
		return retval;
	}

	/**
	 * Clearing playing lets the buffering poller update the status label again; setting
	 * trackStopped under the monitor before notifyAll wakes run().
	 */
	public void stopCurrentTrack() {
		playing = false;
		if (player != null) {
			if (player.isPlaying())
				player.stop();
			player.reset();
		}
		seekBarProgress.setSecondaryProgress(0);
		synchronized (this) {
			trackStopped = true;
			notifyAll();
		}
	}

	public void Next() {
		playing = false;
		NaturalFlow = "Yes";
		// Wraps to 0 at the end: with 3 uris, index 2 becomes 0.
		if (currentIndex + 1 < uris.length) {
			++currentIndex;
		} else if (currentIndex + 1 == uris.length - 1) {
			currentIndex = 0;
		} else {
			currentIndex = 0;
		}
		stopCurrentTrack();

	}

	public void GoToSong(int TrackNumber) {
		// A non-natural jump makes the gapless path discard prefetched files and stream; an index
		// at or past uris.length is wrapped to 0 by run().
		NaturalFlow = "No";
		playing = false;
		currentIndex = TrackNumber;
		stopCurrentTrack();

	}

	public void Back() {

		playing = false;
		NaturalFlow = "No";
		// At the first track a playing song restarts by seeking to 0; otherwise the first track is
		// started again.
		if (currentIndex > 0) {
			--currentIndex;
			stopCurrentTrack();
		} else {
			if (!player.isPlaying()) {
				currentIndex = 0;
				stopCurrentTrack();
			} else {
				player.seekTo(0);
			}
		}

	}

	public void onStart() {
		isInFront = true;

	}

	public void onResume() {
		isInFront = true;

	}

	public void onPause() {
		isInFront = false;

	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only programmatic updates from the progress timer write the elapsed-time label, not a
		// user's drag.
		if (fromUser == false) {
			activity.tv_current.setText(durationInSecondsToString(progress));
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeking is allowed only inside the buffered range; progress in seconds is converted to
		// milliseconds.
		if (player.isPlaying() && seekBar.getProgress() <= seekBar.getSecondaryProgress()) {
			player.seekTo(seekBar.getProgress() * 1000);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		int duration = mp.getDuration() / 1000;
		seekBarProgress.setProgress(0);
		seekBarProgress.setSecondaryProgress(0);
		seekBarProgress.setMax(duration);
		// A locally played file counts as fully buffered, and the next song is fetched into
		// whichever of the two files its flag allows.
		if (Gapless == "Yes") {
			if ((ShouldDownload == "Yes") && (ShouldPlayFromFile == "Yes")
					&& (NaturalFlow == "Yes")) {
				seekBarProgress.setSecondaryProgress(duration);
				if (ShouldDownloadNext2 == "Yes") {
					DownloadFromUrl(nextsong, Stringfile2);
				} else {
					if (ShouldDownloadNext == "Yes") {
						DownloadFromUrl(nextsong, Stringfile1);
					}
				}
				ShouldPlayFromFile = "No";
			}
		}
		activity.tv_duration.setText(durationInSecondsToString(duration));
		player.start();
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {

		// Example: 50 percent of 200000 ms gives 100000 ms, shown as 100 seconds of secondary
		// progress.
		int progress = (int) (percent / 100.0f * mp.getDuration());
		buffered = progress;
		seekBarProgress.setSecondaryProgress(progress / 1000);

		// Prefetching starts when the stream is over 95 percent buffered and playback is still in
		// the first half.
		if ((Gapless == "Yes")
				&& (percent > 95 && mp.getCurrentPosition() < mp.getDuration() / 2)
				&& (ShouldDownload == "Yes")) {
			if (ShouldDownloadNext == "Yes") {
				DownloadFromUrl(nextsong, Stringfile1);
			} else if (ShouldDownloadNext2 == "Yes") {
				DownloadFromUrl(nextsong, Stringfile2);
			} else if (IsCurrentlyDownloading == "No") {
				if (file.exists()) {
					file.delete();
				}
				if (file2.exists()) {
					file2.delete();
				}
				DownloadFromUrl(nextsong, Stringfile1);
			}
		}

		// The posted runnable reposts itself every 1000 ms and updates the status label until
		// playing is true; each buffering update posts another one.
		mHandler.post(new Runnable() {
			public void run() {
				if (playing == false) {
					if (player != null) {
						if (player.isPlaying()) {
							activity.setBuffering("Playing");
							playing = true;
						} else {
							activity.setBuffering("Buffering");
						}
					} else {
						activity.setBuffering("Buffering");
					}
				}
				mHandler.postDelayed(this, 1000);
			}
		});

	}

	public void DownloadFromUrl(final String DownloadUrl, final String Song) {
		Thread th = new Thread(new Runnable() {
			public void run() {

				try {
					// All three request flags are cleared first, so no other download starts while
					// this one runs.
					ShouldDownloadNext = "No";
					ShouldDownloadNext2 = "No";
					ShouldDownload = "No";
					if (Song == "nextsong_lms2.mp3") {
						file = file2;
					} else {
						file = new File(dir, "nextsong_lms.mp3");
					}

					URL url = new URL(DownloadUrl);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					if (file.exists()) {
						file.delete();
					}

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();

					IsCurrentlyDownloading = "Yes";
					fileOutput = new FileOutputStream(file);
					InputStream inputStream = urlConnection.getInputStream();
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					System.out.println("(LMS) Downloading to " + file);
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;
					}
					fileOutput.close();
					inputStream.close();
					System.out.println("(LMS) Downloading finished!");
					// On success, PlayFrom names this file and the other file is armed for the
					// next download, so the two alternate; on an exception the earlier flag values
					// stay, including IsCurrentlyDownloading.
					if (Song == "nextsong_lms2.mp3") {
						ShouldDownloadNext = "Yes";
						PlayFrom = "nextsong_lms2.mp3";
					}
					if (Song == "nextsong_lms.mp3") {
						ShouldDownloadNext2 = "Yes";
						PlayFrom = "nextsong_lms.mp3";
					}
					IsCurrentlyDownloading = "No";
					ShouldPlayFromFile = "Yes";

				} catch (final MalformedURLException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		});
		th.start();
	}

	private void updateMediaProgress() {
		// Each call cancels the previous Timer and creates a new one that ticks every second.
		if (updateTimer != null)
			updateTimer.cancel();
		updateTimer = new Timer("progress Updater");
		TimerTask updateProgress = new TimerTask() {
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (player != null && player.isPlaying())
							seekBarProgress.setProgress(player.getCurrentPosition() / 1000);
					}
				});
			}
		};
		// Ticks start at once and repeat every 1000 ms on the Timer's thread, each handing the
		// seek bar update to the UI thread.
		updateTimer.scheduleAtFixedRate(updateProgress, 0, 1000);
	}

	public void setTrackInfo(final String uri) {
		mHandler.post(new Runnable() {
			public void run() {
				// currentIndex is read when the Handler runs this, not when it is posted.
				activity.setTrackInfo(currentIndex);
			}
		});
	}

	public static String durationInSecondsToString(int duration) {
		// Example: 3725 gives hours 1, minutes 62 - 60 = 2, seconds 3725 - 3600 - 120 = 5,
		// formatted "1:02:05".
		int hours = duration / 3600;
		int minutes = (duration / 60) - (hours * 60);
		int seconds = (duration - (hours * 3600)) - (minutes * 60);
		return String.format("%d:%02d:%02d", hours, minutes, seconds);
	}

}
