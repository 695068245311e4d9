package com.altero.pugpig.ui;

import java.net.URL;

/**
 * Told by a PagedDocControl about taps on links and on app command URLs in its pages.
 */
public interface PagedDocControlDelegate {
    /**
     * Returns true when the link was handled.
     */
    boolean documentDidClickLink(PagedDocControl control, URL url);

    /**
     * The host of the command URL names the command.
     */
    void documentDidExecuteCommand(PagedDocControl control, URL commandURL);
}
