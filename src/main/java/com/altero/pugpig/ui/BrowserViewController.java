/*
 * An activity controller that shows a WebView with back, forward and open-in-browser menu items.
 * The page to show can be given before the view exists: loadURL and loadHTMLString store it, and
 * viewDidLoad loads it once the web view is made. The inner client keeps activeUrl set to the
 * finished page, puts the page title in the action bar and swaps failed loads for error HTML.
 * After each navigation, a short delayed call to enableNavButtons refreshes the menu items' state
 * from the WebView history. The list of schemes the Browse item accepts is static and shared by
 * all instances.
 */
package com.altero.pugpig.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class BrowserViewController extends StandardViewController {

	// Properties and fields
	
	protected android.webkit.WebView webView;
	/**
	 * URL last asked for or last finished loading; it drives the Browse item and
	 * openInBrowserAction.
	 */
	protected URL      activeUrl;	
	protected int      backgroundColor = Color.WHITE;
	/**
	 * Kept so HTML given before the view loads is shown in viewDidLoad, where it takes priority
	 * over activeUrl.
	 */
	protected String   pendingHTMLContent;
	/**
	 * Format string with a %s where the error description goes; null means the built-in template.
	 */
	protected String   errorMessageTemplate;
	protected boolean  canOpenExternalBrowser = true;
	protected boolean  linksOpenInExternalBrowser;
	
	/**
	 * Shared by every controller and created lazily by supportedSchemes().
	 */
	private   static   ArrayList<String> StaticSupportedSchemes;
	
	// Controller life-cycle
	@Override
	public void init() {
		super.init();
	}

	/**
	 * The action bar feature is requested before super.onCreate, since Android only accepts window
	 * features before the content view is set.
	 */
	@Override
	public void onCreate(Bundle parm) {

		// Enable the action bar for this activity
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		    
		// Call the base class to complete view creation
	    super.onCreate(parm);
	}

	@Override
	public void onPause() {
		super.onPause();
		// webView is null before viewDidLoad and after viewDidUnload, so each lifecycle forward
		// checks it.
		if (webView != null) webView.onPause();
	}

    @Override
    public void onResume() {
        super.onResume();
		if (webView != null) webView.onResume();
    }	
    
	protected MenuItem      backItem;
	protected MenuItem      forwardItem;
    protected MenuItem      browserItem;
    
	
	@Override
	public boolean onCreateOptionsMenu(Menu parm) {
		parm.clear();
		// Item ids 0, 1 and 2 are the ones onOptionsItemSelected switches on.
		backItem = parm.add(Menu.NONE, 0, Menu.NONE, "<");
		backItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	backItem.setIcon(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_previous));

		forwardItem = parm.add(Menu.NONE, 1, Menu.NONE, ">");
		forwardItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	forwardItem.setIcon(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_next));

		browserItem = parm.add(Menu.NONE, 2, Menu.NONE, "Browse");
		browserItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	browserItem.setIcon(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_menu_view));
    	
		return true;
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu parm) {
		// Refreshes the items' enabled state each time the menu is about to show.
		enableNavButtons();
		return super.onPrepareOptionsMenu(parm);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
	    switch (item.getItemId()) {
	    case 0:
	    	goBack();
	        break;
	    case 1:
	    	goForward();
	        break;
	    case 2:
	    	openInBrowserAction();
	        break;
	    // The action bar up button closes this controller.
	    case android.R.id.home:
			dismissViewController();
	        break;
	    default:
	        break;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	/** 
	 * If you want to make the padding a different color, you need to set both the padding color and the background color.
     */
	public void setPadding(int left, int top, int right, int bottom) {
		((LinearLayout)webView.getParent()).setPadding(left, top, right, bottom);
	}

	public void setBackgroundColor(int value) {
		backgroundColor = value;
		// The colour goes to the root view, the web view and its drawing cache background, so
		// padding and page edges match.
		view().setBackgroundColor(backgroundColor);

		webView.setBackgroundColor(backgroundColor);
		webView.setDrawingCacheBackgroundColor(backgroundColor);
	}
	
	public int backgroundColor() {
		return backgroundColor;
	}
	
	public void setErrorMessageTemplate(String value) {		
		errorMessageTemplate = value;
	}
	
	public String errorMessageTemplate() {
		return errorMessageTemplate;
	}
	
	public void setCanOpenExternalBrowser(boolean value) {
		canOpenExternalBrowser = value;
	}
	
	public boolean canOpenExternalBrowser() {
		return canOpenExternalBrowser;
	}
	
	public void setLinksOpenInExternalBrowser(boolean value) {
		linksOpenInExternalBrowser = value;
	}
	
	public boolean linksOpenInExternalBrowser() {
		return linksOpenInExternalBrowser;
	}	
	
	public static ArrayList<String> supportedSchemes() {
		if (StaticSupportedSchemes == null) {
			// Default list: http, https and file.
			StaticSupportedSchemes = new ArrayList<String>(Arrays.asList("http", "https", "file"));
		}
		return StaticSupportedSchemes;
	}
	
	public static void setSupportedSchemes(ArrayList<String> value) {
		// Replaces the list for all controllers; setting null makes supportedSchemes() rebuild the
		// default on its next call.
		if (StaticSupportedSchemes != value) {
			StaticSupportedSchemes = value;
		}
	}	
	
	public static boolean isSupportedScheme(String scheme) {
		for (String item : supportedSchemes()) {
			// Compared case-insensitively; a null scheme matches nothing and gives false.
			if (item.equalsIgnoreCase(scheme)) return true;
		}
		return false;
	}
	
	public void loadHTMLString(String htmlString) {
		// Stored even when the web view exists, so a later reload of the view shows this HTML
		// rather than activeUrl.
		pendingHTMLContent = htmlString;
		if (webView != null) {
			webView.loadDataWithBaseURL("", htmlString, null, null, null);
		}
	}
	
	public void loadURL(URL value) {
		// Without a web view, this URL is loaded in viewDidLoad only if no pending HTML is set.
		activeUrl = value;
		if (webView != null) {
			webView.loadUrl(activeUrl.toString());
		}
	}
	
	// Actions
	void openInBrowserAction() {
		if (!canOpenExternalBrowser) return;
		Application.openURL(activeUrl);
	}

	// Private implementation methods
	
	void enableNavButtons() {
		// Returns quietly until both the menu and the web view exist.
		if (webView == null || backItem == null || forwardItem == null || browserItem == null) return;
		
		boolean backEnabled = webView.canGoBack();
		backItem.setEnabled(backEnabled);
		// Disabled items keep their icon but dim it to alpha 64 out of 255.
		backItem.getIcon().setAlpha(backEnabled ? 255 : 64);

		boolean forwardEnabled = webView.canGoForward();
		forwardItem.setEnabled(forwardEnabled);
		forwardItem.getIcon().setAlpha(forwardEnabled ? 255 : 64);
		
		// Browse needs external browsing allowed, a current URL and a listed scheme; with the
		// default list a file URL enables it and a mailto URL does not.
		boolean browserEnabled =  canOpenExternalBrowser && activeUrl != null && isSupportedScheme(activeUrl.getProtocol());
		browserItem.setEnabled(browserEnabled);
		browserItem.getIcon().setAlpha(browserEnabled ? 255 : 64);
	}
	
	// Other overrides
	@Override
	public void didReceiveMemoryWarning() {
		super.didReceiveMemoryWarning();
	}
	
	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
						
		// Prepare the action bar for display
		ActionBar actionBar = getActionBar();		
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Wrap the web view inside a linear layout which we can adjust for the content inset
		LinearLayout overlay = new LinearLayout(getContext());
		overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view().addView(overlay);		
		
		// Create web view
		webView = new android.webkit.WebView(getContext());
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		configureWebView();

		// Add web view to the wrapper layout
		overlay.addView(webView);

		// Color.TRANSPARENT is 0, so a transparent colour is not applied here; the white default
		// is.
		if (backgroundColor != 0) {
			setBackgroundColor(backgroundColor);
		}
		
		// Pending HTML wins over activeUrl when both are set.
		if (pendingHTMLContent != null) {
			webView.loadDataWithBaseURL("", pendingHTMLContent, null, null, null);
		}
		else if (activeUrl != null) {
			webView.loadUrl(activeUrl.toString());
		}
	}
	
	@Override
	public void viewDidUnload() {
		super.viewDidUnload();
		if (webView != null) {
			// After this, the client callbacks see webView as null and return early.
			webView.setWebViewClient(null);
			webView = null;
		}
	}

	private void goBack() {
		if (webView != null) {
			webView.goBack();
			scheduleNavButtonUpdate();
		}
	}
	
	private void goForward() {
		if (webView != null) {
			webView.goForward();
			scheduleNavButtonUpdate();
		}
	}

	private void scheduleNavButtonUpdate() {
		// enableNavButtons is called by its name string after 0.1 seconds, giving the WebView
		// history time to update; renaming that method breaks this.
		Dispatch.performSelectorAfterDelay(this, "enableNavButtons", null, 0.1f);
	}
	
	/**
	 * Configures the WebView attached to this controller.
	 *
	 * Subclasses may override this method to change the configuration.
	 */
	protected void configureWebView() {

		// Remote debugging of the web contents is turned on only for debuggable builds on API 19
		// and later, where the call exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API 19
			Context c = getContext();
			if (c != null) {
				c = c.getApplicationContext();
				if (c != null) {
					if ((c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
						android.webkit.WebView.setWebContentsDebuggingEnabled(true);
					}
				}
			}
		}

		// Prompt the web-view to use Javascript
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Setup web view client to handle errors and etc.
		webView.setWebViewClient(new WebViewClient());
		
		// Allow zoom for documents as WebKit plugin
		// Set to use a wide-viewport (like a desktop browser) so that the web page sets the initial-scale rather than the browser.
		webView.getSettings().setLoadWithOverviewMode(true);
		// Wide viewport together with overview mode lays the page out at desktop width and then
		// zooms out to fit, unless the page sets its own scale.
		webView.getSettings().setUseWideViewPort(true);
		
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays on while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// Implement WebView console logging
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Helper.Log("Internal browser web console %s - %s (line %d) - %s", cm.messageLevel().name(), cm.sourceId(), cm.lineNumber(), cm.message());
				// Returning false lets the default console handling run as well.
				return false;
			}
		});

	}	
	
	/**
	 * Named like the platform class it extends; as an inner class it reads and writes the
	 * controller's fields.
	 */
	private class WebViewClient extends android.webkit.WebViewClient {
	
		// Constructor
		public WebViewClient() {
		}
		
		@Override
	    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String urlString) {
			// When set, every link the page opens goes to the external handler and the WebView
			// does not load it; false lets the WebView load it.
			if (linksOpenInExternalBrowser) {
    			Application.openURL(URLUtils.URLWithString(urlString));
    			return true;   				
			}			
			return false;
	    }

		@Override
	    public void onPageFinished(android.webkit.WebView view, String url) {
			// Callbacks can arrive after viewDidUnload has cleared webView.
			if (webView == null) return;
			// let's set the title
			if (getActionBar() != null) {
				// Title is blanked first, so below API 19, or when the script gives nothing, the
				// bar stays empty instead of showing the old page's title.
				getActionBar().setTitle(""); // backup plan if evaluateJavascript doesn't get a title

			}
			if (getActionBar() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API 19
				webView.evaluateJavascript("document.title", new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String value) {
								if (value == null)
									value = "";
								if (value.contentEquals("null"))
									value = "";
								// evaluateJavascript returns a JSON value, so a string title comes
								// wrapped in quotes: "\"Home\"" becomes Home, and a missing title
								// comes back as "null" and becomes empty.
								if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
									value = value.substring(1, value.length() - 1);
								}
								getActionBar().setTitle(value);
							}
						}
				);
			}

	    	// Set current URL
	    	activeUrl = URLUtils.URLWithString(webView.getOriginalUrl());
	    	
	    	// And schedule an update of the navigation buttons on the next tick (allowing time for the history to update)
	    	scheduleNavButtonUpdate();
	    }
		
		@Override
		public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
			if (webView == null) return;

	    	scheduleNavButtonUpdate();
	    	
	    	// The default template shows the description in a 26pt paragraph; a custom template
	    	// needs a %s, or the description is left out.
	    	String errorTemplate = errorMessageTemplate != null ? errorMessageTemplate : "<html><style>body { font-size:26pt; }</style><body><p>%s</p></body></html>";
	        String   errorHtml = String.format(errorTemplate, description);  
			webView.loadDataWithBaseURL("", errorHtml, null, null, null);
		}
	}
}
