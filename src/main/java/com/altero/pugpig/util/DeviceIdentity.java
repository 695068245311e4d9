/*
 * Returns a random UUID made on the first call and stored under a fixed preference key, so later
 * calls and later launches read the same value back.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

import java.util.UUID;

/**
 * A stable per-install identifier, created once and kept in the app's preferences.
 */
public class DeviceIdentity {
    private static final String DeviceIdentityKey = "PPDeviceIdentity";

    /**
     * Synchronized so two first calls cannot each create and store a different UUID. Gives null
     * while Application.preferences() is not available.
     */
    public static synchronized String deviceIdentity() {
        SharedPreferences preferences = Application.preferences();
        if (preferences == null)
            return null;
        String identity = preferences.getString(DeviceIdentityKey, null);
        if (identity == null || identity.isEmpty()) {
            identity = UUID.randomUUID().toString();
            // commit writes synchronously, so the new identity is stored before it is returned.
            preferences.edit().putString(DeviceIdentityKey, identity).commit();
        }
        return identity;
    }
}
