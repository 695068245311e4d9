/*
 * A callback handed the WebView whose snapshots were requested, once that request is done.
 */
package com.altero.pugpig.panemanagement;

import com.altero.pugpig.ui.WebView;

public interface SnapshotCompletionCallback {

    // Called once per takeSnapshotsForWebView, whether or not a snapshot was taken.
    void run(WebView webView);
}
