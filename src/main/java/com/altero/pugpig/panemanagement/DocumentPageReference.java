package com.altero.pugpig.panemanagement;

/**
 * Maps a page to the pane it sits in and that pane's width.
 */
class DocumentPageReference {
    /* What pane does this page belong to? */
    int pane;

    /* Whats the width of that pane? */
    int width;
}
