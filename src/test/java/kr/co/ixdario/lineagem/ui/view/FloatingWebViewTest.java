/*
 * Robolectric tests of the first floating page that FloatingService puts on screen. They cover its
 * start URLs, the progress bar and saving of the current URL, back and forward, its in-window
 * alert/confirm dialog, and how focus changes the window flags. The helpers are static so that
 * WebPanelViewTest can reuse them on the other pages. All of them act on the service that start()
 * puts in the shared static field, so start() must run first in each test.
 */
package kr.co.ixdario.lineagem.ui.view;

import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.service.FloatingService;

@RunWith(RobolectricTestRunner.class)
public class FloatingWebViewTest {
    /**
     * Set by start() and read by every helper. Static so the imported helpers in WebPanelViewTest
     * share it.
     */
    static FloatingService service;

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ALARM", Context.MODE_PRIVATE);
    }

    static void start() {
        service = Robolectric.buildService(FloatingService.class).create().get();
    }

    /**
     * Reads the service's four private page containers by field name through reflection, and takes
     * each container's first child as the page. Renaming those fields breaks these tests.
     */
    static View page(int i) {
        String[] names = {"firstWebPage", "secondWebPage", "thirdWebPage", "fourthWebPage"};
        return ((ViewGroup) ReflectionHelpers.getField(service, names[i])).getChildAt(0);
    }

    static WebView web(int i) {
        return page(i).findViewById(R.id.webView);
    }

    /**
     * A press at (10, 10) followed by a release, then the main looper runs so that the click
     * handlers posted by the touch take effect.
     */
    static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's server: the page enters the history, then reports its progress. */
    static void load(WebView web, String url) {
        // The entry is pushed first so that the progress callbacks see the new page as current.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
    }

    /** An alert answered by 확인, then a confirm answered by 취소 and one by 확인. */
    static void answerDialogs(int site) {
        WebView web = web(site);
        // The page's dialog is the root view's child at 2 + site. Page 0 uses slot 2 and page 1
        // uses slot 3.
        View dialog = ((ViewGroup) web.getRootView()).getChildAt(2 + site);
        View cancel = dialog.findViewById(R.id.textView_cancel);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // i = 0 is an alert with cancel hidden, answered by confirm. i = 1 is a confirm answered
        // by cancel, so it is cancelled with no result. i = 2 is a confirm answered by confirm.
        // The dialog hides after each answer.
        for (int i = 0; i < 3; i++) {
            JsResult result = new JsResult(r -> {});
            if (i == 0) chrome.onJsAlert(web, web.getUrl(), "경고 " + i, result);
            else chrome.onJsConfirm(web, web.getUrl(), "경고 " + i, result);
            assertEquals(View.VISIBLE, dialog.getVisibility());
            assertEquals("경고 " + i, ((TextView) dialog.findViewById(R.id.textView_msg)).getText().toString());
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, cancel.getVisibility());
            (i == 1 ? cancel : dialog.findViewById(R.id.textView_confirm)).performClick();
            assertEquals(i == 1, shadowOf(result).wasCancelled());
            assertEquals(i != 1, result.getResult());
            assertEquals(View.GONE, dialog.getVisibility());
        }
    }

    /** Focus gained, lost, gained, then the back key; the window flags follow. */
    static void handOverFocus(WebView web) {
        // View offers no getter for its key listener, so it is read from the View's internal
        // listener fields.
        View.OnKeyListener key = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // Gained, lost, gained, then back give flags NOT_TOUCH_MODAL, NOT_FOCUSABLE,
        // NOT_TOUCH_MODAL, NOT_FOCUSABLE: focus makes the window focusable, and losing it or
        // pressing back gives focus up again.
        for (int i = 0; i < 4; i++) {
            if (i == 3) key.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            else web.getOnFocusChangeListener().onFocusChange(web, i != 1);
            int flags = ((WindowManager.LayoutParams) web.getRootView().getLayoutParams()).flags;
            assertEquals(i % 2 == 0 ? FLAG_NOT_TOUCH_MODAL : FLAG_NOT_FOCUSABLE, flags & (FLAG_NOT_TOUCH_MODAL | FLAG_NOT_FOCUSABLE));
        }
    }

    @Test
    public void homePageLoadsSavesNavigatesAnswersDialogsAndTakesFocus() {
        // A stored URL_MAP becomes the third page's start URL. The home page has nothing stored,
        // so it opens on its default address.
        prefs().edit().putString("URL_MAP", "https://map.example/b").commit();
        start();
        WebView web = web(0);
        assertEquals("https://m.gameportal.example/lineagem/", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://map.example/b", shadowOf(web(2)).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        View bar = page(0).findViewById(R.id.progressbar_webview);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        shadowOf(web).pushEntryToHistory("https://a.example/1");
        // At 90 the bar stays visible. At 91 it hides and the current URL is saved as URL_HOME.
        chrome.onProgressChanged(web, 90);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(web, 91);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("https://a.example/1", prefs().getString("URL_HOME", null));
        load(web, "https://a.example/2");
        assertEquals("https://a.example/2", prefs().getString("URL_HOME", null));
        shadowOf(web).pushEntryToHistory("https://a.example/3");
        // A load (10 then 100) saves the new URL, but a second 100 without dropping to 90 or below
        // first does not. The test expects a save only on crossing above 90.
        chrome.onProgressChanged(web, 100);
        assertEquals("https://a.example/2", prefs().getString("URL_HOME", null));

        // Back steps from a/3 to a/2, and forward returns to a/3.
        page(0).findViewById(R.id.imageView_webBack).performClick();
        assertEquals("https://a.example/2", web.getUrl());
        page(0).findViewById(R.id.imageView_webForward).performClick();
        assertEquals("https://a.example/3", web.getUrl());

        answerDialogs(0);
        handOverFocus(web);
    }
}
