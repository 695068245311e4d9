/*
 * Logs each download request, failed asset and scheduled batch, and decides whether a download
 * error is shown. Every answer comes from the arguments or from the app delegate's foreground
 * state, and no state is kept here.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;

/**
 * The app's hooks into document downloads; DocumentManager finds these methods by name.
 */
public class PPDownloadDelegate {

    public PPDownloadDelegate() {
    }

    public void willSendRequest(URLRequest request) {
        PPLog.Log("PPDownloadDelegate: requesting %s", request.URL());
    }

    // true would ask for the asset to be fetched again; a failed asset fails the download here
    public boolean connectionDidFailWithError(AssetURLConnection connection, Exception error) {
        PPLog.Log("PPDownloadDelegate: %s failed: %s", connection.url(), error);
        return false;
    }

    // errors are only shown while the app is in front
    public boolean shouldDisplayError(Exception error, String title, String message) {
        Object delegate = Application.delegate();
        // A delegate of another type, or null, shows the error regardless, since instanceof is
        // false for null.
        return !(delegate instanceof AppDelegate) || ((AppDelegate) delegate).appIsInForeground();
    }

    public void willScheduleDownloadFromQueue(ArrayList queue) {
        PPLog.Log("PPDownloadDelegate: scheduling %d downloads", queue.size());
    }
}
