/*
 * Shows a local HTML page, picked from the fragment's item id, in a WebView. The id is split on
 * underscores into a file prefix and an optional page number, and the file "<prefix>_<page>.html"
 * is taken from the dynamic bundle if present, otherwise from the app's assets. The HTML is read,
 * styled through the theme and loaded with its own file URL as base. Link taps go to the browser
 * helper, and onDestroyView tears the WebView down.
 */
package com.altero.pugpig.products.settings.fragments;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsWebContentFragment extends BaseFragment {	
	private WebView webView;

	@Override
	protected ViewGroup init(LayoutInflater inflater, ViewGroup root) {
		
		// Example: "terms_x_2" gives prefix "terms" and page 2, so "terms_2.html"; an id with
		// fewer than three parts uses page 0, and a non-numeric third part makes Integer.valueOf
		// throw NumberFormatException.
		String[] parts = mItemId.split("_");
		
		int page = parts.length > 2 ? Integer.valueOf(parts[2]) : 0;
		String prefix = parts.length > 0 ? parts[0] : "";
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_webcontent, root, false);

		String filename = StringUtils.machineFormat("%s_%d.html", prefix, page);
		
		String localPath = PPDynamicBundleManager.pathForResource("assets/" + filename);
		
		// A copy found by the dynamic bundle manager wins over the one packaged under
		// android_asset.
		if (localPath != null) {
			loadWebView(rootView, "file://" + localPath);
		} else {
			loadWebView(rootView, "file:///android_asset/" + filename);
		}
		
		return rootView;
	}

	private void loadWebView(View rootView, String filepath) {
		
		webView = rootView.findViewById(R.id.webView);
		webView.setBackgroundColor(Color.TRANSPARENT);

		webView.setWebViewClient(new WebViewClient() {
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// On API 24 and above the WebView calls this overload; true means the browser
				// helper took the link, false lets the WebView load it itself.
				return handleUrl(request.getUrl().toString());
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Acts only below API 24, so the link is never handed to handleUrl on devices that
				// use the request overload.
				return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && handleUrl(url);
			}

			// A malformed URL is logged and returns false, leaving the load to the WebView.
			private boolean handleUrl(String urlString) {
				try {
					URL url = new URL(urlString);
					return PPBrowserHelper.openURL(url);
				} catch (MalformedURLException e) {
					PPLog.Log("ERROR! Invalid URL - %s", urlString);
				}

				return false;
			}
		});
		
		// Render the WebView in software instead of hardware accelerated.
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		try {
			PPTheme.currentTheme();
			
			URL url = new URL(filepath);
			// The file's own URL is the base, so relative links and resources in the page resolve
			// against the file's location.
			String baseURL = url.toString();

			StringBuilder htmlString = StringUtils.mutableStringWithContentsOfURL(url);
			if (htmlString != null) {
				htmlString = PPTheme.styleHtmlString(htmlString, "Settings");
			} else {
				// When the file cannot be read, an inline message naming the path is shown instead
				// of a blank page.
				htmlString = new StringBuilder(StringUtils.machineFormat("<div style='background: #FFFFFF; color: #000000;'>Could not find file %s</div>", filepath));
			}

			webView.loadDataWithBaseURL(baseURL, htmlString.toString(), null, null, null);

		} catch (MalformedURLException e) {
			// Only the URL constructor throws this, in which case nothing is loaded and the
			// WebView stays empty.
			PPLog.Log("ERROR: Settings url malformed: %s", filepath);
		}

	}

	public void onDestroyView() {
		super.onDestroyView();
		
		cleanUpWebView();
	}
	
	/**
	 * Blanks the page, clears every child of the WebView's parent to detach it before destroy(),
	 * and nulls the field so a second call does nothing.
	 */
	private void cleanUpWebView() {
		if (webView != null) {
			webView.loadUrl("about:blank");
			((ViewGroup)webView.getParent()).removeAllViews();
			webView.destroy();
			webView = null;
		}
	}
	
}
