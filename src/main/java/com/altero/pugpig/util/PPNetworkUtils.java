/*
 * Holds network helpers: one probes whether a URL answers, and two read the device's mobile data
 * state from system services. asyncCheckURL makes its HEAD request on a new thread and posts the
 * boolean through Dispatch.mainQueue(), so the callback does not run on the caller's thread. The
 * mobile data checks catch every exception and report false in that case.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import com.altero.pugpig.app.Application;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PPNetworkUtils {

    /**
     * An asynchronous way to test the reachability of a {@link URL}. An http or https URL must
     * return a status 200; any other URL is treated as reachable.
     * @param url the URL to check
     * @param callback the callback to run
     */
    public static void asyncCheckURL(final URL url, final RunnableWith<Boolean> callback) {
        new Thread(new Runnable() {
            public void run() {
                boolean result = false;
                String protocol = url.getProtocol();

                // Only http and https are probed; any other scheme, for example file, is reported
                // reachable without a request.
                boolean isSimpleURL = protocol.equals("http") || protocol.equals("https");

                if (isSimpleURL) {
                    HttpURLConnection urlConnection = null;

                    try {
                        urlConnection = (HttpURLConnection)url.openConnection();

                        // HEAD skips the body; with both timeouts at 5000 ms, a host that never
                        // answers gives false after about five to ten seconds.
                        urlConnection.setRequestMethod("HEAD");
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setReadTimeout(5000);

                        // Only a final status of exactly 200 counts; 204 or 404, for example,
                        // leave the result false.
                        if (urlConnection.getResponseCode() == 200)
                            result = true;

                        // For error statuses getInputStream throws, which lands in the IOException
                        // branch after the result is already settled; finally still disconnects.
                        urlConnection.getInputStream().close();
                    } catch (MalformedURLException e) {
                        PPLog.Log("PPNetworkUtils: URL malformed: %s -> %s", url, e.getMessage());
                    } catch (IOException e) {
                        PPLog.Log("PPNetworkUtils: URL could not be reached: %s -> %s", url, e.getMessage());
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
                else {
		    // not http or https.. must be a relative file URL based on the app bundle.
                    result=true;
                }

                // The value is copied into a final local so the anonymous Runnable can capture it.
                final boolean fResult = result;

                Dispatch.mainQueue().post(new Runnable() {
                    public void run() {
                        callback.run(fResult);
                    }
                });
            }
        }).start();
    }

    public static boolean hasMobileDataCapability() {
        boolean result = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)
                    Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A non-null result only shows the device has a mobile network type, not that it is
            // connected.
            result = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
        }
        catch (Exception e) {
            // swallow.
        }

        return result;
    }

    public static boolean hasMobileDataEnabled() {
        boolean result = false;

        try {
            // Settings.Global exists from level 17; the default of 1 means a missing setting
            // counts as enabled.
            if (Build.VERSION.SDK_INT >= 17)
                result = Settings.Global.getInt(Application.context().getContentResolver(),
                        "mobile_data", 1) == 1;
            else
                result = Settings.Secure.getInt(Application.context().getContentResolver(),
                        "mobile_data", 1) == 1;
        }
        catch (Exception e) {
            // swallow.
        }

        return result;
    }
}
