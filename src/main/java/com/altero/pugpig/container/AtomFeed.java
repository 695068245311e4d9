/*
 * Loads an Atom feed from a path, URL or byte array and picks out its entries. The byte
 * constructor parses, registers the atom and tombstone prefixes, then runs the entry query once
 * and caches the nodes. Entries are wrapped on demand and read their fields back through this
 * parser.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

import org.w3c.dom.Node;

public class AtomFeed extends XMLDOMParser {
    protected Node[] entries;
    
    protected AtomFeed() {
    }

    public AtomFeed(String path) {
        this(URLUtils.fileURLWithPath(path));
    }
    
    public AtomFeed(URL url) {
        // The base URL is set after parsing, so relative links read later resolve against the
        // feed's own location.
        this(DataUtils.dataWithContentsOfURL(url));
        setBaseURL(url);
    }

    public AtomFeed(byte[] data) {
        super(data);
        registerNamespacePrefix("atom", "http://www.w3.org/2005/Atom");
        registerNamespacePrefix("at", "http://purl.org/atompub/tombstones/1.0");
        this.entries = nodesFromQuery("/atom:feed/atom:entry|/atom:feed/at:deleted-entry");
    }
    
    public int numberOfEntries() {
        return entries != null ? entries.length : 0;
    }
    
    public AtomEntry entryAtIndex(int index) {
        // No bounds check: index must lie in 0..numberOfEntries()-1. A new wrapper is made on
        // every call.
        return new AtomEntry(this, entries[index]);
    }
}
