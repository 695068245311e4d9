/*
 * Reads the NCX at the given URL. For each navigation point that has a content link, it keeps the
 * label and the path of the page the point opens.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * An EPUB NCX table of contents: the title of each navigation point's page.
 */
public class NCXFile extends XMLDOMParser {

    protected ArrayList<String> titles = new ArrayList<String>();
    /**
     * Parallel lists: the title at index i belongs to the path at index i.
     */
    protected ArrayList<String> paths = new ArrayList<String>();

    public NCXFile(URL ncxURL) {
        super(ncxURL != null ? DataUtils.dataWithContentsOfURL(ncxURL) : null);
        setBaseURL(ncxURL);
        registerNamespacePrefix("ncx", "http://www.daisy.org/z3986/2005/ncx/");

        // The descendant query also picks up nested points, in document order.
        Node[] navPoints = nodesFromQuery("/ncx:ncx/ncx:navMap//ncx:navPoint");
        if (navPoints != null) {
            for (Node navPoint : navPoints) {
                URL src = urlFromQuery("ncx:content/@src", navPoint);
                // Points without a src are skipped before either list is touched, which keeps the
                // two lists in step.
                if (src == null)
                    continue;
                String title = stringFromQuery("ncx:navLabel/ncx:text", navPoint);
                titles.add(title != null ? title : "");
                // Only the path is kept, so .../ch1.html#s2 is stored as .../ch1.html.
                paths.add(src.getPath());
            }
        }
    }

    // first label whose page has the URL's path (fragment ignored), or null
    public String titleForURL(URL url) {
        if (url == null)
            return null;
        int idx = paths.indexOf(url.getPath());
        return idx >= 0 ? titles.get(idx) : null;
    }
}
