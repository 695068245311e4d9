/*
 * Wraps one entry or tombstone node of an AtomFeed and reads its fields by XPath. Each accessor
 * builds a query relative to that node and hands it, with the node as context, to the owning feed.
 * The feed holds the namespace prefixes and the base URL, so string, URL and date conversion all
 * happen there. Category and attribute helpers gather several matching nodes into lists.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AtomEntry {
    protected AtomFeed feed;
    protected Node node;

    /**
     * Package-private: entries are made by AtomFeed.entryAtIndex from the feed's cached nodes, so
     * feed and node always belong together.
     */
    AtomEntry(AtomFeed feed, Node node) {
        super();
        this.feed = feed;
        this.node = node;
    }
    
    public AtomFeed feed() {
        return feed;
    }

    public Node node() {
        return node;
    }

    public String title() {
        return stringFromQuery("atom:title");
    }
    
    public String summary() {
        return stringFromQuery("atom:summary");
    }

    public String author() {
        return stringFromQuery("atom:author/atom:name");
    }

    public URL alternateLink() {
        // Matches a link with rel='alternate' and also a link with no rel attribute at all.
        return urlFromQuery("atom:link[@rel='alternate' or not(@rel)]/@href");
    }

    public URL relatedLinkOfType(String type) {
        // The type goes inside a single-quoted XPath literal, so "text/html" gives
        // atom:link[@rel='related' and @type='text/html']/@href.
        return urlFromQuery(String.format("atom:link[@rel='related' and @type='%s']/@href", type));
    }
    
    public Date updatedDate() {
        return dateFromQuery("atom:updated");
    }

    public Date publishedDate() {
        return dateFromQuery("atom:published");
    }

    public Date validityDate() {
        return dateFromQuery("dcterms:valid");
    }

    public String uniqueId() {
        return stringFromQuery("atom:id");
    }

    /**
     * Passing a null scheme selects every atom:category child, whatever its scheme.
     */
    public ArrayList<String> categories() {
        return categoriesWithScheme(null);
    }

    public String category() {
        return categoryWithScheme(null);
    }

    public ArrayList<String> categoriesWithScheme(String scheme) {
        // A scheme of "sections" gives atom:category[@scheme='sections'], and null gives plain
        // atom:category.
        String query = scheme != null ? String.format("atom:category[@scheme='%s']", scheme) : "atom:category";
        ArrayList<String> categories = null;
        Node[] nodes = feed.nodesFromQuery(query, node);
        // With no matching category the result is null, not an empty list.
        if (nodes != null && nodes.length != 0) {
            int count = nodes.length;
            categories = new ArrayList<>(count);
            // Each category adds the value of its own term attribute, evaluated with that category
            // node as context.
            for (Node n: nodes)
                categories.add(feed.stringFromQuery("@term", n));
        }
        return categories;
    }

    public String categoryWithScheme(String scheme) {
        ArrayList<String> categories = categoriesWithScheme(scheme);
        // Takes the first term that categoriesWithScheme returned, or null when there is none.
        return categories != null && categories.size() > 0 ? categories.get(0) : null;
    }

    public boolean deletedEntry() {
        // True for tombstones picked up by the feed's at:deleted-entry query; only the local name
        // is compared, so the prefix makes no difference.
        return node.getLocalName().equals("deleted-entry");
    }

    public String deletedUniqueId() {
        // On a tombstone the ref attribute holds the id of the removed entry.
        return stringFromQuery("@ref");
    }

    public Date deletedDate() {
        return dateFromQuery("@when");
    }


    //    Utils
    public String stringFromQuery(String query) {
        return feed.stringFromQuery(query, node);
    }

    public URL urlFromQuery(String query) {
        return feed.urlFromQuery(query, node);
    }

    public Date dateFromQuery(String query) {
        return feed.dateFromQuery(query, node);
    }

    /**
     * Returns one Dictionary for each matched node that has at least one attribute, or null when
     * nothing matched; nodes with no attributes add nothing, so positions need not line up with
     * the matched nodes.
     */
    public ArrayList attributesForNodeFromQuery(String query) {
        ArrayList attributes = null;
        Node[]  nodes = feed.nodesFromQuery(query, node);
        if (nodes != null && nodes.length != 0) {
            int count = nodes.length;
            attributes = null;
            for (int i=0; i<count; i++) {
                NamedNodeMap list  = nodes[i].getAttributes();
                Dictionary d = null;
                for (int j=0; j<list.getLength(); j++) {
                    Attr attr = (Attr)list.item(j);
                    String key = attr.getName();
                    String value = attr.getValue();
                    if (key != null && value != null) {
                        if (d == null) {
                            if (attributes == null) attributes = new ArrayList(count);
                            d = new Dictionary();
                            attributes.add(d);
                        }
                        // The value comes first and the key second.
                        d.setObject(value, key);
                    }
                }
            }
        }
        return attributes;
    }
}
