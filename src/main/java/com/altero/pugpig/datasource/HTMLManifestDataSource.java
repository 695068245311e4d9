/*
 * Exposes the cache URLs listed in an HTML manifest as pages, in the order the manifest returns
 * them. initWithPath resolves a relative path against the bundle path, builds the manifest and
 * passes it to initWithManifest. That method must run before the page lookups, which read urls.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

// The HTMLManifestDataSource uses the cache URLs of an HTML
// manifest as its pages

public class HTMLManifestDataSource implements DocumentDataSource {
    // Instance variables
    protected ArrayList<URL> urls;

    public Object initWithPath(String path) {
        // If it's a relative path, assume it's relative to the main bundle
        if (path.startsWith("/") == false) {
            path = StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), path);
        }

        HTMLManifest manifest = new HTMLManifest(path);
        return initWithManifest(manifest);
    }

    public Object initWithManifest(HTMLManifest manifest) {
        // Page N is the Nth cache URL of the manifest.
        urls = manifest.cacheURLs();
        return this;
    }

    @Override
    public int numberOfPages() {
        return urls.size();
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        if (pageNumber >= numberOfPages()) {
            return null;
        }
        return urls.get(pageNumber);
    }

    @Override
    public int pageNumberForURL(URL url) {
        // Compare paths but not fragments - do loose comparison
        String path = url.getPath();
        String query = url.getQuery();
        int pageNumber = -1;
        // The first match on path and query wins and the fragment is ignored; a query present on
        // only one side prevents a match, and -1 means none.
        for (int i = 0; (pageNumber == -1) && (i < urls.size()); i++) {
            URL pageURL = urlForPageNumber(i);
            if (pageURL.getPath().equals(path)) {
                String pageQuery = pageURL.getQuery();
                if (((query == null) && (pageQuery == null)) || ((pageQuery != null) && pageQuery.equals(query))) {
                    pageNumber = i;
                }
            }
        }
        return pageNumber;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Object management

    protected Object init() {
        return this;
    }


}
