/*
 * Lets a screen show a fragment as a popover under a tag, then hide or destroy that popover by the
 * same tag.
 */
package com.altero.pugpig.ui;

import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * A screen that can present popover fragments.
 */
public interface PPPopoverLauncher {
    String presentPopover(Fragment content, FrameLayout.LayoutParams params, String tag);
    void hidePopover(String tag);
    void destroyPopover(String tag);
}
