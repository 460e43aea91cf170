/*
 * Shows a web page inside a floating layout. The constructor stores the site id, the preferences
 * and the host. init then inflates the layout, configures the WebView, loads the start URL for
 * that site and adds a two-button dialog view to the given parent group. Each of the four site ids
 * has its own preference key: getStartUrl reads it and saveCurrentUrl writes it, so a later view
 * for the same site reopens the last finished page. Progress and dialog requests arrive through
 * the WebPanelListener methods, and WebView focus changes are reported to the host context through
 * FocusCallback.
 */
package kr.co.ixdario.lineagem.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.webview.CustomWebViewClient;
import kr.co.ixdario.lineagem.webview.DialogWebChromeClient;
import kr.co.ixdario.lineagem.webview.DialogWebChromeClient.WebPanelListener;

/**
 * Owns the WebView and its chrome client; the dialog view it creates is attached to the parent
 * group, not to this layout.
 */
public class FloatingWebView extends RelativeLayout implements WebPanelListener {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set while a load is under way (progress at or below 90) and cleared once saveCurrentUrl
     * stores the URL, so each finished load is written at most once.
     */
    private boolean urlChanged = false;        //웹뷰의 URL 변경여부
    private Context context;
    /**
     * Selects both the start URL and the preference key used when saving; only 0 to 3 are handled
     * by the switches.
     */
    private int siteId = 0;
    private DialogWebChromeClient chromeClient;
    View dialogView;

    TextView titleView;
    TextView messageView;
    TextView confirmButton;
    TextView cancelButton;

    private SharedPreferences prefs;
    private LayoutInflater inflater;
    private ViewGroup parent;
    private FocusCallback host;

    public FloatingWebView(Context context, final WindowManager mWindowManager, ViewGroup parent, int siteId) {
        super(context);
        this.context = context;
        this.siteId = siteId;
        prefs = context.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
        inflater = LayoutInflater.from(context);
        this.parent = parent;
        // The cast requires the context to implement FocusCallback; any other context throws
        // ClassCastException here, before init runs.
        host = (FocusCallback) context;
        // init runs last because it reads prefs, inflater, parent and host, which are assigned
        // above.
        init();

    }

    /**
     * 초기화
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // Inflates into this layout, so the progress bar and WebView lookups below find their
        // views.
        RelativeLayout.inflate(context, R.layout.webview_for_floating, this);
        // 프로그레스 바
        progressBar = findViewById(R.id.progressbar_webview);
        webView = findViewById(R.id.webView);

        // 투명 처리
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);

        webSetting.setSupportZoom(true);
        webSetting.setDisplayZoomControls(false);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setLoadWithOverviewMode(true);

        webSetting.setAllowContentAccess(true);
        webSetting.setAllowFileAccess(false);
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setAppCacheEnabled(true);
        // With LOAD_NO_CACHE, pages are fetched from the network on each load instead of from the
        // cache.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        int apiVersion = Build.VERSION.SDK_INT;

        if (apiVersion < Build.VERSION_CODES.O) { //Deprecated in API 26
            webSetting.setSaveFormData(false);
        }

        // 플러그인 설정은 API 레벨 18 미만에서만 적용
        if (apiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSetting.setPluginState(WebSettings.PluginState.ON);
        }

        //API 레벨 17 이상에서 사용자 동작 없이 미디어 자동재생 허용
        if (apiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSetting.setMediaPlaybackRequiresUserGesture(false);
        }

        // Hardware layers are used from KitKat on; older versions draw the WebView in software.
        if (apiVersion >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
            // Blocks http resources on https pages, and the cookie manager accepts third-party
            // cookies for this WebView.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // Mixed Contents
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }


        appendUserAgent();

        webView.setInitialScale(1);
        webView.setWebViewClient(new CustomWebViewClient());        //웹뷰클라이언트 등록
        // This view is passed to the chrome client and registered as its panel listener, the
        // WebPanelListener that onProgress and showDialog implement.
        chromeClient = new DialogWebChromeClient(this);
        chromeClient.setPanelListener(this);
        webView.setWebChromeClient(chromeClient);  //웹크롬 클라이언트 등록

        // The user agent and both clients are set before this call, so the first request already
        // uses them.
        webView.loadUrl(getStartUrl());
        webView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus calls host.onFocusGained and losing it calls host.onFocusLost, so
                // the host can tell when input belongs to the page.
                if (hasFocus) {
                    host.onFocusGained();
                } else {
                    host.onFocusLost();
                }
            }
        });

        //뒤로 가기 키를 눌렀을 때 포커스를 해제하여 앱으로 입력을 넘긴다
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only the key-down half of a back press notifies the host, so one press gives one
                // onFocusLost. Returning false leaves the key to the WebView's default handling.
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    host.onFocusLost();
                }
                return false;
            }
        });

        ImageView webBack = findViewById(R.id.imageView_webBack);
        ImageView webForward = findViewById(R.id.imageView_webForward);

        webBack.setOnClickListener(goBackListener);
        webForward.setOnClickListener(goForwardListener);


        // Inflated without a root and added to the parent group with MATCH_PARENT params, so the
        // dialog is sized to the parent rather than to this layout.
        dialogView = inflater.inflate(R.layout.floating_dialog_2btn, null);
        ViewGroup.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogView.setLayoutParams(layoutParams);
        parent.addView(dialogView);
        titleView = dialogView.findViewById(R.id.textView_title);
        messageView = dialogView.findViewById(R.id.textView_msg);
        confirmButton = dialogView.findViewById(R.id.textView_confirm);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chrome client gets the result before the dialog is hidden. Both buttons only
                // hide the dialog, so the same view is reused by the next showDialog.
                chromeClient.onConfirm();
                dialogView.setVisibility(View.GONE);
            }
        });
        cancelButton = dialogView.findViewById(R.id.textView_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                chromeClient.onCancel();
                dialogView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 웹에 들어갔을 때 첫번째로 로딩하는 Url을 사이트 ID 값을 가지고 분류한다.
     *
     * @return StartUrl
     */
    private String getStartUrl() {
        // An id outside 0 to 3 leaves this empty string, which init then passes to loadUrl.
        String startUrl = "";
        switch (getSiteID()) {
            case 0:
                // A stored URL wins; the literal is used only when nothing has been saved under
                // the key.
                startUrl = prefs.getString("URL_HOME", "https://m.gameportal.example/lineagem/");
                break;
            case 1:
                startUrl = prefs.getString("URL_DB", "https://m.gameportal.example/lineagem/item/");
                break;
            case 2:
                startUrl = prefs.getString("URL_MAP", "https://lineagem.gameportal.example/dataninfo/maps/");
                break;
            case 3:
                startUrl = prefs.getString("URL_DROP", "https://m.gameportal.example/webzine/wznews.php?idx=181683&site=lineagem");
                break;
        }
        return startUrl;
    }

    /**
     * 현재의 사이트 ID 값을 반환한다.
     *
     * @return SiteId
     */
    private int getSiteID() {
        return siteId;
    }

    /**
     * 현재 페이지의 주소를 사이트별로 저장한다. (홈, DB 사이트, 지도 사이트, 드랍 사이트)
     */
    private void saveCurrentUrl() {
        // Writes only after a load has started. For example, progress 40 sets the flag, then
        // progress 100 saves the page once and clears it, so further reports of 100 write nothing.
        if (urlChanged) {
            SharedPreferences.Editor edit = prefs.edit();
            // An id outside 0 to 3 puts nothing, but the empty commit still runs and the flag is
            // still cleared.
            switch (getSiteID()) {
                case 0:
                    edit.putString("URL_HOME", webView.getUrl());
                    break;
                case 1:
                    edit.putString("URL_DB", webView.getUrl());
                    break;
                case 2:
                    edit.putString("URL_MAP", webView.getUrl());
                    break;
                case 3:
                    edit.putString("URL_DROP", webView.getUrl());
                    break;
            }
            // commit writes synchronously on the calling thread, so the saved URL is on disk
            // before this returns.
            edit.commit();
            urlChanged = false;
        }
    }

    /**
     * User-Agent 에 app 정보 추가하는 메서드
     * package-name, version name 정보가 추가 됨.
     */
    private void appendUserAgent() {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        // Read before the try, so the appended text builds on the WebView's default agent.
        String oldUserAgent = webView.getSettings().getUserAgentString();
        // On NameNotFoundException the catch does nothing, and the default user agent stays
        // unchanged.
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // The result is "<old agent> <package name> <versionName>". A null versionName becomes
            // the text "null" through String.format.
            String newUserAgent = String.format("%s %s %s", oldUserAgent, context.getPackageName(), packageInfo.versionName);
            webView.getSettings().setUserAgentString(newUserAgent);
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    @Override
    public void onProgress(int progress) {
        // Anything above 90 counts as finished. For example, 95 hides the bar and saves the URL,
        // while 60 shows the bar and marks the URL as changed; the bar's value is set in both
        // cases.
        if (progress > 90) {
            progressBar.setVisibility(View.GONE);
            saveCurrentUrl();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            urlChanged = true;
        }
        progressBar.setProgress(progress);
    }

    @Override
    public void showDialog(boolean is2BTN, String title, String message) {
        // One layout serves both kinds of dialog: with is2BTN false, only the confirm button stays
        // visible.
        dialogView.setVisibility(View.VISIBLE);
        titleView.setText(title);
        messageView.setText(message);
        if (is2BTN) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    /* Weview의 뒤로가기 */
    private OnClickListener goBackListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.goBack();
        }
    };

    /* Weview의 앞으로가기 */
    private OnClickListener goForwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.goForward();
        }
    };

    /**
     * Implemented by the context passed to the constructor, which is told when the WebView gains
     * or loses focus or the back key is pressed.
     */
    public interface FocusCallback {
        void onFocusLost();
        void onFocusGained();
    }
}
