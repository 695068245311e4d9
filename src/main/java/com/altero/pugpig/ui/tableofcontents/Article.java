/*
 * Holds one table-of-contents article. Title, summary, timestamp, index, section tag, URL, page
 * number and page token are fixed when it is built. The image URL and the two colours have
 * setters. The image URL starts null and the colours start at NO_COLOR until a setter changes
 * them.
 */
package com.altero.pugpig.ui.tableofcontents;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;

/**
 * One article (page) entry of the table of contents.
 */
public class Article {
    /**
     * Colour value meaning "not set by the feed; use the theme".
     */
    public static final int NO_COLOR = 0x00010101;

    private final String _title;
    private final String _summary;
    private final String _timestamp;
    private final int _index;
    private final String _sectionTag;
    private final URL _url;
    private final int _pageNumber;
    private final PPUniquePageToken _token;
    /**
     * Null until setImageUrl is called.
     */
    private URL _imageUrl;
    /**
     * Both colours default to NO_COLOR, not 0, so a fully transparent black set through a setter
     * stays apart from an unset value.
     */
    private int _color = NO_COLOR;
    private int _backgroundColor = NO_COLOR;

    /**
     * summary may be null; index counts from 1 within a section.
     */
    public Article(String title, String summary, String timestamp, int index, String sectionTag, URL url, int pageNumber, PPUniquePageToken token) {
        _title = title;
        _summary = summary;
        _timestamp = timestamp;
        _index = index;
        _sectionTag = sectionTag;
        _url = url;
        _pageNumber = pageNumber;
        _token = token;
    }

    public String title() { return _title; }
    public String summary() { return _summary; }
    public String timestamp() { return _timestamp; }
    public int index() { return _index; }
    public String sectionTag() { return _sectionTag; }
    public URL url() { return _url; }
    public int pageNumber() { return _pageNumber; }
    public PPUniquePageToken token() { return _token; }

    public URL imageUrl() { return _imageUrl; }
    /**
     * No check is made, so passing null clears the image URL.
     */
    public void setImageUrl(URL imageUrl) { _imageUrl = imageUrl; }

    public int color() { return _color; }
    /**
     * Any int is stored as given, including NO_COLOR, which returns the colour to unset.
     */
    public void setColor(int color) { _color = color; }

    public int backgroundColor() { return _backgroundColor; }
    public void setBackgroundColor(int backgroundColor) { _backgroundColor = backgroundColor; }
}
