/*
 * Runs a command that a page sends as a URL, together with the document control it came from.
 */
package com.altero.pugpig.jsbridge;

import com.altero.pugpig.ui.PagedDocControl;

import java.net.URL;

/**
 * A bridge command run from a page; implementers need a public no-argument constructor.
 */
public interface JavascriptBridgeInterface {
    void didExecuteCommand(PagedDocControl control, URL url);
}
