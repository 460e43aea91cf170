/*
 * Robolectric tests of the in-app browser screen opened with a "web_url" extra. They drive its
 * WebViewClient and WebChromeClient by hand, because the shadow WebView loads nothing. Finished
 * pages, history, errors, popups, JavaScript dialogs and context-menu picks are fed in directly,
 * and the tests check the views, dialogs, intents, clipboard and download requests that result.
 * The fields are rebuilt before every test, and most helpers act on the activity built there.
 */
package kr.co.ixdario.lineagem.ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

import kr.co.ixdario.lineagem.R;

/** Jobs 14 (browser) and 15 (its chrome client) from SubWebViewActivity's start; Robolectric's WebView plays the pages. */
@RunWith(RobolectricTestRunner.class)
public class SubWebViewActivityTest {
    /**
     * Two pages and one image. The image's last path segment, cat.png, is checked later as the
     * download file name.
     */
    static final String A = "https://m.page.example/a", B = "https://m.page.example/b", IMG = "https://img.page.example/p/cat.png";
    SubWebViewActivity activity;
    WebView web;
    ShadowWebView sw;
    WebViewClient client;

    @Before
    public void start() {
        // Every test opens the screen on page A, the way MainActivity passes its address.
        activity = Robolectric.buildActivity(SubWebViewActivity.class, new Intent().putExtra("web_url", A)).setup().get();
        web = activity.findViewById(R.id.webView);
        sw = shadowOf(web);
        client = sw.getWebViewClient();
    }

    /**
     * The entry is pushed to history before onPageFinished, so the client sees the URL as current
     * when it updates the title and the back/forward buttons.
     */
    void finish(String url) {
        sw.pushEntryToHistory(url);
        client.onPageFinished(web, url);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Down and up are sent as a pair, like a real key press, so the test holds whichever of the
     * two the activity acts on.
     */
    void backKey() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void browserShowsPagesGoesBackAndForwardAndBackKeyFinishes() {
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals(A, sw.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // After A and then B, the title shows B, and the forward button is hidden because nothing
        // lies ahead.
        finish(A);
        finish(B);
        assertEquals(B, title.getText().toString());
        assertEquals(View.INVISIBLE, shown(R.id.iv_forward));
        click(R.id.iv_back);
        // The shadow does not call the client on navigation, so the finish of A after going back
        // is reported by hand. Forward then becomes visible.
        client.onPageFinished(web, A);
        assertEquals(A, title.getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.iv_forward));
        click(R.id.iv_forward);
        assertEquals(B, web.getUrl());
        // The first back key steps from B to A. The second finds no history left and finishes the
        // activity.
        backKey();
        assertEquals(A, web.getUrl());
        assertFalse(activity.isFinishing());
        backKey();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsRefreshShareFullScreenTopAndClose() {
        finish(A);
        click(R.id.iv_refresh);
        // Counts reload() calls made on the WebView.
        assertEquals(1, sw.getReloadInvocations());
        click(R.id.iv_share);
        // Share starts a chooser, so the ACTION_SEND intent carrying the current URL is the
        // chooser's EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(A, send.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.iv_full);
        assertEquals(View.GONE, shown(R.id.layoutButton));
        assertEquals(View.VISIBLE, shown(R.id.layoutExitFullScreen));
        click(R.id.iv_exit_full_screen);
        assertEquals(View.VISIBLE, shown(R.id.layoutButton));
        // Scrolling 500 px down shows the top button. Pressing it scrolls back to 0 and hides it
        // again.
        web.scrollTo(0, 500);
        assertEquals(View.VISIBLE, shown(R.id.layoutTopButton));
        click(R.id.iv_top);
        assertEquals(0, web.getScrollY());
        assertEquals(View.GONE, shown(R.id.layoutTopButton));
        click(R.id.iv_close);
        assertTrue(activity.isFinishing());
    }

    /** A certificate error is only refused: the dialog offers no way past it. */
    void sslErrorIsRefused(WebViewClient client, WebView view) {
        // Records each answer the handler receives. Exactly one "cancel" is expected, and never
        // "proceed".
        StringBuilder answers = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answers.append("proceed"); }
            public void cancel() { answers.append("cancel"); }
        };
        // A null SslError is passed, so the client's dialog must be shown without reading the
        // error.
        client.onReceivedSslError(view, handler, null);
        // The positive button exists but is GONE, which leaves the negative button as the only
        // choice.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).getVisibility());
        press(BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("cancel", answers.toString());
    }

    @Test
    public void loadErrorShowsRetryAndSslErrorIsRefused() {
        // A host-lookup failure swaps the page layout for the retry layout. Retry reloads, and the
        // next finished page swaps them back.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", A);
        assertEquals(View.VISIBLE, shown(R.id.layoutRetry));
        assertEquals(View.GONE, shown(R.id.layoutWeb));
        click(R.id.iv_retry);
        finish(A);
        assertEquals(1, sw.getReloadInvocations());
        assertEquals(View.GONE, shown(R.id.layoutRetry));
        assertEquals(View.VISIBLE, shown(R.id.layoutWeb));

        sslErrorIsRefused(client, web);
    }

    /**
     * A proxy WebResourceRequest whose every method returns the parsed Uri. The client may only
     * call getUrl(), because any other method would get a Uri where it expects another type.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebView.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    @Test
    public void otherSchemesAreHandedOut() {
        // http(s) links stay in the WebView (false). Every other scheme below is handed to another
        // app (true).
        assertFalse(client.shouldOverrideUrlLoading(web, request(B)));
        // A mailto link is split: the address becomes the SENDTO data, and subject and body become
        // extras.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:me@page.example?subject=hi&body=text")));
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:me@page.example", mail.getDataString());
        assertEquals("hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text", mail.getStringExtra(Intent.EXTRA_TEXT));
        // tel, sms and market links go out with the URL unchanged as data.
        for (String url : new String[] {"tel:0212345678", "sms:0212345678", "market://details?id=kr.page.game"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)));
            assertEquals(url, started().getDataString());
        }
        // An intent: URL is parsed. Its package is kept, the component it names is dropped, and
        // the browsable category is added.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=qr;package=kr.page.qr;component=kr.page.qr/.Other;end")));
        Intent intent = started();
        assertEquals("kr.page.qr", intent.getPackage());
        assertNull(intent.getComponent());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void imageMenuEntriesDoTheirParts() {
        finish(A);
        // Simulates a long press on an image. The context menu it opens is titled with the image
        // URL.
        sw.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, IMG));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Entries run 5 down to 0. Entry 5 is item 3 (download) with storage removed, which only
        // shows a toast. Items 0–4 then load the image here, open it externally, copy the page
        // URL, download the image, and copy the image URL.
        for (int entry = 5; entry >= 0; entry--) {
            ShadowEnvironment.setExternalStorageState(entry == 5 ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED);
            web.showContextMenu();
            ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(IMG, menu.getTitle());
            menu.clickOnItem(entry == 5 ? 3 : entry);
            switch (entry) {
                case 0: assertEquals(IMG, sw.getLastLoadedUrl()); break;
                case 1: assertEquals(IMG, started().getDataString()); break;
                case 2: assertEquals(A, clipboard.getPrimaryClip().getItemAt(0).getText()); break;
                case 3:
                    ShadowDownloadManager.ShadowRequest saved = shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0));
                    assertEquals(IMG, saved.getUri().toString());
                    // The file is named after the URL's last path segment and goes into a fixed
                    // folder.
                    assertTrue(saved.getDestination().getPath().endsWith("/Inven/cat.png"));
                    break;
                case 4: assertEquals(IMG, clipboard.getPrimaryClip().getItemAt(0).getText()); break;
                default: assertEquals(activity.getString(R.string.rack_storage_space), ShadowToast.getTextOfLatestToast());
            }
        }
        // A data: image URL is not downloaded, so the count of download requests stays at the one
        // made by entry 3.
        sw.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,iVBORw0KGgo="));
        web.showContextMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    WebChromeClient chrome() {
        return sw.getWebChromeClient();
    }

    /**
     * Runs the main looper after the click so that the button's posted work and the dismissal
     * finish before the next check.
     */
    void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popupLinksLoadInTheMainViewOrGoOutAlertProgressAndIconReachTheActivity() {
        // The WebView that onCreateWindow creates is passed back through the transport in
        // message.obj. A true return means the popup was accepted.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), () -> {});
        message.obj = transport;
        assertTrue(chrome().onCreateWindow(web, false, true, message));
        WebView popup = transport.getWebView();
        WebViewClient client = shadowOf(popup).getWebViewClient();
        // A link in the popup is loaded in the main view, and the popup itself loads nothing.
        assertTrue(client.shouldOverrideUrlLoading(popup, B));
        assertEquals(B, sw.getLastLoadedUrl());
        assertNull(shadowOf(popup).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(popup, "market://details?id=kr.page.game"));
        assertEquals("market://details?id=kr.page.game", started().getDataString());
        sslErrorIsRefused(client, popup);

        // An alert is shown in a dialog with the page's message. Its positive button confirms the
        // JsResult.
        JsResult alert = new JsResult(r -> {});
        assertTrue(chrome().onJsAlert(web, A, "저장했습니다", alert));
        assertEquals("저장했습니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        // Page progress goes straight to the progress bar.
        chrome().onProgressChanged(web, 55);
        assertEquals(55, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        // Only checks that receiving an icon does not throw.
        chrome().onReceivedIcon(web, Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void confirmAnswersEveryWay() {
        // Three confirms are answered three ways: positive confirms, while negative and the back
        // key both cancel.
        JsResult ok = new JsResult(r -> {}), no = new JsResult(r -> {}), back = new JsResult(r -> {});
        assertTrue(chrome().onJsConfirm(web, A, "삭제할까요?", ok));
        press(BUTTON_POSITIVE);
        assertTrue(chrome().onJsConfirm(web, A, "삭제할까요?", no));
        press(BUTTON_NEGATIVE);
        assertTrue(chrome().onJsConfirm(web, A, "삭제할까요?", back));
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok.getResult());
        assertTrue(shadowOf(no).wasCancelled());
        assertTrue(shadowOf(back).wasCancelled());
    }

    @Test
    public void fullScreenVideoIsShownAndHiddenRestoringTheActivitysOrientation() {
        // Landscape is requested before the video is shown, and it must be the requested
        // orientation again after the video hides.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View video = new View(activity);
        boolean[] hidden = {false};
        // The video is wrapped in a container that is added to the window's decor view. Hiding
        // removes the container and calls the callback.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        View container = (View) video.getParent();
        assertEquals(activity.getWindow().getDecorView(), container.getParent());
        chrome().onHideCustomView();
        assertNull(container.getParent());
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
