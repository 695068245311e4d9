/*
 * Sets up Firebase messaging as the app's push provider. init makes sure the default FirebaseApp
 * exists, logs the instance ID when Firebase delivers it, subscribes to two fixed topics and
 * returns itself. processNotification turns the deepLink extra of a tapped notification into a
 * Uri, or returns null when there is none.
 */
package com.altero.pugpig.net.pushnotification;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

public class KGFirebasePushNotificationProvider implements KGPushNotificationProcess, KGPushProvider {

    @Override
    public Object init(Dictionary settings) {
        PPLog.Log("KGFirebasePushNotificationProvider: Starting up");
        startFirebase();

        // The ID arrives asynchronously and is only logged, so init returns before it is known.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getId();
                        PPLog.Log("KGFirebasePushNotificationProvider: Token: %s", newToken);
                    }
                });

        // Force subscription to topic
        FirebaseMessaging.getInstance().subscribeToTopic("contentpushes");
        FirebaseMessaging.getInstance().subscribeToTopic("Android");

        return this;
    }

    @Override
    public Uri processNotification(Bundle extras) {
        if (extras != null) {
            String deepLink = extras.getString("deepLink");
            if (deepLink != null) {
                return Uri.parse(deepLink);
            }
        }
        return null;
    }

    private void startFirebase() {
        // getInstance throws IllegalStateException when no default app exists yet, and that starts
        // initialization with the application context. An existing app is left as it is.
        try {
            FirebaseApp.getInstance();
        }
        catch (IllegalStateException e) {
            FirebaseApp.initializeApp(Application.context());
        }
    }

}
