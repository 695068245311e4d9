/*
 * Shows or hides the top activity's system bars, pads a container by the bar heights, and hides
 * the soft keyboard. The bar methods act only while the private toggleSystemBars flag is true.
 * They read bar heights from the app's own dimension resources and not from the platform.
 * hideKeyboard tries the given activity's focused view first and falls back to
 * Application.topViewController().
 */
package com.altero.pugpig.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;

public class PPWindowUtils {

    /**
     * Gates both showSystemBars and resizeContainerForSystemBars; while it is false, its default,
     * both return without changes.
     */
    private static boolean toggleSystemBars;

    public static void showSystemBars(boolean show) {
        if (!toggleSystemBars)
            return;

        Activity activity = Application.topActivity();

        if (activity == null)
            return;

        setSystemUiFlagsPerApi(show, activity);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    private static void setSystemUiFlagsPerApi(boolean show, Activity activity) {
        // The flags used below need Jelly Bean, so earlier levels return without change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;

        if (show) {
            // Showing keeps the layout flags, so content stays laid out behind the bars and does
            // not shift when they appear.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        else {
            // From KitKat the IMMERSIVE flag is added to the hide flags; earlier levels get the
            // same set without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            else {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    private static int getStatusBarHeight() {
        Activity activity = Application.topActivity();

        if (activity == null)
            return 0;

        int result = 0;
        // Uses the app's own status_bar_height dimension instead of querying the system; with no
        // top activity the height is 0.
        if (R.dimen.status_bar_height > 0) {
            result = activity.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        }

        return result;
    }

    public static int getNavigationBarHeight() {
        Activity activity = Application.topActivity();

        if (activity == null)
            return 0;

        int result = 0;
        if (R.dimen.navigation_bar_height > 0) {
            result = activity.getResources().getDimensionPixelSize(R.dimen.navigation_bar_height);
        }

        return result;
    }

    public static void resizeContainerForSystemBars(View container, int orientation) {
        if (!toggleSystemBars)
            return;

        // Orientation 2 (landscape) drops the bottom padding, so only the status bar height is
        // reserved.
        if (orientation == 2) {
            container.setPadding(0,
                    getStatusBarHeight(), 0, 0);
        }
        else {
            // Other orientations, such as portrait, pad both top and bottom so content clears the
            // status bar and the navigation bar.
            container.setPadding(0,
                    getStatusBarHeight(), 0, getNavigationBarHeight());
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) Application.context().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // Records whether the first attempt hid the keyboard, so the fallback runs only when it
        // did not.
        boolean hidden = false;
        if (activity != null) {
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            if (view != null) {
                hidden = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // Runs when no activity was given, nothing had focus there, or hiding failed;
        // topViewController is cast to Activity, so it must be one.
        if (!hidden && Application.topViewController() != null) {
            View view = ((Activity)Application.topViewController()).getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
