/*
 * A one-method contract that can be written as a lambda; which extras make up the link is left to
 * each implementation.
 */
package com.altero.pugpig.net.pushnotification;

import android.net.Uri;
import android.os.Bundle;

/**
 * Turns the extras of a launch from a notification into a deep link, or null.
 */
public interface KGPushNotificationProcess {

    Uri processNotification(Bundle extras);
}
