/*
 * Drives SubWebViewActivity under Robolectric as if the gallery picker had returned a photo, then
 * checks what the page's WebView is told and what reaches a local HTTP upload server. start()
 * points the upload URL system property at that server and replaces the AsyncTask executor with
 * the background list, so an upload runs only when a test takes it from the list and calls run().
 * pick() registers a content-resolver cursor whose _data column gives the photo's path and feeds
 * request code 3002 to onActivityResult. It idles the main looper before and after running the
 * queued task, so that the page's start call and then its result call can each be read back as the
 * WebView's last loaded URL.
 */
package kr.co.ixdario.lineagem.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.stub.UploadServer;
import kr.co.ixdario.lineagem.ui.SubWebViewActivity;

/** Job 16: a picked gallery photo delivered to SubWebViewActivity, posted to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    SubWebViewActivity activity;
    WebView web;
    UploadServer server;
    List<Runnable> background = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = new UploadServer(tmp.newFolder());
        System.setProperty("lineagem.upload.url", server.url());
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        activity = Robolectric.buildActivity(SubWebViewActivity.class, new Intent().putExtra("web_url", "https://m.page.example/bbs")).setup().get();
        web = activity.findViewById(R.id.webView);
    }

    @After
    public void stop() {
        server.stop();
        // Clearing the property keeps a later test in the same JVM from reaching this server after
        // it has been stopped.
        System.clearProperty("lineagem.upload.url");
    }

    /** The host delivers the picked photo; returns what the page is told when the upload ends. */
    String pick(String name, String content) throws Exception {
        File photo = new File(tmp.getRoot(), name);
        // A null content writes nothing, so the cursor's path names a missing file, while ""
        // writes an empty file; the refusal test uses both.
        if (content != null) Files.write(photo.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.parse("content://kr.page.gallery/images/" + name);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("_data"));
        cursor.setResults(new Object[][] {{photo.getPath()}});
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
        shadowOf(activity).callOnActivityResult(3002, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:MOBILE.bbs.uploadStart()", shadowOf(web).getLastLoadedUrl());
        // remove(0) takes the earliest queued task, and it throws if the activity queued nothing,
        // which fails the test there.
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void pickedPhotosArePostedAndThePageGetsTheirKeys() throws Exception {
        String ua = web.getSettings().getUserAgentString();
        assertTrue(ua.endsWith(" kr.co.ixdario.lineagem 1.0.0"));
        for (String name : new String[] {"cat.jpg", "dog.jpg"}) {
            String told = pick(name, "사진 " + name);
            // The group keeps only the text between the quotes, so
            // "javascript:MOBILE.bbs.uploadResult('abc')" gives "abc"; a URL that doesn't match
            // comes back unchanged, and the file read below then fails.
            String key = told.replaceAll("javascript:MOBILE\\.bbs\\.uploadResult\\('(.*)'\\)", "$1");
            assertEquals("사진 " + name, new String(Files.readAllBytes(new File(server.dir, key + "/" + name).toPath()), StandardCharsets.UTF_8));
            Map<String, String> form = server.fields.get(key);
            assertEquals(ua, form.get("User-Agent"));
            assertEquals(Arrays.asList(ua, "0", "0", "null", "gallery"), Arrays.asList(form.get("userAgent"),
                    form.get("width"), form.get("height"), form.get("uploadToken"), form.get("mode")));
        }
        // Each pick must get its own key, so two picks leave exactly two entries; a repeated or
        // extra post changes this count.
        assertEquals(2, server.fields.size());
    }

    @Test
    public void refusedOrUnreadablePhotoHandsThePageNull() throws Exception {
        // Both an empty file and a missing file must end with the page told the text 'null', and
        // the check below shows that nothing was stored.
        assertEquals("javascript:MOBILE.bbs.uploadResult('null')", pick("empty.jpg", ""));
        assertEquals("javascript:MOBILE.bbs.uploadResult('null')", pick("missing.jpg", null));
        assertTrue(server.fields.isEmpty());
    }

    @Test
    public void aPickWithNoFilePathUploadsNothing() {
        // The document URI's cursor has only a _display_name column and no _data path, while the
        // none URI has no cursor registered at all.
        Uri document = Uri.parse("content://kr.page.docs/document/7"), none = Uri.parse("content://kr.page.docs/none/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("_display_name"));
        cursor.setResults(new Object[][] {{"cat.jpg"}});
        shadowOf(activity.getContentResolver()).setCursor(document, cursor);
        for (Uri uri : new Uri[] {document, none}) {
            shadowOf(activity).callOnActivityResult(3002, Activity.RESULT_OK, new Intent().setData(uri));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(background.isEmpty());
        // The activity must close the cursor it queried, even when that cursor gives no path.
        assertTrue(cursor.isClosed());
        // The WebView still shows the URL the activity was started with, so the page was sent
        // neither uploadStart() nor a result.
        assertEquals("https://m.page.example/bbs", shadowOf(web).getLastLoadedUrl());
    }
}
