/*
 * Declares hooks for a TableOfContentsControl's owner to add controls to a parent view for each
 * item type, prepare a row before it renders, and give a row height.
 */
package com.altero.pugpig.ui;

import android.view.View;

/**
 * Lets the owner of a TableOfContentsControl style and size its rows.
 */
public interface TableOfContentsDelegate {
    void contentsDidAddControlsForItemType(TableOfContentsControl control, TableOfContentsItemType itemType, View parentView);
    void contentsWillRenderItemType(TableOfContentsControl control, TableOfContentsItemType itemType, int pageNumber, View renderView);
    float contentsHeightForItemType(TableOfContentsControl control, TableOfContentsItemType itemType, int pageNumber, float width);
}
