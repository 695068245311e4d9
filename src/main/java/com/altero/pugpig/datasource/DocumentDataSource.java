/*
 * Maps page numbers to page URLs and back for one document.
 */
package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The pages of a document, in reading order.
 */
public interface DocumentDataSource {

    int numberOfPages();

    // null past the end
    URL urlForPageNumber(int pageNumber);

    // -1 when the URL is not a page of this source
    int pageNumberForURL(URL url);
}
