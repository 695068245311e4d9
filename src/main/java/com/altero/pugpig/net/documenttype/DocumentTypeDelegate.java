/*
 * Defines the callbacks a document passes to its format-specific delegate as data arrives, plus
 * the call that builds the page data source from the cached content.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * Knows one content format: what to fetch after the source file arrives, how far the download has
 * got, and how to read the pages. One instance per document.
 */
public interface DocumentTypeDelegate {

    void documentReset(Document document);

    void documentDidReceivePartOfURL(Document document, URL url, Dictionary loadInfo, float progress);

    // true = handled
    boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userInfo);

    /**
     * Follows the same contract as the source callback, called once for each finished asset: true
     * means handled.
     */
    boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userInfo);

    DocumentDataSource dataSourceForDocument(Document document);
}
