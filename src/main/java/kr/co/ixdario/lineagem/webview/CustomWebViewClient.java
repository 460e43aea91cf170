package kr.co.ixdario.lineagem.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.ixdario.lineagem.InvenApplication;

/**
 * Keeps http and https pages in the panel's WebView and hands any other scheme to
 * InvenApplication.openIntentUri.
 */
public class CustomWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        ((InvenApplication) view.getContext().getApplicationContext()).openIntentUri(view, url);
        return true;
    }
}
