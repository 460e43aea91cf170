/*
 * Builds a floating web panel for one site: a menu of link buttons over a WebView, back and
 * forward buttons, a progress bar, and a two-button dialog added to the host container. siteId
 * picks the menu layout and the stored start URL. DialogWebChromeClient reports load progress and
 * dialog requests back through onProgress and showDialog. onProgress swaps the menu for the page
 * after a menu link and saves the loaded URL under the site's key, which getStartUrl reads the
 * next time a panel is built. Focus changes and back presses go to the hosting context's
 * FocusCallback.
 */
package kr.co.ixdario.lineagem.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.ixdario.lineagem.R;
import kr.co.ixdario.lineagem.webview.CustomWebViewClient;
import kr.co.ixdario.lineagem.webview.DialogWebChromeClient;
import kr.co.ixdario.lineagem.webview.DialogWebChromeClient.WebPanelListener;

/**
 * Implements WebPanelListener so the chrome client created in setupViews can drive the progress
 * bar and the embedded dialog here.
 */
public class WebPanelView extends RelativeLayout implements WebPanelListener {
	private Context context;
	private SharedPreferences prefs;
	private LayoutInflater inflater;
	private ViewGroup container;
	private ProgressBar progressBar;
	private RelativeLayout portMenu;

	private WebView webView;
	private DialogWebChromeClient chromeClient;
	/**
	 * Holds the hosting context, cast in the constructor. It is told when the WebView gains or
	 * loses focus and when back is pressed in it.
	 */
	private FloatingWebView.FocusCallback callback;
	
	// 로딩 시작 시 true, progress가 90 초과되면 현재 URL 저장 후 false
	private boolean pendingSave = false;
	
	/**
	 * siteId chooses the menu layout (1 gives the database menu, any other value the drop menu).
	 * For values 0 to 3 it also chooses the preference key that holds the start URL.
	 */
	private int siteId = 1;
	/**
	 * Stays true while the menu shows. A menu link sets it false so onProgress swaps the
	 * menu for the WebView once the page loads.
	 */
	private boolean navigatedByLink = true;
	
	/**
	 * setupViews looks up only the set of buttons that matches siteId, so the other set stays
	 * null.
	 */
	private PressableRelativeLayout itemButton, craftButton, transButton, questButton, monsterButton, skillButton, dollButton, recPointButton;
	private PressableRelativeLayout greatDropButton, skillDropButton, weaponDropButton, deijelDropButton, boxDropButton, acceDropButton;
	
	private View dialogView;
	private TextView dialogTitleView;
	private TextView dialogMessageView;
	private TextView confirmView;
	private TextView cancelView;
	
	private OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Indexes count from 0. After the start URL (0), a menu link (1) and one more page
			// (2), back at index 2 returns to index 1. Back at index 1 clears history and shows
			// the menu again instead of returning to the start page.
			if (webView.copyBackForwardList().getCurrentIndex() > 1) webView.goBack();
			else {
				webView.clearHistory();
				webView.setVisibility(View.GONE);
				portMenu.setVisibility(View.VISIBLE);
				navigatedByLink = true;
			}
		}
	};
	
	private OnClickListener forwardClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			webView.goForward();
		}
	};
	
    private OnClickListener linkClickListener = new OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			// Cleared before the load starts so that onProgress, on reaching more than 90, hides
  			// the menu and shows the page.
  			navigatedByLink = false;
  			switch (v.getId()) {
  				case R.id.layout_itemDB:
  					webView.loadUrl("https://m.portal.example/lineagem/item/");
  					break;
  				case R.id.layout_craftDB:
  					webView.loadUrl("https://m.portal.example/lineagem/craft/");
  					break;
  				case R.id.layout_monsterDB:
  					webView.loadUrl("https://m.portal.example/lineagem/monster/");
  					break;
  				case R.id.layout_skillDB:
  					webView.loadUrl("https://m.portal.example/lineagem/skill/");
  					break;
  				case R.id.layout_dollDB:
  					webView.loadUrl("https://lineagem.portal.example/dataninfo/magicdoll/");
  					break;
  				case R.id.layout_recPointDB:
  					webView.loadUrl("https://lineagem.portal.example/dataninfo/guide/");
  					break;
  					
  				case R.id.layout_transDB:
  					webView.loadUrl("https://lineagem.portal.example/dataninfo/polymorph/");
  					break;
  				case R.id.layout_questDB:
  					webView.loadUrl("https://lineagem.portal.example/dataninfo/quest/");
  					break;
  				// 여기부터 드랍정보	
  				case R.id.layout_greatDrop:
  		        	webView.loadUrl("https://m.portal.example/webzine/wznews.php?idx=181683&site=lineagem");
  					break;
  				case R.id.layout_skillDrop:
  		        	webView.loadUrl("https://m.portal.example/webzine/wznews.php?idx=180556&site=lineagem");
  					break;
  				case R.id.layout_weaponDrop:
  		        	webView.loadUrl("https://m.portal.example/webzine/wznews.php?idx=180439&site=lineagem");
  					break;
  				case R.id.layout_deijelDrop:
  		        	webView.loadUrl("https://m.portal.example/webzine/wznews.php?idx=180778&site=lineagem");
  					break;
  				case R.id.layout_boxDrop:
  		        	webView.loadUrl("https://m.portal.example/webzine/wznews.php?idx=180671&site=lineagem");
  					break;
  				case R.id.layout_acceDrop:
  		        	webView.loadUrl("https://m.portal.example/webzine/wznews.php?idx=180517&site=lineagem");
  					break;
  			}	
  		}
  	};

    private int getSiteID() {
    	return siteId;
	}
    
    /**
     * container receives the embedded dialog, so it must be the view group that hosts this panel.
     * container and prefs are set before setupViews, which uses both.
     */
    public WebPanelView(Context context, final WindowManager manager,
    				     ViewGroup container, int siteIndex) {
        super(context);
        this.context = context;
        siteId = siteIndex;
        prefs = context.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
        inflater = LayoutInflater.from(context);
        this.container = container;
        // The context must implement FloatingWebView.FocusCallback, or this cast throws
        // ClassCastException.
        callback = (FloatingWebView.FocusCallback) context;
        setupViews();
    }
    
	@SuppressLint("SetJavaScriptEnabled")
	private void setupViews() {
		// Both layouts must provide the progress bar, the menu, the WebView and the back and
		// forward ids that are looked up after this branch.
		if (siteId == 1) {
			RelativeLayout.inflate(context, R.layout.dbwebview_for_floating, this);
			itemButton = findViewById(R.id.layout_itemDB);
			itemButton.setOnClickListener(linkClickListener);
			craftButton = findViewById(R.id.layout_craftDB);
			craftButton.setOnClickListener(linkClickListener);
			transButton = findViewById(R.id.layout_transDB);
			transButton.setOnClickListener(linkClickListener);
			questButton = findViewById(R.id.layout_questDB);
			questButton.setOnClickListener(linkClickListener);
			monsterButton = findViewById(R.id.layout_monsterDB);
			monsterButton.setOnClickListener(linkClickListener);
			skillButton = findViewById(R.id.layout_skillDB);
			skillButton.setOnClickListener(linkClickListener);
			
			dollButton = findViewById(R.id.layout_dollDB);
			dollButton.setOnClickListener(linkClickListener);
			recPointButton = findViewById(R.id.layout_recPointDB);
			recPointButton.setOnClickListener(linkClickListener);
		}
		else {
			RelativeLayout.inflate(context, R.layout.drop_webview_for_floating, this);
			
			greatDropButton = findViewById(R.id.layout_greatDrop);
			greatDropButton.setOnClickListener(linkClickListener);
			skillDropButton = findViewById(R.id.layout_skillDrop);
			skillDropButton.setOnClickListener(linkClickListener);
			weaponDropButton = findViewById(R.id.layout_weaponDrop);
			weaponDropButton.setOnClickListener(linkClickListener);
			deijelDropButton = findViewById(R.id.layout_deijelDrop);
			deijelDropButton.setOnClickListener(linkClickListener);
			boxDropButton = findViewById(R.id.layout_boxDrop);
			boxDropButton.setOnClickListener(linkClickListener);
			acceDropButton = findViewById(R.id.layout_acceDrop);
			acceDropButton.setOnClickListener(linkClickListener);
		}        
        
        progressBar = findViewById(R.id.progressbar_webview);
        portMenu = findViewById(R.id.layout_portMenu);
        webView = findViewById(R.id.webView);
        
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pages are never served from cache, so each load goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    	webSettings.setSupportMultipleWindows(false);
    	webSettings.setDomStorageEnabled(true);
    	webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Mixed-content mode and the third-party cookie setting exist only from API 21, hence the
        // version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		// Runs after the settings above so that it appends to the WebView's default agent string.
		updateUserAgent();
		
		webView.setInitialScale(1);
		
		webView.setWebViewClient(new CustomWebViewClient());
        
        // The client gets this panel both in its constructor and as its panel listener. Its
        // progress and dialog requests come back through onProgress and showDialog.
        chromeClient = new DialogWebChromeClient(this);
        chromeClient.setPanelListener(this);
        webView.setWebChromeClient(chromeClient);
        
        // Loads the URL last saved for this site, so a new panel reopens on the last page that
        // finished loading.
        webView.loadUrl(getStartUrl());
        
        webView.setOnFocusChangeListener(new OnFocusChangeListener() { 
            @Override 
            public void onFocusChange(View v, boolean hasFocus) { 
                // Passes focus changes to the host, for example so it can adjust how the floating
                // window takes key input.
                if (hasFocus) {
                	callback.onFocusGained();
                } 
                else {
                	callback.onFocusLost();
                } 
            }
        }); 
        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // A back key press reports focus loss but returns false, so the event is not
                // consumed and continues to the WebView's normal handling.
                if(i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                	callback.onFocusLost();
                    return false;
                }
                return false;
            }
        });
        
        findViewById(R.id.imageView_webBack).setOnClickListener(backClickListener);
        findViewById(R.id.imageView_webForward).setOnClickListener(forwardClickListener);
        
        // 임베드 다이얼로그 초기화
		dialogView = inflater.inflate(R.layout.floating_dialog_2btn, null);
		// The dialog fills the passed container rather than this panel, so it covers the whole
		// floating window. It is added once here, and later only its visibility changes.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		dialogView.setLayoutParams(lp);
		container.addView(dialogView);
		
		dialogTitleView = dialogView.findViewById(R.id.textView_title);
		dialogMessageView = dialogView.findViewById(R.id.textView_msg);
		confirmView = dialogView.findViewById(R.id.textView_confirm);
		confirmView.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	// The chrome client is told the result before the dialog hides. Either button
            	// hides the dialog.
            	chromeClient.onConfirm();
				dialogView.setVisibility(View.GONE);
            }
		});
		cancelView = dialogView.findViewById(R.id.textView_cancel);
		cancelView.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	chromeClient.onCancel();
				dialogView.setVisibility(View.GONE);
            }
		});
    }
	
	private String getStartUrl() {
		// Each stored URL falls back to a fixed page for its site until saveCurrentUrl has written
		// one. Site 1 falls back to the same item page that the item menu link opens.
		String startUrl = "";
		
		switch (getSiteID()) {
			case 0:
				startUrl = prefs.getString("URL_HOME", "https://m.portal.example/lineagem/");
				break;
			case 1:
				startUrl = prefs.getString("URL_DB", "https://m.portal.example/lineagem/item/");
				break;
			case 2:
				startUrl = prefs.getString("URL_MAP", "https://lineagem.portal.example/dataninfo/maps/");
				break;
			case 3:
				startUrl = prefs.getString("URL_DROP", "https://m.portal.example/webzine/wznews.php?idx=181683&site=lineagem");
				break;
			default:
		}
		return startUrl;
	}
	
	private void saveCurrentUrl() {
    	// Allows one save per load. onProgress can report several values above 90, and only the
    	// first one after a load starts writes the URL.
    	if (!pendingSave) return;
    	SharedPreferences.Editor editor = prefs.edit();
		
		switch (getSiteID()) {
			case 0:
				editor.putString("URL_HOME", webView.getUrl());
				break;
			case 1:
				editor.putString("URL_DB", webView.getUrl());
				break;
			case 2:
				editor.putString("URL_MAP", webView.getUrl());
				break;
			case 3:
				editor.putString("URL_DROP", webView.getUrl());
				break;
			default:
		}
  		// commit writes synchronously. These URL keys share the "ALARM" preferences file with the
  		// alarm flags written by AlarmItemView.
  		editor.commit();
		pendingSave = false;
    }
	
	private void updateUserAgent() {
		final PackageManager pm = context.getPackageManager();
		String originals = webView.getSettings().getUserAgentString();
        try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
	        // The resulting agent is the default string, the package name and versionName,
	        // separated by single spaces. If the package lookup fails, the default agent stays.
	        String userAgent = String.format("%s %s %s",
	                originals,
	                context.getPackageName(),
	                info.versionName);//버전 받아오기
	        webView.getSettings().setUserAgentString(userAgent);
		} catch (NameNotFoundException e) {
		}
	}

	@Override
	public void onProgress(int newProgress) {
	    // Progress above 90 counts as loaded. At 95 the bar hides and the URL is saved. At 40 the
	    // bar shows and a save is set up for the end of the load.
	    if (newProgress > 90) { // 로딩이 끝으로 진행되는 경우
    		progressBar.setVisibility(View.GONE);
    		// 포탈에서 넘어오는거 처리
    		if (portMenu.isShown() && !navigatedByLink)  {
			portMenu.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}
			saveCurrentUrl();
	    }
	    else { // 로딩을 시작한 경우
	    	progressBar.setVisibility(View.VISIBLE);
			pendingSave = true;
	    }
    	// Progress is set in both branches, after the bar's visibility has been chosen.
    	progressBar.setProgress(newProgress);
	}
	
	@Override
	public void showDialog(boolean doublebutton, String title, String msg) {
		// Shows the dialog over the host container. A single-button dialog hides cancel, so only
		// confirm can close it and report back to the chrome client.
		dialogView.setVisibility(View.VISIBLE);
		dialogTitleView.setText(title);
		dialogMessageView.setText(msg);
		if (doublebutton) cancelView.setVisibility(View.VISIBLE);
		else cancelView.setVisibility(View.GONE);
	}
	
}
