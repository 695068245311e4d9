/*
 * Holds one table-of-contents section header: its title, link, page number, expanded flag,
 * optional image and feed colours. Both colours start at Article.NO_COLOR so renderers can tell a
 * colour the feed never set from a real one. Identity rests on the title alone, so two sections
 * with different urls or pages but the same title count as one in sets and maps.
 */
package com.altero.pugpig.ui.tableofcontents;

import java.net.URL;

/**
 * One section entry of the table of contents. Sections are equal when their titles are equal.
 */
public class Section {
    private String _title;
    private URL _url;
    /**
     * Stays -1 for a title-only placeholder; TableOfContentsHelper skips feed styling for negative
     * page numbers, so such a placeholder keeps NO_COLOR.
     */
    private int _pageNumber = -1;
    private boolean _expanded = true;
    private URL _imageUrl;
    private int _color = Article.NO_COLOR;
    private int _backgroundColor = Article.NO_COLOR;

    /**
     * A placeholder with no url, e.g. a stored section not yet matched to a page.
     */
    public Section(String title) {
        _title = title;
    }

    public Section(String title, URL url, int pageNumber, boolean expanded) {
        init(title, url, pageNumber, expanded);
    }

    /**
     * Can be called again on an existing section; it replaces only these four values and leaves
     * the image and colours as they were.
     */
    public void init(String title, URL url, int pageNumber, boolean expanded) {
        _title = title;
        _url = url;
        _pageNumber = pageNumber;
        _expanded = expanded;
    }

    public String title() { return _title; }
    public URL url() { return _url; }
    public int pageNumber() { return _pageNumber; }

    public boolean expanded() { return _expanded; }
    public void setExpanded(boolean expanded) { _expanded = expanded; }

    public URL imageUrl() { return _imageUrl; }
    public void setImageUrl(URL imageUrl) { _imageUrl = imageUrl; }

    public int color() { return _color; }
    public void setColor(int color) { _color = color; }

    public int backgroundColor() { return _backgroundColor; }
    public void setBackgroundColor(int backgroundColor) { _backgroundColor = backgroundColor; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Section)) return false;
        String other = ((Section) o)._title;
        // A null-safe title comparison, so two untitled sections are equal to each other.
        return _title == null ? other == null : _title.equals(other);
    }

    @Override
    public int hashCode() {
        // Hashes exactly what equals compares, giving 0 for a null title, so equal sections always
        // land in the same hash bucket.
        return _title == null ? 0 : _title.hashCode();
    }
}
