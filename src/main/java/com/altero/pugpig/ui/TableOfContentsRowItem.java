/*
 * Holds the mutable page and item type of one contents row.
 */
package com.altero.pugpig.ui;

/**
 * One row of the flattened contents list; filled in place by TableOfContentsControl.
 */
class TableOfContentsRowItem {
    int page;
    TableOfContentsItemType type;

    TableOfContentsRowItem() {
    }
}
