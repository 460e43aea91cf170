/*
 * Hosts a secondary in-app browser. onCreate inflates the layout, and initWebView configures a
 * WebView, its two clients and the first URL, which comes from the launching intent's web_url
 * extra. InvenWebViewClient drives the progress bar, the title, the forward button and the switch
 * between the web and retry layouts through the errorShown and retryPending flags, while
 * CustomWebChromeClient reports progress back through onProgress. Toolbar clicks arrive in
 * onClick, and long-pressing an image opens a five-item menu. Photos returned from the camera or
 * gallery are uploaded on a background task that passes its start and result back to the page
 * through JavaScript calls.
 */
package kr.co.ixdario.lineagem.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import kr.co.ixdario.lineagem.InvenApplication;
import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.model.UploadParams;
import kr.co.ixdario.lineagem.ui.view.ObservableWebView;
import kr.co.ixdario.lineagem.webview.BossDataStore;
import kr.co.ixdario.lineagem.webview.CustomWebChromeClient;
import kr.co.ixdario.lineagem.webview.WebViewHelper;

public class SubWebViewActivity extends FragmentActivity implements WebViewHelper.ProgressListener {

    private ObservableWebView webView;

    private LinearLayout titleLayout;
    private RelativeLayout webLayout;
    private LinearLayout retryLayout;
    private LinearLayout buttonLayout;
    private LinearLayout exitFullScreenLayout;
    private LinearLayout topButtonLayout;

    private ImageView forwardButton;

    private TextView titleText;

    private ProgressBar progressBar;

    /**
     * Set when a load error swaps in the retry layout and cleared only by the retry button, so
     * onPageFinished leaves the retry layout up while it is true.
     */
    private boolean errorShown = false;
    /**
     * Marks a reload started from the retry layout, so the next onPageFinished that sees no error
     * restores the web layout and clears this flag.
     */
    private boolean retryPending = false;

    /**
     * Cached in onCreate before initWebView runs; every string lookup for toasts, menus and
     * sharing goes through it, so it must be set first.
     */
    private Resources resources = null;

    private CustomWebChromeClient chromeClient;
    /**
     * The WebView's default agent as extended by setUserAgent; it stays null if the package lookup
     * fails, and it is passed to each photo upload.
     */
    private String userAgent;

    /**
     * Photo upload inputs read in onActivityResult; the width and height are sent as strings, and
     * photoUri and both sizes are reset after each upload finishes.
     */
    private Uri photoUri;
    private int photoWidth;
    private int photoHeight;
    private String uploadToken;

    /**
     * Refreshed from the WebView's original URL each time a page finishes.
     */
    private String currentUrl;

    /**
     * Returns the scroll position as a fraction of the content height, offset by the view's top.
     * Example: top 0, scrollY 300 and content height 1000 give 0.3. A content height of 0 makes
     * the float division give infinity or NaN instead of throwing.
     */
    private float scrollRatio(WebView view) {
        float top = view.getTop();
        float height = view.getContentHeight();

        return (view.getScrollY() - top) / height;
    }

    /**
     * Shows the short toast only when the clipboard write succeeded, so a failure stays silent.
     * Used by the menu's image-URL entry.
     */
    private void copyLinkToast(String url) {
        if (copyUrlToClipboard(url)) {
            Toast.makeText(this, resources.getString(R.string.url_copied_clipboard), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Same behaviour as copyLinkToast, but reached from the menu's page-URL entry.
     */
    private void copyUrlToast(String url) {
        if (copyUrlToClipboard(url)) {
            Toast.makeText(this, resources.getString(R.string.url_copied_clipboard), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Maps the image menu position to its action, in the order showImageMenu adds the labels: 0
     * opens in this WebView, 1 opens an external browser, 2 copies the page's original URL, 3
     * saves the image and 4 copies the image URL. Any other position also opens the image here.
     */
    private void handleMenuAction(int which, String imageUrl) {
        switch (which) {
            case 0:
                loadUrl(imageUrl);
                break;
            case 1:
                openInBrowser(imageUrl);
                break;
            case 2:
                copyUrlToast(webView.getOriginalUrl());
                break;
            case 3:
                // Saving needs mounted external storage; otherwise a long toast is shown and
                // nothing is queued.
                if (isExternalStorageMounted()) {
                    downloadImage(imageUrl);
                } else {
                    Toast.makeText(this, resources.getString(R.string.rack_storage_space), Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                copyLinkToast(imageUrl);
                break;
            default:
                loadUrl(imageUrl);
        }
    }

    @SuppressLint("NewApi")
    private void downloadImage(String url) {
        // Only http and https URLs reach DownloadManager; any other URL returns silently before
        // the toast.
        if (!URLUtil.isNetworkUrl(url)) return;
        Toast.makeText(getApplicationContext(), resources.getString(R.string.downloading), Toast.LENGTH_SHORT).show();

        Uri source = Uri.parse(url);
        // The last path segment names both the notification title and the saved file. For example,
        // a URL ending in /a/b/photo.jpg is saved as photo.jpg in the public Inven directory.
        String fileName = source.getLastPathSegment();

        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setDescription("Inven Gallery Photo");
        request.setTitle("Inven_Gallery_Photo_" + fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory("/Inven/"), fileName)));

        // Creates the destination directory before enqueueing so the download has a place to land;
        // mkdirs just returns false when the directory already exists.
        File dir = Environment.getExternalStoragePublicDirectory("/Inven/");
        dir.mkdirs();

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

    /**
     * Resolves a content URI to a filesystem path through the media DATA column. It returns null
     * when the query gives no cursor, no row or no such column, and the finally block closes the
     * cursor in every case.
     */
    private String getFilePathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return null;
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return cursor.moveToNext() && column >= 0 ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The upload task and the URL scheme handler reach the application's upload and intent helpers
     * through this cast.
     */
    private InvenApplication getInvenApp() {
        return (InvenApplication) getApplication();
    }

    /**
     * Undoes showRetryLayout except for the top button, which updateTopButton brings back on the
     * next scroll.
     */
    private void showWebLayout() {
        titleLayout.setVisibility(View.VISIBLE);
        webLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
    }

    /**
     * Hands the URL to any app that can view it; if no app can, the exception is swallowed and
     * nothing happens.
     */
    private void openInBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));

        try {
            startActivity(browserIntent);
        } catch (android.content.ActivityNotFoundException e) {
        }
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Appends the package name and its version name to the WebView's default agent, giving
     * "<default> <package> <version>". If the package lookup fails, the default agent stays in
     * place and userAgent remains null.
     */
    private void setUserAgent() {
        PackageManager packageManager = getPackageManager();
        String mUserAgent = webView.getSettings().getUserAgentString();

        try {
            mUserAgent = String.format("%s %s %s", mUserAgent, getPackageName(),
                    packageManager.getPackageInfo(getPackageName(), 0).versionName);
            webView.getSettings().setUserAgentString(mUserAgent);
            userAgent = mUserAgent;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void showRetryLayout() {
        // errorShown is set first so that onPageFinished, which still fires for the failed load,
        // does not restore the web layout.
        errorShown = true;
        webLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.VISIBLE);
        topButtonLayout.setVisibility(View.GONE);

        titleLayout.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setFullScreen(boolean isFullScreen) {
        // From API 18 on, the immersive toggle is used, and it follows the current system UI
        // state. Older versions set or clear the fullscreen and keep-screen-on window flags and
        // show or hide the toolbars to match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setFullScreenImmersive(isFullScreen);
        } else {
            WindowManager.LayoutParams attrs;
            int visibility = 0;

            attrs = getWindow().getAttributes();

            if (isFullScreen) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                exitFullScreenLayout.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
            } else {
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                visibility = View.SYSTEM_UI_FLAG_VISIBLE;
                exitFullScreenLayout.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
            }

            getWindow().setAttributes(attrs);
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
    }

    /**
     * Shows the scroll-to-top button once the page is scrolled past 15 percent of its content; for
     * example, a ratio of 0.3 shows it and 0.1 hides it. Called on every scroll change.
     */
    private void updateTopButton() {
        double minRatio = 0.15;
        float ratio = scrollRatio(webView);

        if (ratio > minRatio) {
            topButtonLayout.setVisibility(View.VISIBLE);
        } else {
            topButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false instead of throwing when the clipboard service or the write fails, which lets
     * the toast helpers stay quiet.
     */
    @SuppressLint("NewApi")
    public boolean copyUrlToClipboard(String data) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(ClipData.newPlainText("Copied Text", data));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Must run after setContentView because it looks up every view. It also binds the fields that
     * the WebView clients and the click handler use, so those callbacks depend on it having run.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        titleLayout = findViewById(R.id.layoutTitle);
        webLayout = findViewById(R.id.layoutWeb);
        retryLayout = findViewById(R.id.layoutRetry);
        buttonLayout = findViewById(R.id.layoutButton);
        exitFullScreenLayout = findViewById(R.id.layoutExitFullScreen);
        topButtonLayout = findViewById(R.id.layoutTopButton);

        forwardButton = findViewById(R.id.iv_forward);

        titleText = findViewById(R.id.tv_title);

        webView = findViewById(R.id.webView);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowContentAccess(true);
        // File URL access is switched off, while content URIs stay allowed.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes each load fetch from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //noinspection deprecation
            webSettings.setSaveFormData(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //noinspection deprecation
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            //noinspection deprecation
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
            // Mixed content is blocked, and third-party cookies are accepted for this WebView.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Runs after the settings are in place and before the first load, so every request carries
        // the extended agent.
        setUserAgent();

        webView.setWebViewClient(new InvenWebViewClient());
        chromeClient = new CustomWebChromeClient(this, webView);
        // Progress updates from the chrome client come back through onProgress.
        chromeClient.setProgressListener(this);
        webView.setWebChromeClient(chromeClient);

        webView.setLongClickable(true);
        // Returning false leaves every touch to the WebView, so long presses still reach the
        // context menu.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        webView.setOnScrollChangedCallback(new ObservableWebView.ScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t) {
                updateTopButton();
            }
        });

        // Long presses now call onCreateContextMenu, which decides whether to offer the image
        // menu.
        registerForContextMenu(webView);

        // With no extras at all, the WebView is left without a page.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            String url = extra.getString("web_url");
            webView.loadUrl(url);
        }
    }

    public boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }

        return false;
    }

    @Override
    public void onProgress(int progress) {
        // Animated progress needs API 24; older versions jump straight to the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progress, true);
        } else {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Packs the arguments into UploadParams, with the sizes converted to strings, and starts
     * UploadTask. AsyncTask.execute must be called on the main thread.
     */
    public void uploadPhoto(String filePath, String userAgent, int width, int height, String uploadToken, String mode) {
        UploadParams params = new UploadParams();
        params.setFilePath(filePath);
        params.setUserAgent(userAgent);
        params.setWidth(String.valueOf(width));
        params.setHeight(String.valueOf(height));
        params.setUploadToken(uploadToken);
        params.setMode(mode);

        UploadTask task = new UploadTask();
        task.execute(params);
    }

    public void setForwardEnabled(boolean enabled) {
        forwardButton.setEnabled(enabled);
        forwardButton.setClickable(enabled);

        // INVISIBLE rather than GONE keeps the button's space, so the toolbar does not shift when
        // forward history appears or disappears.
        if (enabled) {
            forwardButton.setVisibility(View.VISIBLE);
        } else {
            forwardButton.setVisibility(View.INVISIBLE);
        }
    }

    public void shareContent(String title, String url) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        // The chooser opens as its own document task.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.app_sharing)));
    }

    /**
     * The label order here must match the positions handled in handleMenuAction. The dialog is
     * dismissed after every choice.
     */
    public void showImageMenu(final String imageUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(imageUrl);

        ArrayAdapter<String> names = new ArrayAdapter<>(SubWebViewActivity.this, android.R.layout.select_dialog_item);
        names.add(resources.getString(R.string.open));
        names.add(resources.getString(R.string.open_browser));
        names.add(resources.getString(R.string.copy_url));
        names.add(resources.getString(R.string.save_image));
        names.add(resources.getString(R.string.copy_image_url));

        builder.setAdapter(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handleMenuAction(which, imageUrl);

                dialog.dismiss();
            }

        });
        builder.show();
    }

    /**
     * Toggles rather than sets, so the current system UI flags decide the direction. If
     * IMMERSIVE_STICKY is already set the toolbars come back, otherwise they are hidden. The XOR
     * steps then flip low-profile, hide-navigation, fullscreen and immersive-sticky together, so
     * the next call undoes this one.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void setFullScreenImmersive(boolean isFullScreen) {
        int flags;

        int mUIFlag = getWindow().getDecorView().getSystemUiVisibility();
        // True when ORing the flag in leaves the value unchanged, that is, when the bit is already
        // set.
        boolean isImmersiveModeEnabled = ((mUIFlag | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == mUIFlag);

        if (isImmersiveModeEnabled) {
            exitFullScreenLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            exitFullScreenLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
        }

        // Toggle the system UI flags relative to their current state
        flags = mUIFlag ^ View.SYSTEM_UI_FLAG_LOW_PROFILE;
        flags = flags ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = flags ^ View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            flags = flags ^ View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Walks back through WebView history first and closes the activity only when there is no
     * history left.
     */
    public void goBackOrFinish() {
        if (!webView.canGoBack()) {
            finish();
        } else {
            webView.goBack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3001 is handled as a camera capture uploaded from photoUri's path, and 3002
        // as a gallery pick resolved through getFilePathFromUri. Non-OK results and unresolved
        // paths upload nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3001) {
                if (photoUri != null) {
                    uploadPhoto(photoUri.getPath(), userAgent, photoWidth, photoHeight, uploadToken, "camera");
                }
            } else if (requestCode == 3002) {
                Uri uri = data.getData();

                String filePath = uri == null ? null : getFilePathFromUri(uri);
                if (filePath != null) {
                    uploadPhoto(filePath, userAgent, photoWidth, photoHeight, uploadToken, "gallery");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Once the WebView exists, the back key never reaches the default handling; it either
        // navigates history or finishes the activity.
        if (webView != null) {
            goBackOrFinish();

            return;
        }

        super.onBackPressed();
    }

    public void onClick(View view) {
        // Dispatches toolbar clicks by view id; an id not listed here does nothing.
        int id = view.getId();

        if (id == R.id.iv_back) {
            if (webView != null) {
                goBackOrFinish();
            }
        } else if (id == R.id.iv_forward) {
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
        } else if (id == R.id.iv_retry) {
            if (webView != null) {
                // retryPending is set and errorShown is cleared around the reload, so the reload's
                // onPageFinished restores the web layout unless a new error sets errorShown again
                // first.
                retryPending = true;
                webView.reload();
                errorShown = false;
            }
        } else if (id == R.id.iv_refresh) {
            if (webView != null) {
                webView.reload();
            }
        } else if (id == R.id.iv_share) {
            shareContent(webView.getTitle(), webView.getOriginalUrl());
        } else if (id == R.id.iv_full) {
            setFullScreen(true);
        } else if (id == R.id.iv_exit_full_screen) {
            setFullScreen(false);
        } else if (id == R.id.iv_top) {
            webView.scrollTo(0, 0);
        } else if (id == R.id.iv_close) {
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_webview);

        // Resources are cached before initWebView because the menus, toasts and sharing read them
        // later.
        resources = getResources();

        initWebView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only image hits, plain or wrapped in a link, open the custom dialog; for other hit types
        // only the default context menu is built.
        final WebView.HitTestResult webViewHitTestResult = webView.getHitTestResult();
        if (webViewHitTestResult != null) {
            int type = webViewHitTestResult.getType();
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                showImageMenu(webViewHitTestResult.getExtra());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent returns it; no page is loaded here, because
        // initWebView reads the extra only from onCreate.
        setIntent(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();

        // Pauses and resumes the WebView along with the activity when it exists.
        if (webView != null) {
            webView.onPause();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the WebView's back and forward state into the same bundle as the activity state.
        webView.saveState(outState);
    }

    /**
     * Runs the upload off the main thread and reports to the page. onPreExecute queues
     * MOBILE.bbs.uploadStart(), doInBackground returns the stored upload result only on an http200
     * answer, and onPostExecute passes that result to MOBILE.bbs.uploadResult.
     */
    private class UploadTask extends AsyncTask<UploadParams, Void, String> {
        @Override
        protected String doInBackground(UploadParams... params) {
            UploadParams p = params[0];
            BossDataStore.HttpResultCode result = getInvenApp().getBossInfo().upload(p);

            // Stays null for any result code other than http200.
            String replyArticleKey = null;

            if (result.equals(BossDataStore.HttpResultCode.http200)) {
                replyArticleKey = getInvenApp().getBossInfo().getUploadResult();
            }

            return replyArticleKey;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The result is inserted inside single quotes, so a key abc becomes
            // MOBILE.bbs.uploadResult('abc'). A null result becomes the text null through string
            // concatenation.
            webView.loadUrl("javascript:MOBILE.bbs.uploadResult('" + result + "')");

            // Clears the photo inputs after each upload so a later result does not reuse them;
            // uploadToken is left as it is.
            photoUri = null;
            photoWidth = 0;
            photoHeight = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Posted to the WebView's queue, so the start call runs after whatever is already
            // pending on the main thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:MOBILE.bbs.uploadStart()");
                }
            });
        }
    }

    public class InvenWebViewClient extends WebViewClient {

        /**
         * Returns true when the URL was handed off. mailto links become a SENDTO intent carrying
         * the subject and body, and tel, sms, market and intent links go to the application's
         * openIntentUri. Anything else, including null, returns false so the WebView loads it.
         */
        private boolean handleUrlScheme(WebView view, String url) {
            if (url != null) {
                if (url.startsWith(MailTo.MAILTO_SCHEME)) {
                    MailTo mt = MailTo.parse(url);
                    String emailAddress = mt.getTo();
                    String subject = mt.getSubject();
                    String body = mt.getBody();

                    // Rebuilds the URI from the recipient only, because the subject and body
                    // travel as extras.
                    String mailTo = MailTo.MAILTO_SCHEME + emailAddress;
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailTo));
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT, body);

                    view.getContext().startActivity(i);

                    return true;
                } else if (url.startsWith("tel:")) {
                    getInvenApp().openIntentUri(view, url);

                    return true;
                } else if (url.startsWith("sms:")) {
                    getInvenApp().openIntentUri(view, url);

                    return true;
                } else if (url.startsWith("market:")) {
                    getInvenApp().openIntentUri(view, url);

                    return true;
                } else if (url.startsWith("intent:")) {
                    getInvenApp().openIntentUri(view, url);

                    return true;
                }
            }

            return false;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Uses the original URL, so after a redirect currentUrl holds the address first
            // requested for this page.
            currentUrl = webView.getOriginalUrl();

            // Hidden and filled to 100; the next onPageStarted shows it again from 0.
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(100);

            titleText.setText(view.getTitle());

            // The forward button state is refreshed after each page, since any load can change the
            // history.
            setForwardEnabled(webView.canGoForward());

            // Restores the web layout only after a retry that ended without a new error; ordinary
            // loads leave the layouts as they are.
            if (!errorShown) {
                if (retryPending) {
                    showWebLayout();
                    retryPending = false;
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Each error reported through this callback swaps in the retry layout and sets
            // errorShown.
            showRetryLayout();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Holds the load behind a dialog that cannot be cancelled. The only button added is
            // the negative one, so its click reaches SslErrorClickListener as BUTTON_NEGATIVE and
            // cancels the request.
            AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
            alert.setMessage(R.string.invenlibrary_ssl_error);
            SslErrorClickListener sslErrorClickListener = new SslErrorClickListener(handler);
            alert.setNegativeButton(R.string.invenlibrary_no, sslErrorClickListener);
            alert.setCancelable(false);
            AlertDialog dialog = alert.create();
            dialog.setCanceledOnTouchOutside(false);
            alert.show();

        }

        /**
         * API 24 variant: a null or empty URL falls through to the WebView, and any other URL goes
         * to handleUrlScheme.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();

            if (uri == null) {
                return false;
            } else {
                String url = uri.toString();

                if (view != null && !url.equals("")) {
                    return handleUrlScheme(view, url);
                }
                return false;
            }
        }

        /**
         * Variant for older APIs with the same routing, taking the URL string directly.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (view != null && url != null) {
                return handleUrlScheme(view, url);
            }

            return false;
        }

    }

}
