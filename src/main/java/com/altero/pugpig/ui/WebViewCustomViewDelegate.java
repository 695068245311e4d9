/*
 * Declares callbacks for showing a web view's custom view with its callback, and for hiding it
 * again.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Told when a web view enters and leaves a full-screen custom view (e.g. HTML5 video).
 */
public interface WebViewCustomViewDelegate {
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
    void onHideCustomView();
}
