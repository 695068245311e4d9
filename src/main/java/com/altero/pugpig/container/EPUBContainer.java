/*
 * Loads container.xml from under the given book folder and reports which package file it points
 * to, resolved against that folder.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

/**
 * The META-INF/container.xml of an unpacked EPUB, giving the location of its OPF package.
 */
public class EPUBContainer extends XMLDOMParser {

    public EPUBContainer(URL directoryURL) {
        super(DataUtils.dataWithContentsOfURL(containerURL(directoryURL)));
        // The base is the folder and not container.xml, since full-path values are relative to the
        // root of the container.
        setBaseURL(directoryURL(directoryURL));
        registerNamespacePrefix("c", "urn:oasis:names:tc:opendocument:xmlns:container");
    }

    private static URL directoryURL(URL url) {
        if (url == null)
            return null;
        String s = url.toString();
        // Example: .../book becomes .../book/, so relative resolution keeps book as a folder
        // instead of replacing that last segment.
        return s.endsWith("/") ? url : URLUtils.URLWithString(s + "/");
    }

    private static URL containerURL(URL directoryURL) {
        URL dir = directoryURL(directoryURL);
        return dir != null ? URLUtils.URLWithString("META-INF/container.xml", dir) : null;
    }

    // the package document, or null when none is listed
    public URL rootURL() {
        URL url = urlFromQuery("/c:container/c:rootfiles/c:rootfile[@media-type='application/oebps-package+xml']/@full-path");
        // When no rootfile has the OPF media type, the first rootfile of any type is used.
        if (url == null)
            url = urlFromQuery("/c:container/c:rootfiles/c:rootfile/@full-path");
        return url;
    }
}
