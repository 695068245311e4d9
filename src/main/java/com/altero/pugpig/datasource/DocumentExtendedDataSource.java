/*
 * Adds per-page metadata to the page list: title, summary, author, date, section, identifiers,
 * page type, category terms and related links.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Page metadata on top of the page list; each getter gives null for a page out of range.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource {

    String titleForPageNumber(int pageNumber);

    String summaryForPageNumber(int pageNumber);

    String authorForPageNumber(int pageNumber);

    Date dateForPageNumber(int pageNumber);

    String sectionForPageNumber(int pageNumber);

    URL externalURLForPageNumber(int pageNumber);

    String uniqueIdForPageNumber(int pageNumber);

    String pageTypeForPageNumber(int pageNumber);

    // category scheme -> list of terms
    Dictionary propertiesForPageNumber(int pageNumber);

    /**
     * The terms of one category scheme, whereas the single-argument form gives every scheme.
     */
    ArrayList propertiesForPageNumber(int pageNumber, String categoryScheme);

    // rel -> list of URLs
    Dictionary relatedLinksForPageNumber(int pageNumber);

    /**
     * One link for a rel; linksForPageNumber gives every link with that rel.
     */
    URL linkForPageNumber(int pageNumber, String rel);

    ArrayList<URL> linksForPageNumber(int pageNumber, String rel);
}
