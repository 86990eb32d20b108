/*
 * WebView client that passes every URL load decision straight to the default WebViewClient
 * behaviour.
 */
package solbeto.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ClassWebViewClient extends WebViewClient {

	
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url){
		return super.shouldOverrideUrlLoading(view, url);
	}
}
