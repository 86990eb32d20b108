package solbeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		server = Host.serveShow();
	}

	@After
	public void tearDown() {
		Host.stopShow();
		server.stop(0);
	}

	private static String text(AudioPlayerActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	@Test
	public void playsTheShowInOrderAndWraps() throws Exception {
		String t1 = Host.base(server) + "/t1.mp3", t2 = Host.base(server) + "/t2.mp3";
		AudioPlayerActivity player = Host.playShow(Host.startMain(), Host.base(server) + "/show.m3u");
		Host.assertPlays(t1);
		assertEquals(" Intro ", text(player, R.id.currenttrack));
		assertEquals("0:03:20", text(player, R.id.textViewDuration));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Host.show().onBufferingUpdate(Host.current(), 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Playing", text(player, R.id.currenttrack2));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Phish -  Intro \n2:05", ShadowToast.getTextOfLatestToast());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION_MS));
		Host.waitForTrack(2);
		Host.assertPlays(t2);
		assertEquals(" Tweezer ", text(player, R.id.currenttrack));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION_MS));
		Host.waitForTrack(3);
		Host.assertPlays(t1);
	}
}
