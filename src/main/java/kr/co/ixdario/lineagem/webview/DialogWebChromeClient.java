package kr.co.ixdario.lineagem.webview;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Reports a floating page's progress to its panel, and shows the page's alert and confirm in the
 * panel's own dialog. The pending JsResult is answered by onConfirm or onCancel.
 */
public class DialogWebChromeClient extends WebChromeClient {
    private WebPanelListener listener;
    private JsResult pendingResult;

    public interface WebPanelListener {
        void onProgress(int progress);
        void showDialog(boolean is2BTN, String title, String message);
    }

    public DialogWebChromeClient(WebPanelListener listener) {
        this.listener = listener;
    }

    public void setPanelListener(WebPanelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        listener.onProgress(newProgress);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        pendingResult = result;
        listener.showDialog(false, view.getTitle(), message);
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        pendingResult = result;
        listener.showDialog(true, view.getTitle(), message);
        return true;
    }

    public void onConfirm() {
        if (pendingResult != null) pendingResult.confirm();
        pendingResult = null;
    }

    public void onCancel() {
        if (pendingResult != null) pendingResult.cancel();
        pendingResult = null;
    }
}
