/*
 * Collects runtime permissions with callbacks, requests those not yet granted from an activity,
 * and routes the system's answer back to each callback. Callers use addPermission for each
 * permission, then checkingPermissions, then pass the activity's permission result arguments to
 * permissionResult. The static map is never cleared here, so registrations persist across calls,
 * and adding the same permission again replaces its callback.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.HashSet;

public class PPPermissionUtils {
    /**
     * Both methods do nothing by default, so subclasses override only the one they need.
     */
    @SuppressWarnings("WeakerAccess")
    public static class PermissionCallback {
        @SuppressWarnings("EmptyMethod, unused")
        public void granted(String permission) {
        }
        @SuppressWarnings("EmptyMethod, unused")
        public void denied(String permission) {
        }
    }

    private static final int PP_PERMISSIONS_REQUEST = 10203;
    private static final HashMap<String, PermissionCallback> permissionRequests = new HashMap<>();

    public static void addPermission(String permission, PermissionCallback callback) {
        // Below Marshmallow nothing is registered, so checkingPermissions finds nothing to request
        // and returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        permissionRequests.put(permission, callback);
    }

    /**
     * Returns true when a request dialog was started and false when every registered permission is
     * already granted; already granted permissions get no callback.
     */
    public static boolean checkingPermissions(Activity activity) {
        HashSet<String> requests = new HashSet<>();

        for (String permission : permissionRequests.keySet()) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                requests.add(permission);
            }
        }

        if (!requests.isEmpty()) {
            ActivityCompat.requestPermissions(activity,
                requests.toArray(new String[0]),
                PP_PERMISSIONS_REQUEST);
            return true;
        }

        return false;
    }

    public static boolean permissionResult(int requestCode, String[] permissions, int[] results) {
        // Other request codes return false so the caller can handle them; permissions and results
        // are read as parallel arrays by index.
        if (requestCode != PP_PERMISSIONS_REQUEST)
            return  false;

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            PermissionCallback callback = permissionRequests.get(permission);
            if (callback != null) {
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    callback.granted(permission);
                }
                else {
                    callback.denied(permission);
                }
            }
        }

        return true;
    }
}
