/*
 * Handles browser-level events for a WebView inside an Activity: popup windows, fullscreen custom
 * views, JavaScript alert and confirm dialogs, load progress and page icons. Each popup gets a
 * fresh WebView whose client sends http and https links back into the main WebView and passes
 * other schemes to the application. Fullscreen content goes into a black, touch-absorbing
 * container on the activity's decor view. Between onShowCustomView and onHideCustomView,
 * customView, customViewCallback, fullscreenContainer and originalOrientation hold that state.
 * Progress goes to an optional listener.
 */
package kr.co.ixdario.lineagem.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

import kr.co.ixdario.lineagem.InvenApplication;
import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.ui.SslErrorClickListener;

public class CustomWebChromeClient extends WebChromeClient {
    private Activity activity;
    private WebView webView;

    /**
     * Optional; while it is null, progress updates are not forwarded.
     */
    private WebViewHelper.ProgressListener progressListener;

    private FullscreenContainer fullscreenContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * The orientation requested before fullscreen began, restored in onHideCustomView.
     */
    private int originalOrientation;

    public CustomWebChromeClient(Activity activity, WebView webView){
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Assumes the activity's application object is an InvenApplication; otherwise the cast throws
     * ClassCastException.
     */
    private InvenApplication getInvenApplication(){
        return (InvenApplication)activity.getApplication();
    }

    public void setProgressListener(WebViewHelper.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView newWebView = new WebView(activity);

        WebSettings settings = newWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(false);

        newWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The dialog has only a negative button and cannot be dismissed by back or an
                // outside touch, so SslErrorClickListener decides how the handler is resolved.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(R.string.invenlibrary_ssl_error);
                SslErrorClickListener listener = new SslErrorClickListener(handler);
                builder.setNegativeButton(R.string.invenlibrary_no, listener);
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                builder.show();
            }

            // WebView calls this overload from API 24; the String overload below covers older
            // releases.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if(view != null && uri != null){
                    String uriText = uri.toString();
                    // Web links load in the main webView field, not in the popup, and other
                    // schemes go to openIntentUri. Returning true stops the popup from loading the
                    // URL itself; false, for a null view or URL, lets WebView go ahead.
                    if(uriText.startsWith("http://") || uriText.startsWith("https://")){
                        webView.loadUrl(uriText);
                    }else{
                        getInvenApplication().openIntentUri(view, uriText);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(view != null && url != null){
                    // Same routing as the request-based overload, for releases before API 24.
                    if(url.startsWith("http://") || url.startsWith("https://")){
                        webView.loadUrl(url);
                    }else{
                        getInvenApplication().openIntentUri(view, url);
                    }
                    return true;
                }
                return false;
            }
        });

        // The transport must hold the new view before sendToTarget, because sending the message is
        // what delivers it to the page.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onHideCustomView() {
        // Nothing to undo if no custom view is showing. The callback is set together with
        // customView, so it is non-null past this check.
        if(customView == null) return;
        FrameLayout decorView = (FrameLayout)activity.getWindow().getDecorView();
        decorView.removeView(this.fullscreenContainer);
        this.fullscreenContainer = null;
        this.customView = null;
        // Tells WebView the fullscreen view is gone so it can resume normal display.
        this.customViewCallback.onCustomViewHidden();
        activity.setRequestedOrientation(originalOrientation);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
        new AlertDialog.Builder(this.activity)
                .setTitle(view.getTitle())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                })
                .setCancelable(false)
                .create()
                .show();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
        new AlertDialog.Builder(activity)
                .setTitle(view.getTitle())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @SuppressWarnings("deprecation")
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()
                .show();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if(this.progressListener != null){
            this.progressListener.onProgress(newProgress);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        if(icon != null){
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Target size in pixels by screen density: 48 for mdpi, 96 for xhdpi, 144 for xxhdpi
            // and 72 for every other density.
            int density = dm.densityDpi;
            int iconSize;
            switch (density) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    iconSize = 48;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    iconSize = 96;
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    iconSize = 144;
                    break;
                default:
                    iconSize = 72;
                    break;
            }
            float w = icon.getWidth();
            float h = icon.getHeight();

            // Only icons shorter than the target are scaled up, and the aspect ratio is kept. rate
            // is iconSize / (h/100) / 100, which equals iconSize/h; for a 32x32 icon at xhdpi,
            // 96/0.32 = 300, divided by 100 gives 3, so the result is 96x96. Larger icons keep
            // their size.
            if(iconSize > h){
                float rate = iconSize / (h/100);
                rate = rate / 100;

                w = w * rate;
                h = h * rate;
            }

            // Encodes the scaled bitmap to PNG in memory. PNG is lossless, so the quality value
            // 100 has no effect.
            Bitmap resize = Bitmap.createScaledBitmap(icon, (int)w, (int)h, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            resize.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.toByteArray();
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second request while one is showing is refused at once by reporting the new view as
        // hidden.
        if(customView != null){
            callback.onCustomViewHidden();
            return;
        }
        // Saved so onHideCustomView can restore it.
        originalOrientation = activity.getRequestedOrientation();
        FrameLayout decorView = (FrameLayout)activity.getWindow().getDecorView();
        fullscreenContainer = new FullscreenContainer(activity.getApplicationContext());
        fullscreenContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT);
        // Adding the container to the decor view places it over the whole window.
        decorView.addView(fullscreenContainer, FrameLayout.LayoutParams.MATCH_PARENT);
        customView = view;
        customViewCallback = callback;
        activity.setRequestedOrientation(originalOrientation);
    }



    class FullscreenContainer extends FrameLayout {

        public FullscreenContainer(Context context) {
            super(context);

            // The black background fills any space the custom view leaves uncovered.
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }

    }

}
