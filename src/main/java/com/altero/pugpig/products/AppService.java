/*
 * Background job that opens the app at the URI carried by an intent. enqueueWork queues the intent
 * under job id 101. onHandleWork records a push-received analytics event when the URI's
 * triggered_by_push query flag is true, then lets the application delegate route the URI as a deep
 * link.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.PPSafeJobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.PPLog;

public class AppService extends PPSafeJobIntentService {

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, AppService.class, 101, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Uri uri = intent.getData();
        PPLog.Log("AppService: onHandleWork: %s", uri);

        boolean triggeredByPush = uri != null && uri.getBooleanQueryParameter("triggered_by_push", false);
        if (triggeredByPush) {
            KGAnalyticsManager.sharedInstance().trackBackgroundPushReceived();
        }

        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        // A null URI short-circuits before handleDeepLink, so a missing URI and a link the
        // delegate declines both fall back to the splash screen.
        if (uri == null || !appDelegate.handleDeepLink(uri)) {
            appDelegate.showSplashScreen();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PPLog.Log("AppService: Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PPLog.Log("AppService: Service finished");
    }

}
