/*
 * Reads OPDS catalog fields from an Atom entry, using the same feed and node as the entry it
 * wraps. Each accessor matches links by their OPDS rel value and optional media type, or reads a
 * date or draft flag, through the inherited query helpers.
 */
package com.altero.pugpig.container;

import java.net.URL;
import java.util.Date;

public class OPDSEntry extends AtomEntry {
    OPDSEntry(AtomEntry entry) {
        super(entry.feed, entry.node);
    }
    
    public URL acquisitionLink() {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/acquisition']/@href");
    }

    public URL acquisitionLinkOfType(String type) {
        // The type is put inside a single-quoted literal, e.g. "application/epub+zip".
        return super.urlFromQuery(String.format(
                "atom:link[@rel='http://opds-spec.org/acquisition' and @type='%s']/@href", type));
    }

    public URL acquisitionBuyLink() {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/acquisition/buy']/@href");
    }
    
    public URL acquisitionBuyLinkOfType(String type) {
        return super.urlFromQuery(String.format("atom:link[@rel='http://opds-spec.org/acquisition/buy' and @type='%s']/@href", type));
    }
    
    public URL imageLink() {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/image']/@href");
    }

    public URL thumbnailLink() {
        return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/image/thumbnail']/@href");
    }

    public Date issuedDate() {
        return super.dateFromQuery("dcterms:issued");
    }
    
    public boolean draft() {
        String value = super.stringFromQuery("app:control/app:draft");
        // Any case of "yes" means draft; a missing element or any other value gives false.
        return value != null && value.compareToIgnoreCase("yes") == 0;
    }
}
