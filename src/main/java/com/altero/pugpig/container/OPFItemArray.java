/*
 * Builds one OPFItem per node, all sharing the same package and query block; a null node array
 * gives an empty list.
 */
package com.altero.pugpig.container;

import org.w3c.dom.Node;

import java.util.ArrayList;

/**
 * The items of an OPF package, in document order.
 */
public class OPFItemArray extends ArrayList<OPFItem> {

    OPFItemArray(OPFPackage pkg, Node[] nodes, OPFItemQueryBlock block) {
        super(nodes != null ? nodes.length : 0);
        if (nodes != null) {
            for (Node node : nodes)
                add(new OPFItem(pkg, node, block));
        }
    }
}
