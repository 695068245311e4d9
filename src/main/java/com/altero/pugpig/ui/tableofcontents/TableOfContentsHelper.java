/*
 * Holds the state that both contents layouts share: the root view, the reader screen with its
 * contents provider, and the data source. It turns per-page feed data into colours and icon links
 * for Section and Article items. setContentView must receive a FragmentActivity and a Fragment
 * provider, because it adds the provider to that activity. Every styling and image lookup depends
 * on setDataSource having been called; before that, styling is skipped and image links are null.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * State and helpers shared by the tiled and stacked contents fragments: root view, content view,
 * data source, per-page styling from the feed and item images.
 */
public class TableOfContentsHelper {
    private View _rootView;
    private PPContentViewTableOfContentsInterface _contentView;
    private PPAbstractTableOfContentsProvider _provider;
    private DocumentExtendedDataSource _dataSource;
    private final PPImageViewBitmapLoader _bitmapLoader = new PPImageViewBitmapLoader();

    public TableOfContentsHelper() {
    }

    /**
     * -1 (or a width of at least the screen's) means full width, returned as -1 (MATCH_PARENT).
     */
    public static float getTableOfContentsWidth(float maxWidthPx) {
        // An exact match on the -1 sentinel returns early, before any screen lookup. For example,
        // 600 px on a 1080 px wide screen stays 600, while 1200 px becomes -1.
        if (maxWidthPx == -1)
            return -1;
        float screenWidth = Application.context().getResources().getDisplayMetrics().widthPixels;
        return maxWidthPx >= screenWidth ? -1 : maxWidthPx;
    }

    public void setRootView(View rootView) {
        _rootView = rootView;
    }

    public View rootView() {
        return _rootView;
    }

    public void setContentView(PPContentViewTableOfContentsInterface contentView, PPAbstractTableOfContentsProvider provider) {
        _contentView = contentView;
        // Kept so the helper's callers can reach the same provider that is attached below.
        _provider = provider;
        // The provider's fragment goes on the reader's screen, which creates its view for the container to place.
        ((FragmentActivity) contentView).getSupportFragmentManager().beginTransaction()
                .add(R.id.tableOfContentsContainer, (Fragment) provider).commit();
    }

    public PPContentViewTableOfContentsInterface contentView() {
        return _contentView;
    }

    public DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }

    public void setDataSource(DocumentExtendedDataSource dataSource) {
        _dataSource = dataSource;
    }

    public Document document() {
        // Read fresh on every call rather than cached, so it always follows the document the
        // manager currently has open.
        return DocumentManager.sharedManager().currentlyReadingDocument();
    }

    /**
     * The page's icon link (rel "icon"), or null.
     */
    public URL itemImageUrl(int pageNumber) {
        // Null until a data source is set.
        return _dataSource != null ? _dataSource.linkForPageNumber(pageNumber, "icon") : null;
    }

    public void styleContentsItemFromFeed(Section section) {
        // Returns null for placeholder sections, whose page number is -1, so they keep NO_COLOR.
        Dictionary style = tocStyleForPageNumber(section.pageNumber());
        if (style != null) {
            // Sections prefer their own keys and fall back to the general ones.
            section.setColor(colorForKeys(style, "sectioncolor", "color"));
            section.setBackgroundColor(colorForKeys(style, "sectionbackgroundcolor", "backgroundcolor"));
        }
    }

    public void styleContentsItemFromFeed(Article article) {
        Dictionary style = tocStyleForPageNumber(article.pageNumber());
        if (style != null) {
            // Articles read only the general keys. For example, a style holding only
            // "sectioncolor" leaves article colours at NO_COLOR.
            article.setColor(colorForKeys(style, "color"));
            article.setBackgroundColor(colorForKeys(style, "backgroundcolor"));
        }
    }

    /**
     * Loads the page's icon image, scaled to the size, off the main thread.
     */
    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size size) {
        _bitmapLoader.loadImageViewFromMemoryCache(imageView, itemImageUrl(pageNumber), size);
    }

    private Dictionary tocStyleForPageNumber(int pageNumber) {
        // A missing data source or a negative page ends the lookup early.
        if (_dataSource == null || pageNumber < 0)
            return null;
        // Only the first property value is used; any further values for this page are ignored.
        ArrayList list = _dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");
        if (list == null || list.size() == 0)
            return null;
        // Turns the first property string into a key/value dictionary that colorForKeys then
        // reads.
        return PPStringUtils.dictionaryFromPugpigPropertyString((String) list.get(0));
    }

    /**
     * The first key present gives the colour; none present keeps the 0x00010101 "use the theme" value.
     */
    private static int colorForKeys(Dictionary style, String... keys) {
        // Keys are tried in the order given. With ("sectioncolor", "color") and a style that holds
        // only "color", the first lookup misses and the second value is parsed.
        for (String key : keys) {
            String value = (String) style.objectForKey(key);
            if (value != null)
                return PPColorUtils.colorFromString(value);
        }
        return Article.NO_COLOR;
    }
}
