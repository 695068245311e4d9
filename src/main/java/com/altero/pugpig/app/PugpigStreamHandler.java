/*
 * Lets URLs with the schemes it is registered for be built and parsed. Any attempt to open one
 * fails with an IOException that names the protocol and the URL.
 */
package com.altero.pugpig.app;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Makes app and deep-link schemes (pugpig:, mailto:, tel: ...) parseable as java.net.URL. These
 * URLs are routed by the app, never fetched, so no connection can be opened on them.
 */
public class PugpigStreamHandler extends URLStreamHandler {

    public PugpigStreamHandler() {
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        throw new IOException("No connection for " + u.getProtocol() + " URLs: " + u);
    }
}
