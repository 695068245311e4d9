/*
 * Five app-wide lifecycle callbacks: launch, plus each move into and out of the foreground and the
 * background.
 */
package com.altero.pugpig.app;

// Application-level lifecycle, like UIApplicationDelegate; created from the manifest meta-data "ApplicationDelegate".
public interface ApplicationDelegate
{
    void didFinishLaunching();

    void didBecomeActive();

    void willResignActive();

    void didEnterBackground();

    void willEnterForeground();
}
