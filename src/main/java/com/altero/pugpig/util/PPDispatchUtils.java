/*
 * Thin static wrappers over Dispatch for calls named by target object and method name, run later,
 * on the main thread, or cancelled.
 */
package com.altero.pugpig.util;

public class PPDispatchUtils {

    /**
     * Cancelling first means repeated calls restart the delay instead of queuing duplicates.
     */
    public static void performNewSelectorAfterDelay(Object object, String selectorName, Object param, double delay) {
        Dispatch.cancelPreviousPerformRequestsWithSelector(object, selectorName, param);
        Dispatch.performSelectorAfterDelay(object, selectorName, param, delay);
    }

    public static void performSelectorOnMainThread(Object object, String selectorName, Object param) {
        Dispatch.performSelectorOnMainThread(object, selectorName, param);
    }

    public static void cancelPreviousPerformRequest(Object object) {
        Dispatch.cancelPreviousPerformRequest(object);
    }

    public static void cancelPreviousPerformRequestsWithSelector(Object object, String selectorName, Object param) {
        Dispatch.cancelPreviousPerformRequestsWithSelector(object, selectorName, param);
    }

}
