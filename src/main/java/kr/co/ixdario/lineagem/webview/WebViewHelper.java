package kr.co.ixdario.lineagem.webview;

public class WebViewHelper {
    /**
     * Receives a page's loading progress, 0 to 100.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }
}
