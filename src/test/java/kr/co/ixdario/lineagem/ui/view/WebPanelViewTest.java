/*
 * Robolectric tests of the second and fourth floating pages. Each shows a menu of links: a link
 * loads its page into the WebView and hides the menu, and back past the start of the history
 * clears it and brings the menu back. They reuse FloatingWebViewTest's static helpers and shared
 * service field, so start() runs before any of them. The pages' start URLs, stored URL_DB,
 * dialogs, focus flags and link schemes are checked.
 */
package kr.co.ixdario.lineagem.ui.view;

import static kr.co.ixdario.lineagem.ui.view.FloatingWebViewTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import kr.co.ixdario.lineagem.R;

@RunWith(RobolectricTestRunner.class)
public class WebPanelViewTest {

    @Test
    public void dbMenuLinkShowsItsPageAndBackReturnsToTheMenu() {
        // The stored URL_DROP becomes the fourth page's start. With no URL_DB stored, the second
        // page opens its default list.
        prefs().edit().putString("URL_DROP", "https://drop.example/s").commit();
        start();
        View db = page(1), menu = db.findViewById(R.id.layout_portMenu), root = db.getRootView();
        WebView web = web(1);
        assertEquals("https://m.portal.example/lineagem/item/", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://drop.example/s", shadowOf(web(3)).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // Tapping the floating icon opens the tabs, and the second tab shows the second page.
        tap(root.findViewById(R.id.imageView_floatIcon));
        tap(((ViewGroup) root.findViewById(R.id.floatingTab)).getChildAt(1));
        // Once the first load finishes, the menu, not the WebView, is on screen.
        load(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(menu.isShown());

        db.findViewById(R.id.layout_craftDB).performClick();
        assertEquals("https://m.portal.example/lineagem/craft/", shadowOf(web).getLastLoadedUrl());
        // A half-done load shows the progress bar. When it finishes, the bar, the menu and the
        // WebView swap, and the link's URL is saved as URL_DB.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        assertTrue(db.findViewById(R.id.progressbar_webview).isShown());
        load(web, shadowOf(web).getLastLoadedUrl());
        assertFalse(db.findViewById(R.id.progressbar_webview).isShown());
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://m.portal.example/lineagem/craft/", prefs().getString("URL_DB", null));
        load(web, "https://m.portal.example/lineagem/craft/2");

        View back = db.findViewById(R.id.imageView_webBack);
        // The first back is an ordinary history step. The second has nowhere to go, so it clears
        // the history, hides the WebView and shows the menu.
        back.performClick();
        assertEquals("https://m.portal.example/lineagem/craft/", web.getUrl());
        back.performClick();
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertTrue(menu.isShown());
        assertEquals(View.GONE, web.getVisibility());

        // After returning to the menu, another link shows the WebView again.
        db.findViewById(R.id.layout_dollDB).performClick();
        load(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.isShown());

        answerDialogs(1);
        handOverFocus(web);
    }

    @Test
    public void eachMenuLinkLoadsItsOwnPage() {
        // Both pages start on "s", which is put in the set, so the start URL counts once however
        // often it comes back.
        prefs().edit().putString("URL_DB", "s").putString("URL_DROP", "s").commit();
        start();
        // Visits page 1, then page 3.
        for (int site = 1; site < 4; site += 2) {
            // The links are the children of the menu's first child.
            ViewGroup links = (ViewGroup) ((ViewGroup) page(site).findViewById(R.id.layout_portMenu)).getChildAt(0);
            Set<String> urls = new HashSet<>(Set.of("s"));
            for (int k = 0; k < links.getChildCount(); k++) {
                links.getChildAt(k).performClick();
                urls.add(shadowOf(web(site)).getLastLoadedUrl());
            }
            // With "s" included, page 1 must reach 9 distinct URLs and page 3 must reach 7, so
            // their links load 8 and 6 other distinct pages.
            assertEquals(site == 1 ? 9 : 7, urls.size());
        }
    }

    @Test
    public void onlyWebLinksStayInThePanel() {
        start();
        WebView web = web(3);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // http and https links stay in the panel and start nothing. Other schemes go out as a
        // browsable intent carrying the URL.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://a.example/"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://a.example/"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0101234"));
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:0101234", sent.getDataString());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
