/*
 * Lets a table of contents tell its content screen which page token to show.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * The content screen that a table of contents asks to jump to a page.
 */
public interface PPContentViewTableOfContentsInterface {
    void selectPageWithToken(PPUniquePageToken token);
}
