/*
 * Reads an OPDS catalogue feed and hands out its entries as OPDSEntry objects.
 */
package com.altero.pugpig.container;

/**
 * An OPDS catalogue: an Atom feed whose entries are editions.
 */
public class OPDSFeed extends AtomFeed {

    public OPDSFeed(byte[] data) {
        super(data);
        // prefixes used by the entry and feed queries beyond atom/at
        registerNamespacePrefix("dcterms", "http://purl.org/dc/terms/");
        registerNamespacePrefix("app", "http://www.w3.org/2007/app");
        registerNamespacePrefix("opds", "http://opds-spec.org/2010/catalog");
    }

    @Override
    public OPDSEntry entryAtIndex(int index) {
        // Each call builds a new wrapper around the base entry.
        return new OPDSEntry(super.entryAtIndex(index));
    }
}
