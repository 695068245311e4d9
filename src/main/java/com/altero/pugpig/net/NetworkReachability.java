package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * An API for observing network state changes.
 *
 */
public class NetworkReachability {

    /**
     * <p>The result when accessing {@link NetworkReachability#networkReachabilityState}.</p>
     */
    public enum State {
        Unknown,
        Unreachable,
        Wifi,
        Mobile
    }

    private static BroadcastReceiver networkStateReceiver;
    private static ArrayList<Target> targets = new ArrayList<Target>();


    /**
     * @return  true if the network is reachable, false otherwise.
     */
    public static boolean isNetworkReachable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        return info != null && info.isAvailable() && info.isConnected();
    }

    /**
     * @return the current network reachability state
     */
    public static State networkReachabilityState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info == null) {
            return State.Unreachable;
        }
        else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return State.Wifi;
        }
        else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return State.Mobile;
        }

        return State.Unknown;
    }

    /**
     * <p>Adds an observer to network connectivity state changes.</p>
     *
     * <p>The named method is invoked on the observer whenever the
     * network connectivity changes.</p>
     *
     * @param observer  the object to register as an observer
     * @param method    the name of the method that will be called to handle the change.
     */
    public static void addObserver(Object observer, String method) {
        targets.add(new Target(observer, method));

        // The receiver is registered only when the first observer is added, and unregistered when
        // the last is removed.
        if (targets.size() == 1) {
            startWatchingReachability();
        }
    }

    /**
     * Removes the most recent registration of the given observer.
     *
     * @param observer the observer
     */
    public static void removeObserver(Object observer) {
        // Scans from the end so only the most recent registration of a repeated observer is
        // dropped.
        for (int ii = targets.size(); ii > 0; ii--) {
            if (targets.get(ii - 1).target == observer) {
                targets.remove(ii - 1);
                break;
            }
        }

        if (targets.size() == 0) {
            stopWatchingReachability();
        }
    }

    private static void startWatchingReachability() {
        networkStateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Iterates a copy so observers can add or remove themselves while being notified.
                for (Target target : (ArrayList<Target>) targets.clone()) {
                    Dispatch.invokeMethod(target.method, target.target);
                }
            }
        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        Application.context().registerReceiver(networkStateReceiver, filter);
    }

    private static void stopWatchingReachability() {
        // Nothing to unregister when not watching
        if (networkStateReceiver == null) {
            return;
        }

        Application.context().unregisterReceiver(networkStateReceiver);

        networkStateReceiver = null;
    }

    private static class Target {
        private Target(Object target, String methodName) {
            this.target = target;
            // The method is looked up once at registration, on the observer's runtime class.
            method = Dispatch.method(target.getClass(), methodName, null, false);
        }

        private Object target;
        private Method method;
    }

}
