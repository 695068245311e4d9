/*
 * Reacts to a broadcast by reading the intent's data URI and routing it through the app delegate.
 */
package com.altero.pugpig.products;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

/**
 * Receives the tap on one of the app's notifications and hands its deep link to the delegate,
 * falling back to the splash screen.
 */
public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        PPLog.Log("AppReceiver: onReceive: %s", uri);

        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        // With no delegate there is nothing to route to, so the broadcast is dropped.
        if (appDelegate == null)
            return;

        // A URI that the delegate declines by returning false also falls back to the splash
        // screen.
        if (uri == null || !appDelegate.handleDeepLink(uri))
            appDelegate.showSplashScreen();
    }
}
