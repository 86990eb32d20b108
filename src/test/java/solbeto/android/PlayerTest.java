/*
 * Plays shows end to end under Robolectric against a local HTTP server from Host.serveShow. A test
 * opens the portal, feeds it a show page, taps the playlist link and waits for the player's thread
 * to start a track. Each decoded source lasts Host.DURATION_MS; buffering reports are fed straight
 * to the ListPlayer, and idling the main looper for a whole track lets its completion start the
 * next. The server and any running show are torn down after each test, so no playing thread
 * outlives it.
 */
package solbeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import solbeto.android.inc.ListPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		server = Host.serveShow();
		base = Host.base(server);
	}

	@After
	public void tearDown() {
		// The show's thread is stopped before the server, so it does not go on fetching from a
		// closed port.
		Host.stopShow();
		server.stop(0);
	}

	private static String text(AudioPlayerActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static void click(AudioPlayerActivity player, int id) {
		player.findViewById(id).performClick();
	}

	/** The device reports buffering; the controls come back a second later. */
	private static void buffered(int percent) {
		// Idling one second afterwards gives the delayed control restore time to run.
		Host.show().onBufferingUpdate(Host.current(), percent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void finishTrack() {
		// Idling the full decoded length lets the shadow player reach completion, which hands over
		// to the next track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION_MS));
	}

	private AudioPlayerActivity play() throws Exception {
		return Host.playShow(Host.startMain(), base + "/show.m3u");
	}

	@Test
	public void opensShowFromPageHtml() throws Exception {
		AudioPlayerActivity player = play();
		// The band and venue come from the page title "... - Phish---Madison Square Garden", split
		// at "---" with "at " put before the venue.
		assertEquals("Phish", text(player, R.id.tv));
		assertEquals("at Madison Square Garden", text(player, R.id.venue));
		ListView setlist = (ListView) player.findViewById(R.id.setlist);
		assertEquals(2, setlist.getAdapter().getCount());
		assertEquals("1. Intro (2:05)", setlist.getAdapter().getItem(0));
		assertEquals("2. Tweezer", setlist.getAdapter().getItem(1));
		// The loading dialog stays up until the first buffering report arrives.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withoutShowPageHtmlShowsErrorAndCloses() throws Exception {
		for (String page : new String[] { null, "<head><title>Not found</title></head>" }) {
			LiveMusicStreamerActivity.htmlcontent = page;
			Intent intent = new Intent().putExtra("m3uurl", base + "/show.m3u");
			// Only create runs: with no page HTML, or HTML without the expected title, the player
			// gives up before any later lifecycle step.
			AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).create().get();
			assertEquals("An error occurred. Please try again", ShadowToast.getTextOfLatestToast());
			assertTrue(player.isFinishing());
		}
	}

	/**
	 * Counts live threads named "progress Updater", so the test can check that timers from earlier
	 * tracks end.
	 */
	private static long progressTimers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("progress Updater")).count();
	}

	@Test
	public void playsTheShowInOrderAndWraps() throws Exception {
		long timers = progressTimers();
		AudioPlayerActivity player = play();
		Host.assertPlays(base + "/t1.mp3");
		// Taken from "1. Intro (2:05)": the text between the number and the parenthesis, spaces
		// kept.
		assertEquals(" Intro ", text(player, R.id.currenttrack));
		// DURATION_MS of 200000 ms is 200 s, that is 3 minutes 20 seconds, shown as 0:03:20.
		assertEquals("0:03:20", text(player, R.id.textViewDuration));

		buffered(10);
		assertEquals("Playing", text(player, R.id.currenttrack2));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The toast joins band, track title and the listed length "2:05".
		assertEquals("Phish -  Intro \n2:05", ShadowToast.getTextOfLatestToast());

		finishTrack();
		Host.waitForTrack(2);
		Host.assertPlays(base + "/t2.mp3");
		assertEquals(" Tweezer", text(player, R.id.currenttrack));

		finishTrack();
		Host.waitForTrack(3);
		// After the last track the show wraps back to the first, as a third player.
		Host.assertPlays(base + "/t1.mp3");
		// With three tracks played, no more than one timer beyond those running before may remain.
		Host.waitFor(() -> progressTimers() <= timers + 1);
	}

	@Test
	public void unreadableOrEmptyPlaylistShowsErrorAndStops() throws Exception {
		// The missing path answers 404, whose read fails; the empty one holds only "#" lines and
		// so no track. Both lead to the same error path.
		for (String playlist : new String[] { "/missing.m3u", "/empty.m3u" }) {
			ActivityController<AudioPlayerActivity> player = Host.openShow(Host.startMain(), base + playlist);
			Host.waitFor(() -> player.get().isFinishing());
			assertEquals("An error occurred. Please try again", ShadowToast.getTextOfLatestToast());
			assertNull(AudioPlayerActivity.myParam);
			assertTrue(Host.tracks().isEmpty());
		}
	}

	@Test
	public void controls() throws Exception {
		AudioPlayerActivity player = play();
		buffered(10);
		ImageButton pause = (ImageButton) player.findViewById(R.id.pauseresumeBtn);
		pause.performClick();
		assertFalse(Host.current().isPlaying());
		assertEquals("Paused", text(player, R.id.currenttrack2));
		assertEquals(R.drawable.pauseresumebtn_play, resId(pause.getDrawable()));
		pause.performClick();
		assertTrue(Host.current().isPlaying());
		assertEquals("Playing", text(player, R.id.currenttrack2));
		assertEquals(R.drawable.pauseresumebtn_pause, resId(pause.getDrawable()));

		click(player, R.id.FFBtn);
		Host.waitForTrack(2);
		Host.assertPlays(base + "/t2.mp3");
		// Back shortly after a track starts goes to the previous track, here t1 as the third
		// player.
		click(player, R.id.BBBtn);
		Host.waitForTrack(3);
		Host.assertPlays(base + "/t1.mp3");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		click(player, R.id.BBBtn);
		shadowOf(Looper.getMainLooper()).idle();
		// Thirty seconds in, Back restarts the current track at zero instead of creating a new
		// player, so the count stays at three.
		assertEquals(0, Host.current().getCurrentPosition() / 1000);
		assertEquals(3, Host.tracks().size());

		ListView setlist = (ListView) player.findViewById(R.id.setlist);
		// Tapping a setlist row's title jumps to that track, here the second.
		setlist.getAdapter().getView(1, null, setlist).findViewById(R.id.txtTitle).performClick();
		Host.waitForTrack(4);
		Host.assertPlays(base + "/t2.mp3");

		// Back, then Next while the first track still loads: that track stops and the second plays.
		CountDownLatch loading = new CountDownLatch(1), loaded = new CountDownLatch(1);
		// The provider runs on the thread preparing the source, so blocking on t1 holds that track
		// in its loading state until the test releases it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			if (source.equals(DataSource.toDataSource(base + "/t1.mp3"))) {
				loading.countDown();
				try {
					loaded.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			return new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 0);
		});
		click(player, R.id.BBBtn);
		Host.waitFor(() -> loading.getCount() == 0);
		click(player, R.id.FFBtn);
		loaded.countDown();
		Host.waitForTrack(6);
		Host.assertPlays(base + "/t2.mp3");
		// The fifth player, the one held while loading, must not be playing once the sixth has
		// taken over.
		assertFalse(Host.tracks().get(4).isPlaying());

		click(player, R.id.stopBtn);
		assertEquals("Stopped", text(player, R.id.currenttrack2));
		// Stop clears myParam, so the portal no longer treats a show as playing.
		assertNull(AudioPlayerActivity.myParam);
		assertFalse(Host.current().isPlaying());
		assertTrue(player.isFinishing());
	}

	@Test
	public void volumeSliderFollowsTheMusicStream() throws Exception {
		AudioPlayerActivity player = play();
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = (SeekBar) player.findViewById(R.id.VolumeBarSeeker);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
		// Moving the slider sets the music stream's volume directly.
		volume.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Volume keys are handled by the player, which returns true, and the slider follows the
		// stream.
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(3, volume.getProgress());
	}

	@Test
	public void gaplessDownloadsAndPlaysTheNextTrackFromStorage() throws Exception {
		AudioPlayerActivity player = play();
		MenuItem gapless = Host.menu(player).findItem(R.id.menu_toggle);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		player.onOptionsItemSelected(gapless);
		// Gapless needs mounted external storage; without it the toggle only shows this toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, gapless playback requires a working SD card"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		player.onOptionsItemSelected(gapless);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals("Gapless playback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Attempting to play this show gapless.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.check_checked, resId(gapless.getIcon()));

		// A 96 percent buffering report starts fetching the next track to songs/nextsong_lms.mp3
		// and marks ShouldPlayFromFile "Yes" once it is stored.
		buffered(96);
		File next = new File(Environment.getExternalStorageDirectory(), "songs/nextsong_lms.mp3");
		Host.waitFor(() -> "Yes".equals(Host.show().ShouldPlayFromFile));
		assertTrue(next.exists());
		finishTrack();
		Host.waitForTrack(2);
		// The next track is played from the stored file path, not from its URL.
		Host.assertPlays(next.getAbsolutePath());

		player.onOptionsItemSelected(gapless);
		assertEquals("Gapless playback turned off.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.check_leeg, resId(gapless.getIcon()));
	}

	@Test
	public void seekOnlyWithinTheBufferedRange() throws Exception {
		AudioPlayerActivity player = play();
		// Half of the 200 s track is buffered, so seeks up to 100 s are allowed.
		buffered(50);
		SeekBar progress = (SeekBar) player.findViewById(R.id.seekBarProgress);
		SeekBar.OnSeekBarChangeListener touch = shadowOf(progress).getOnSeekBarChangeListener();
		progress.setProgress(80);
		touch.onStopTrackingTouch(progress);
		shadowOf(Looper.getMainLooper()).idle();
		// The seek bar counts seconds; 80 lies inside the buffered 100 s and is applied.
		assertEquals(80, Host.current().getCurrentPosition() / 1000);
		progress.setProgress(150);
		touch.onStopTrackingTouch(progress);
		shadowOf(Looper.getMainLooper()).idle();
		// 150 lies beyond the buffered range, so the position stays at 80.
		assertEquals(80, Host.current().getCurrentPosition() / 1000);
	}

	@Test
	public void upAndBackKeepTheShowPlayingAndExitRestartsIt() throws Exception {
		ActivityController<AudioPlayerActivity> controller = Host.openShow(Host.startMain(), base + "/show.m3u");
		AudioPlayerActivity player = controller.get();
		Host.waitForTrack(1);
		// Up and Back each start the portal reordered to the front, leaving the player running.
		shadowOf(player).clickMenuItem(android.R.id.home);
		player.onBackPressed();
		for (int i = 0; i < 2; i++) {
			Intent main = shadowOf(player).getNextStartedActivity();
			assertEquals(LiveMusicStreamerActivity.class.getName(), main.getComponent().getClassName());
			assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
		}
		assertFalse(player.isFinishing());
		assertTrue(Host.current().isPlaying());

		controller.pause().stop();
		// A new intent naming another playlist with EXIT "yes" stops the current track, finishes
		// this player and starts a fresh one for show2.
		controller.newIntent(new Intent().putExtra("m3uurl", base + "/show2.m3u").putExtra("EXIT", "yes"))
				.restart().resume();
		assertFalse(Host.current().isPlaying());
		assertTrue(player.isFinishing());
		Intent restart = shadowOf(player).getNextStartedActivity();
		assertEquals(base + "/show2.m3u", restart.getStringExtra("m3uurl"));
		// The restarted player plays show2's only track, t2, as the second player overall.
		Robolectric.buildActivity(AudioPlayerActivity.class, restart).setup();
		Host.waitForTrack(2);
		Host.assertPlays(base + "/t2.mp3");
	}

	@Test
	public void durationReadsAsHoursMinutesSeconds() {
		// 3725 s is 1 h (3600 s), 2 min (120 s) and 5 s, formatted as "1:02:05".
		assertEquals("1:02:05", ListPlayer.durationInSecondsToString(3725));
	}
}
