package com.altero.pugpig.panemanagement;

/**
 * Maps a pane to its page and the horizontal offset within that page.
 */
class DocumentPaneReference {
    /* What page does this pane belong to? */
    int page;

    /* Whats the horizontal offset for that page? */
    int offset;
}
