/*
 * Declares what a popover fragment accepts: a delegate through which it controls its own display,
 * the document and page it concerns, and touches outside it.
 */
package com.altero.pugpig.ui;

import android.view.MotionEvent;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * A popover fragment shown by PPPopoverManager.
 */
public interface PPPopover {
    void setDelegate(PPPopoverDelegate delegate);
    void setDocument(Document document);
    void setPageToken(PPUniquePageToken pageToken);
    /**
     * Returns true when the touch outside the popover is consumed.
     */
    boolean onOutsideTouch(MotionEvent event);
}
