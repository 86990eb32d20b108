package solbeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import solbeto.android.inc.ListPlayer;

/** Plays the device's part for the tests: launcher, page engine, media decoder and web server. */
final class Host {

	/**
	 * 200 000 ms is 3 min 20 s, which the player shows as "0:03:20".
	 */
	static final int DURATION_MS = 200_000;

	static final String PAGE = "<head><title>Live Music Streamer - Phish---Madison Square Garden</title></head>"
			+ "<body><div class=\"blurredbackground2\">1. Intro (2:05)</div>"
			+ "<div class=\"blurredbackground2\">2. Tweezer</div></body>";

	/** Every MediaPlayer the app creates, in order. */
	private static final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

	private Host() {
	}

	/** Fresh process state; each data source decodes as a track of DURATION_MS. */
	static void reset() {
		// These statics live for the whole process, so every test resets them before it starts.
		AudioPlayerActivity.myParam = null;
		AudioPlayerActivity.listPlayer = null;
		AudioPlayerActivity.length = null;
		LiveMusicStreamerActivity.htmlcontent = null;
		LiveMusicStreamerActivity.currenturl = "http://www.radio-portal.example/ilivemusic2/index.php?v=4";
		players.clear();
		// Every data source reports DURATION_MS and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** Ends the show's thread left by a test. */
	static void stopShow() {
		if (AudioPlayerActivity.listPlayer != null && !tracks().isEmpty()) {
			AudioPlayerActivity.listPlayer.stopPlaying();
		}
	}

	static LiveMusicStreamerActivity startMain() throws Exception {
		// The activity is resolved from the launcher intent, so the test starts whatever the
		// manifest launches; the cast fails if that isn't the main screen.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("solbeto.android");
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		return (LiveMusicStreamerActivity) Robolectric.buildActivity(cls, launch).setup().get();
	}

	static WebView web(LiveMusicStreamerActivity main) {
		return (WebView) main.findViewById(R.id.webview);
	}

	/** The page engine finishes url and hands its HTML back through the HTMLOUT prompt. */
	static void finishPage(LiveMusicStreamerActivity main, String url, String html) {
		WebView web = web(main);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// True means the app took the prompt as its HTML hand-off.
		assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, url, html, "HTMLOUT",
				new JsPromptResult(result -> { })));
	}

	/** Follows a link on the page, which the app takes over; returns the intent it started, if any. */
	static Intent tapLink(LiveMusicStreamerActivity main, String url) {
		WebView web = web(main);
		// True means the app took over the link instead of letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		// Null when the app loaded the link in the page and started no activity.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Opens the player from a show page's .m3u link. */
	static ActivityController<AudioPlayerActivity> openShow(LiveMusicStreamerActivity main, String m3u) {
		// The show page must be captured first; the player reads its artist and setlist from that
		// HTML.
		finishPage(main, "http://radio-portal.example/ilivemusic2/page_5_show.php?id=1", PAGE);
		return Robolectric.buildActivity(AudioPlayerActivity.class, tapLink(main, m3u)).setup();
	}

	/** Opens the show and waits for its first track to start. */
	static AudioPlayerActivity playShow(LiveMusicStreamerActivity main, String m3u) {
		AudioPlayerActivity player = openShow(main, m3u).get();
		waitForTrack(1);
		return player;
	}

	/** The players that were given a track, in order. */
	static List<MediaPlayer> tracks() {
		List<MediaPlayer> tracks = new ArrayList<>();
		for (MediaPlayer player : players) {
			// Players that never got a data source are left out, so only started tracks count.
			if (shadowOf(player).getDataSource() != null) {
				tracks.add(player);
			}
		}
		return tracks;
	}

	static MediaPlayer current() {
		List<MediaPlayer> tracks = tracks();
		// Fails when no track has started yet.
		return tracks.get(tracks.size() - 1);
	}

	/** Waits until the n-th track the show started is playing. */
	static void waitForTrack(int n) {
		// The count must match exactly, so an extra track started by mistake runs into the
		// timeout.
		waitFor(() -> tracks().size() == n && current().isPlaying());
	}

	static void assertPlays(String source) {
		assertEquals(DataSource.toDataSource(source), shadowOf(current()).getDataSource());
	}

	/** Runs the UI thread until cond holds, while the app's own threads go on. */
	static void waitFor(BooleanSupplier cond) {
		// The limit is 10 s of wall time; each pass runs the tasks posted to the UI thread so far.
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The sleep gives the app's background threads time to move on.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Options menu built and prepared as the action bar does. */
	static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Serves each path's body on 127.0.0.1; other paths answer 404. */
	static HttpServer serve(Map<String, String> files) throws Exception {
		// Port 0 takes any free port; base() reads back the one chosen.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = files.get(exchange.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			// An empty body is sent with length -1 (no body), since 0 would ask for a chunked one.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String base(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A two-track show: /show.m3u lists /t1.mp3 and /t2.mp3; /show2.m3u lists /t2.mp3. */
	static HttpServer serveShow() throws Exception {
		// Handler threads read the map while files are still being added, hence a concurrent map.
		Map<String, String> files = new ConcurrentHashMap<>();
		HttpServer server = serve(files);
		String base = base(server);
		// The header and the blank line check that the playlist reader skips both.
		files.put("/show.m3u", "#EXTM3U\n" + base + "/t1.mp3\n\n" + base + "/t2.mp3\n");
		files.put("/show2.m3u", base + "/t2.mp3\n");
		// Only comment lines, so the playlist holds no track.
		files.put("/empty.m3u", "#EXTM3U\n#EXTINF:-1,nothing\n");
		files.put("/t1.mp3", "track one");
		files.put("/t2.mp3", "track two");
		return server;
	}

	static ListPlayer show() {
		return AudioPlayerActivity.listPlayer;
	}
}
