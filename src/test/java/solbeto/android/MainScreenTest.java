package solbeto.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void launcherStartsPortalHome() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("solbeto.android");
		Class<?> cls = Class.forName(launch.getComponent().getClassName());
		LiveMusicStreamerActivity main = (LiveMusicStreamerActivity) Robolectric
				.buildActivity(cls.asSubclass(LiveMusicStreamerActivity.class), launch).setup().get();
		WebView web = (WebView) main.findViewById(R.id.webview);
		assertEquals("http://radio-portal.example/ilivemusic2/index.php?v=4", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.web_view_progress_bar).getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.web_view_progress_bar).getVisibility());
	}
}
