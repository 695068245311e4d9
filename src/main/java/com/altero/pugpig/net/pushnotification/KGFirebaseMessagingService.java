/*
 * Receives Firebase messages and token refreshes, and first offers each one to the app's push
 * provider when that provider implements KGFirebaseEvents. For a message the provider does not
 * consume, it reads the title, body and deep link from the data payload. A notification payload
 * then replaces the title and body. It posts a notification and passes any received deep link to
 * the app service. New tokens are only logged and forwarded.
 */
package com.altero.pugpig.net.pushnotification;

import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;

import java.util.Map;

public class KGFirebaseMessagingService extends FirebaseMessagingService {

    public KGFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PPLog.Log("KGFirebaseMessagingService: From: %s", remoteMessage.getFrom());

        // A null provider fails the instanceof test, so default processing runs.
        KGPushProvider p = ((AppDelegate)Application.delegate()).pushProvider;
        if(p instanceof KGFirebaseEvents) {
            if( ((KGFirebaseEvents)p).handleOnMessageReceived(remoteMessage) ) {
                return;
            }
        }

        // Check if message contains a data payload.
        String title = null;
        String body = null;
        String deepLink = null;

        if (remoteMessage.getData().size() > 0) {
            Map<String, String> msg = remoteMessage.getData();
            PPLog.Log("KGFirebaseMessagingService: Message data payload: %s",
                    msg);

            title = msg.get("title");
            body = msg.get("body");
            deepLink = msg.get("deepLink");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification title and body override the data values, but the deep link still
            // comes only from the data payload.
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        // Both fields are needed, so a message with only a deep link posts nothing but can still
        // start the app service below.
        if (title != null && body != null) {
            PPAppUtils.showNotification(101, title, body, null, PPDeepLinkUtils.deepLinkClickedUri(deepLink));
        }

        Uri uri = PPDeepLinkUtils.deepLinkReceivedUri(deepLink);
        if (uri != null) {
            PPAppUtils.startAppService(uri);
        }
    }

    @Override
    public void onNewToken(String token) {
        PPLog.Log("KGFirebaseMessagingService: Refreshed token: %s", token);

        KGPushProvider p = ((AppDelegate)Application.delegate()).pushProvider;
        if(p instanceof KGFirebaseEvents) {
            ((KGFirebaseEvents)p).onTokenRefresh(token);
        }
    }
}
