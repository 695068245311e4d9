/*
 * Builds an ordered page list for a document viewer from an EPUB: a path or URL becomes a
 * container, the container's root URL becomes an OPF package, and the package's spine becomes page
 * URLs, with a parallel list of titles looked up in the NCX file. The init methods form one chain
 * and each returns this, so any of them can be the entry point. One of them must run before the
 * lookup methods, which read urls and titles. Pages are found by index into these lists, and
 * titles are the only extended metadata supplied.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.NCXFile;
import com.altero.pugpig.container.OPFItem;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

// The EPUBDataSource implements the functionality required to
// load an EPUB container

public class EPUBDataSource implements DocumentExtendedDataSource {
    // Instance variables
    protected ArrayList<URL> urls;
    /**
     * Kept the same length as urls, index for index, so one page number picks both its URL and its
     * title.
     */
    protected ArrayList<String> titles;

    public Object initWithPath(String path) {
        // If it's a relative path, assume it's relative to the main bundle
        if (path.startsWith("/") == false) {
            path = StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), path);
        }
        return initWithURL(URLUtils.fileURLWithPath(path));
    }

    public Object initWithURL(URL url) {
        EPUBContainer container = new EPUBContainer(url);
        return initWithContainer(container);
    }

    public Object initWithContainer(EPUBContainer container) {
        URL packageURL = container.rootURL();
        OPFPackage opfPackage = new OPFPackage(packageURL);
        return initWithPackage(opfPackage);
    }

    /**
     * Spine order sets page order, so the first spine item becomes page 0; calling this again
     * replaces both lists.
     */
    public Object initWithPackage(OPFPackage opfPackage) {
        urls = new ArrayList<URL>();

        // Now process the spine, using the package to find the items
        for (OPFItem item : opfPackage.spine()) {
            urls.add(item.href());
        }

        // Work out titles
        titles = new ArrayList<String>(urls.size());
        NCXFile ncxFile = new NCXFile(opfPackage.ncxURL());
        for (int i = 0; i < urls.size(); i++) {
            String title = ncxFile.titleForURL(urls.get(i));
            // A page the NCX has no title for gets an empty string, so titles stays aligned with
            // urls and titleForPageNumber returns null only for out-of-range pages.
            if (title == null) {
                title = "";
            }
            titles.add(title);
        }

        return this;
    }

    @Override
    public int numberOfPages() {
        return urls.size();
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        // Indexes equal to or past the page count return null instead of reaching the list.
        if (pageNumber >= numberOfPages()) {
            return null;
        }
        return urls.get(pageNumber);
    }

    @Override
    public int pageNumberForURL(URL url) {
        // Compare paths but not fragments - do loose comparison
        String path = url.getPath();
        // This compares the query part; the part after '#' is ignored.
        String query = url.getQuery();
        int pageNumber = -1;
        // The loop stops at the first match, so if the spine lists a path twice the earlier page
        // wins, and -1 means no page matched; for example ch2.html?v=1#s3 matches a page
        // ch2.html?v=1 but not ch2.html.
        for (int i = 0; (pageNumber == -1) && (i < urls.size()); i++) {
            URL pageURL = urlForPageNumber(i);
            if (pageURL.getPath().equals(path)) {
                String pageQuery = pageURL.getQuery();
                // Queries match when both are absent or both are present and equal; a query on
                // only one side fails the match.
                if (((query == null) && (pageQuery == null)) || ((pageQuery != null) && pageQuery.equals(query))) {
                    pageNumber = i;
                }
            }
        }
        return pageNumber;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // DocumentExtendedDataSource methods

    @Override
    public URL linkForPageNumber(int pageNumber, String rel) {
        // Of the metadata lookups in this section, only titles is filled in from the EPUB; each of
        // the others returns null.
        return null;
    }

    @Override
    public ArrayList<URL> linksForPageNumber(int pageNumber, String rel) {
        return null;
    }

    @Override
    public String titleForPageNumber(int pageNumber) {
        if (pageNumber >= numberOfPages()) {
            return null;
        }
        return titles.get(pageNumber);
    }

    @Override
    public String authorForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public Date dateForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public String summaryForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public URL externalURLForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public String sectionForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public String pageTypeForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public String uniqueIdForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public Dictionary propertiesForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public ArrayList propertiesForPageNumber(int pageNumber, String namespace) {
        return null;
    }

    @Override
    public Dictionary relatedLinksForPageNumber(int pageNumber) {
        return null;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Object management

    protected Object init() {
        return this;
    }


}
