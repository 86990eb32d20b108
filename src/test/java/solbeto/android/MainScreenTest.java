/*
 * Drives the portal screen under Robolectric. Each test starts from Host.reset, launches the
 * screen with Host.startMain and plays the page engine's part by calling the shadow WebView's
 * client callbacks directly. It then reads back loaded URLs, toasts, dialogs, menu items and
 * started intents. Later launches within one test see what earlier launches stored, so a dismissed
 * change log, the launch count and clock advances carry from one launch to the next.
 */
package solbeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.app.ActionBar;

/**
 * Each test gets a fresh Robolectric application, so preferences and shadow state do not leak
 * between tests; Host.reset clears the app's static fields, which do.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static final String HOME = "http://radio-portal.example/ilivemusic2/index.php?v=4";
	/**
	 * Carries a query string, so the version parameter is joined with "&" rather than "?".
	 */
	private static final String SHOW = "http://radio-portal.example/ilivemusic2/page_5_show.php?id=7";

	@Before
	public void setUp() {
		Host.reset();
	}

	/** The alert dialog that starting the screen showed, or null. */
	private static AlertDialog alertShownBy(Callable<?> start) throws Exception {
		// The shadow keeps the latest dialog across launches, so only a change of identity shows
		// that start itself opened one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		start.call();
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		return after == before ? null : after;
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs whatever the click listener posted to the main looper before the test checks
		// its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastUrl(LiveMusicStreamerActivity main) {
		return shadowOf(Host.web(main)).getLastLoadedUrl();
	}

	@Test
	public void launcherStartsPortalHome() throws Exception {
		LiveMusicStreamerActivity main = Host.startMain();
		WebView web = Host.web(main);
		View progress = main.findViewById(R.id.web_view_progress_bar);
		assertEquals(HOME, lastUrl(main));
		// Below 100 percent the page is hidden behind the progress bar; at 100 the two swap back.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void changeLogShowsOncePerVersion() throws Exception {
		// The first launch of a version shows the change log; pressing OK stores that version, so
		// the second launch shows nothing.
		AlertDialog log = alertShownBy(Host::startMain);
		assertEquals("Change log", title(log));
		click(log, DialogInterface.BUTTON_POSITIVE);
		assertNull(alertShownBy(Host::startMain));
	}

	@Test
	public void rateDialogAfterFiveLaunchesAndFiveDays() throws Exception {
		// OK on the change log is pressed first so that it does not count as the alert of later
		// launches.
		click(alertShownBy(Host::startMain), DialogInterface.BUTTON_POSITIVE);
		ShadowSystemClock.advanceBy(Duration.ofDays(5));
		// Launches two to four, five days after the first, show no dialog: the prompt needs five
		// launches as well as five days.
		for (int launch = 2; launch < 5; launch++) {
			assertNull(alertShownBy(Host::startMain));
		}
		LiveMusicStreamerActivity[] main = new LiveMusicStreamerActivity[1];
		AlertDialog rate = alertShownBy(() -> main[0] = Host.startMain());
		assertEquals("Rate Live Music Streamer?", title(rate));
		// Neutral opens the news account, but the next launch asks again.
		click(rate, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("https://twitter.com/StreamAppNews",
				shadowOf(main[0]).getNextStartedActivity().getDataString());

		rate = alertShownBy(() -> main[0] = Host.startMain());
		// Positive opens the store page; from then on no launch shows the prompt.
		click(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=solbeto.android",
				shadowOf(main[0]).getNextStartedActivity().getDataString());
		assertNull(alertShownBy(Host::startMain));
	}

	@Test
	public void rateDialogNotBeforeFiveDaysNorAfterACrash() throws Exception {
		click(alertShownBy(Host::startMain), DialogInterface.BUTTON_POSITIVE);
		// Launches two to five happen with no time passing, so none shows the prompt.
		for (int launch = 2; launch <= 5; launch++) {
			assertNull(alertShownBy(Host::startMain));
		}
		// Calls the app's default uncaught exception handler directly, standing in for a crash
		// without ending the test thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
		ShadowSystemClock.advanceBy(Duration.ofDays(5));
		// Five days have now passed and the launch count is six, yet the prompt stays away after
		// the recorded crash.
		assertNull(alertShownBy(Host::startMain));
	}

	@Test
	public void offlineShowsClosePageAndSchedulesClose() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at launch.
		shadowOf(cm).setActiveNetworkInfo(null);
		long start = SystemClock.uptimeMillis();
		LiveMusicStreamerActivity main = Host.startMain();
		assertEquals("file:///android_asset/close.html", lastUrl(main));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Live Music Streamer needs an active internet connection."));
		long close = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis();
		// The close task is expected about four seconds after launch, measured from the uptime
		// before and after startMain.
		assertTrue(close >= start + 4000 && close <= SystemClock.uptimeMillis() + 4000);
	}

	@Test
	public void m3uLinkOpensBringsForwardOrRestartsThePlayer() throws Exception {
		LiveMusicStreamerActivity main = Host.startMain();
		String show = "http://radio-portal.example/shows/1.m3u";
		Intent open = Host.tapLink(main, show);
		assertEquals(AudioPlayerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(show, open.getStringExtra("m3uurl"));
		assertFalse(open.hasExtra("EXIT"));

		// Setting myParam directly stands in for a show that is already playing this URL.
		AudioPlayerActivity.myParam = show;
		Intent front = Host.tapLink(main, show);
		// The same playlist only brings the running player forward, with no extras, so it is not
		// restarted.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
		assertNull(front.getExtras());

		Intent other = Host.tapLink(main, "http://radio-portal.example/shows/2.m3u");
		assertEquals("http://radio-portal.example/shows/2.m3u", other.getStringExtra("m3uurl"));
		// A different playlist asks the running player to exit and start the new one.
		assertEquals("yes", other.getStringExtra("EXIT"));
	}

	@Test
	public void otherLinksLoadWithVersionAndErrorsShowClosePage() throws Exception {
		LiveMusicStreamerActivity main = Host.startMain();
		WebView web = Host.web(main);
		// A plain link starts no activity; the app loads it in the WebView with "?v=4" appended.
		assertNull(Host.tapLink(main, "http://radio-portal.example/ilivemusic2/page_0_pp.php"));
		assertEquals("http://radio-portal.example/ilivemusic2/page_0_pp.php?v=4", lastUrl(main));
		Host.tapLink(main, "http://radio-portal.example/ilivemusic2/page_5_show.php?id=7");
		assertEquals(SHOW + "&v=4", lastUrl(main));
		// Any load error on the show page swaps in the local close page.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", SHOW);
		assertEquals("file:///android_asset/close.html", lastUrl(main));
	}

	@Test
	public void finishedPageIsCapturedSavedAndTweetReturnsToShow() throws Exception {
		LiveMusicStreamerActivity main = Host.startMain();
		ActionBar bar = main.getSupportActionBar();
		Host.finishPage(main, HOME, "<head></head>");
		// The portal home leaves the up arrow off; a show page turns it on below.
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		Host.finishPage(main, SHOW, Host.PAGE);
		assertEquals(Host.PAGE, LiveMusicStreamerActivity.htmlcontent);
		// The show URL is kept as the last played page in the app's named preferences.
		assertEquals(SHOW, main.getSharedPreferences(LiveMusicStreamerActivity.PREFS_NAME, 0).getString("lastPlayed", null));
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// Completing a tweet returns to the last show page and confirms with a toast.
		Host.finishPage(main, "https://twitter.com/intent/tweet/complete?x=1", "<head></head>");
		assertEquals(SHOW, lastUrl(main));
		assertEquals("Tweet succesfully tweeted!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuShowsItemsPerState() throws Exception {
		LiveMusicStreamerActivity main = Host.startMain();
		Menu menu = Host.menu(main);
		assertFalse(menu.findItem(R.id.menu_back_to_show).isVisible());
		assertTrue(menu.findItem(R.id.menu_search).isVisible());
		assertFalse(menu.findItem(R.id.menu_nowplaying).isVisible());

		// Prepare reads myParam each time, so now playing appears once a show is set.
		AudioPlayerActivity.myParam = "http://radio-portal.example/shows/1.m3u";
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_nowplaying).isVisible());

		// On a share page only back to show remains; the navigation items are all hidden.
		Host.finishPage(main, "https://www.facebook.com/sharer.php?u=x", "<head></head>");
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_back_to_show).isVisible());
		for (int id : new int[] { R.id.menu_search, R.id.menu_home, R.id.menu_rate, R.id.menu_exit,
				R.id.menu_lastplayed, R.id.menu_about }) {
			assertFalse(menu.findItem(id).isVisible());
		}
	}

	@Test
	public void menuActions() throws Exception {
		LiveMusicStreamerActivity main = Host.startMain();
		Menu menu = Host.menu(main);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_nowplaying));
		assertEquals("No show currently playing", ShadowToast.getTextOfLatestToast());
		main.onOptionsItemSelected(menu.findItem(R.id.menu_lastplayed));
		assertEquals("No show played yet", ShadowToast.getTextOfLatestToast());
		main.onOptionsItemSelected(menu.findItem(R.id.menu_search));
		assertEquals("http://radio-portal.example/ilivemusic2/page_0_search1.php?v=4", lastUrl(main));

		Host.finishPage(main, SHOW, Host.PAGE);
		// Runs twice: after going home, last played and back to show each reload the captured show
		// page.
		for (int back : new int[] { R.id.menu_lastplayed, R.id.menu_back_to_show }) {
			main.onOptionsItemSelected(menu.findItem(R.id.menu_home));
			assertEquals(HOME, lastUrl(main));
			main.onOptionsItemSelected(menu.findItem(back));
			assertEquals(SHOW, lastUrl(main));
		}
		main.onOptionsItemSelected(menu.findItem(R.id.menu_rate));
		assertEquals("market://details?id=solbeto.android", shadowOf(main).getNextStartedActivity().getDataString());

		// Exit only asks for confirmation; the dialog is not answered here.
		AlertDialog exit = alertShownBy(() -> main.onOptionsItemSelected(menu.findItem(R.id.menu_exit)));
		assertEquals("Close Live Music Streamer?", title(exit));
	}

	@Test
	public void backKeyGoesBackInWebHistoryElseLeaves() throws Exception {
		LiveMusicStreamerActivity main = Host.startMain();
		shadowOf(Host.web(main)).setCanGoBack(true);
		// Key press and back press together lead to one goBack while the WebView can go back; with
		// no history the screen finishes.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.onBackPressed();
		assertEquals(1, shadowOf(Host.web(main)).getGoBackInvocations());
		assertFalse(main.isFinishing());
		shadowOf(Host.web(main)).setCanGoBack(false);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
