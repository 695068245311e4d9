/*
 * An activity with no UI of its own: it routes its launch intent and then closes itself.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.Application;

// The launcher and deep-link entry: hands its intent's link to the delegate, or shows the splash screen.
public class AppViewController extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        Uri uri = getIntent().getData();
        if (uri == null || !appDelegate.handleDeepLink(uri)) {
            appDelegate.showSplashScreen();
        }
        // Finished even after a handled link, so this activity never stays open.
        finish();
    }
}
