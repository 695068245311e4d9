/*
 * Declares what the contents lists ask of their owner: opening a page by token, expanding or
 * collapsing a section by title, and loading a page image at a size.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.widget.ImageView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.ui.Size;

/**
 * Callbacks from the contents lists (tiled and stacked) to the fragment that owns them.
 */
public interface RecyclerViewDelegate {
    void contentsItemClicked(PPUniquePageToken token);
    void sectionExpand(String sectionTitle, boolean expand);
    void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size size);
}
