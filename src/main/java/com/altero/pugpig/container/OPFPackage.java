/*
 * Parses an EPUB OPF package document. The byte constructor registers the opf and dc prefixes,
 * runs the manifest and linear-spine queries once and keeps the nodes. It also builds the XPath
 * for the NCX href from the spine's toc id. manifest() and spine() wrap the cached nodes in
 * OPFItemArray; spine supplies a block that resolves each itemref to its manifest item.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

import org.w3c.dom.Node;

public class OPFPackage extends XMLDOMParser {
    protected Node[] manifestQuery;
    protected String ncxQuery;
    protected Node[] spineQuery;

    protected OPFPackage() {
    }

    public OPFPackage(String path) {
        this(URLUtils.fileURLWithPath(path));
    }
    
    public OPFPackage(URL url) {
        this(DataUtils.dataWithContentsOfURL(url));
        setBaseURL(url);
    }

    public OPFPackage(byte[] data) {
        super(data);
        registerNamespacePrefix("opf", "http://www.idpf.org/2007/opf");
        registerNamespacePrefix("dc", "http://purl.org/dc/elements/1.1/");
        setManifestQuery(nodesFromQuery("/opf:package/opf:manifest/opf:item"));
        // Spine itemrefs marked linear="no" are left out; those with no linear attribute are kept.
        setSpineQuery(nodesFromQuery("/opf:package/opf:spine/opf:itemref[not(@linear) or @linear = 'yes']"));

        // NCX location
        setNcxQuery(String.format("/opf:package/opf:manifest/opf:item[@id='%s']/@href",
                                  stringFromQuery("/opf:package/opf:spine/@toc")));
    }

    //manifest
    void setManifestQuery(Node[] newManifestQuery) {
        this.manifestQuery = newManifestQuery;
    }

    Node[] manifestQuery() {
        return manifestQuery;
    }

    //spine
    void setSpineQuery(Node[] newSpineQuery) {
        this.spineQuery = newSpineQuery;
    }

    Node[] spineQuery() {
        return spineQuery;
    }

    private void setNcxQuery(String newNCXQuery) {
        ncxQuery = newNCXQuery;
    }

    private String ncxQuery() {
        return ncxQuery;
    }
    

    // Public methods
    
    //  Returns an array of all manifest items.
    public OPFItemArray manifest() {
        return new OPFItemArray(this, manifestQuery, null);
    }
    
    //  Returns an array of all items in the 'spine'.
    public OPFItemArray spine() {
        return new OPFItemArray(this, spineQuery, new OPFItemQueryBlock() {
            @Override
            public Node run(OPFPackage opfp, Node node) {
                // idref is read relative to the itemref node; the manifest lookup then uses an
                // absolute path from the document root.
                String id = opfp.stringFromQuery("@idref", node); 
                return opfp.nodeFromQuery(String.format("/opf:package/opf:manifest/opf:item[@id='%s']", id));
            }
        });
    }
    //  Returns the URL of the NCX table of contents.
    public URL ncxURL() {
        return urlFromQuery(ncxQuery);
    }

}
