/*
 * Declares callbacks a WebView sends its owner: whether a request may load for a navigation type,
 * finished loads and failures.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.URLRequest;

/**
 * Load events of a ui.WebView: navigations it hands over, finished loads and failures.
 */
public interface WebViewDelegate {
    boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType);
    void webViewDidFinishLoad(WebView webView);
    void webViewDidFailLoadWithError(WebView webView, Exception error);
}
