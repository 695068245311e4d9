/*
 * Lets URLs with schemes that have no real protocol be built as java.net.URL objects, but refuses
 * to open them: every openConnection call fails with an IOException naming the protocol and the
 * URL.
 */
package com.altero.pugpig.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Lets internal-http(s) and external-http(s) URLs parse; they are rewritten before any fetch,
 * so no connection is opened on them.
 */
public class PPDummyStreamHandler extends URLStreamHandler {

    public PPDummyStreamHandler() {
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        throw new IOException("No connection for " + u.getProtocol() + " URLs: " + u);
    }
}
