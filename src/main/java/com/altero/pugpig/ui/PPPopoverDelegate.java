/*
 * Every call acts on the popover that holds this delegate, so that popover needs no other handle
 * on itself.
 */
package com.altero.pugpig.ui;

import android.widget.FrameLayout;

/**
 * Lets a popover resize, show, hide or destroy itself without knowing its tag.
 */
public interface PPPopoverDelegate {
    void setLayoutParams(FrameLayout.LayoutParams layoutParams);
    void show();
    void hide();
    void destroy();
}
