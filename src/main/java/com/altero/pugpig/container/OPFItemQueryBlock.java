/*
 * A callback each OPFItem uses to find the node its queries read.
 */
package com.altero.pugpig.container;

import org.w3c.dom.Node;

/**
 * Maps a listed node (e.g. a spine itemref) to the node an OPFItem queries; may give null.
 */
interface OPFItemQueryBlock {

    Node run(OPFPackage opfp, Node node);
}
