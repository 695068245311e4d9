/*
 * Wraps one OPF item node and reads its href and id through the owning package. An optional block
 * maps the given node to the node that is actually read.
 */
package com.altero.pugpig.container;

import java.net.URL;

import org.w3c.dom.Node;

public class OPFItem {
    protected OPFPackage pkg;
    protected Node node;

    /**
     * The block maps the given node to another one, such as a spine itemref to its manifest item;
     * with no block the node is used as it is.
     */
    OPFItem(OPFPackage pkg, Node parentNode, OPFItemQueryBlock block) {
        super();
        this.pkg = pkg;
        if (block != null)
            node = block.run(this.pkg, parentNode);
        else
            node = parentNode;
    }

    public URL href() {
        return pkg.urlFromQuery("@href", node);
    }

    public String id() {
        return pkg.stringFromQuery("@id", node);
    }
}
