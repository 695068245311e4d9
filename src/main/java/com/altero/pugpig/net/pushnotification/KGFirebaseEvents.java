package com.altero.pugpig.net.pushnotification;

import com.google.firebase.messaging.RemoteMessage;

/**
 * This interface lets you take alternative actions when Firebase
 * provides callbacks.
 * <p>
 * When onTokenRefresh is called, you may take additional actions such as do server sync.
 * <p>
 * When a message arrives, handleOnMessageReceived is called first in case you
 * wish to override default behavior. If it returns true, default
 * message processing stops.
 */
public interface KGFirebaseEvents {
    void onTokenRefresh(String token);

    /**
     * Returning true stops the service's own processing: no notification is shown and no deep link
     * is started for that message.
     */
    boolean handleOnMessageReceived(RemoteMessage remoteMessage);
}
