/*
 * Callbacks a screen receives over its life: loading and unloading, appearing and disappearing,
 * memory warnings and rotation. It also covers presenting or dismissing another controller and
 * launching an IntentSender with a completion.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.view.ViewGroup;

// A screen with an iOS-style lifecycle; only Activities implement it, and ViewControllerHelper drives the calls.
public interface ViewController
{
    // Receives the result of launchIntent once.
    interface IntentCompletionHandler
    {
        void run(int resultCode, Intent data);
    }

    void presentViewController(ViewLauncher launcher);

    void dismissViewController();

    boolean launchIntent(IntentSender intent, IntentCompletionHandler completion);

    ViewGroup view();

    Context getContext();

    void init();

    void viewDidLoad();

    void viewDidUnload();

    void viewWillAppear();

    void viewDidAppear();

    void viewWillDisappear();

    void viewDidDisappear();

    void didReceiveMemoryWarning();

    /**
     * The will/did pair brackets one orientation change; StandardViewController leaves both empty.
     */
    void willRotateToInterfaceOrientation(int orientation);

    void didRotateFromInterfaceOrientation(int fromOrientation);
}
