/*
 * Holds a process-wide map from lower-cased protocol to handler class and builds a
 * URLStreamHandler from it when the platform asks. Lookups read the map on each request, and all
 * access to the map is guarded by the map's own lock.
 */
package com.altero.pugpig.app;

import com.altero.pugpig.util.PPLog;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

/**
 * A registry from protocol to URLStreamHandler class, installed once with
 * URL.setURLStreamHandlerFactory. Unregistered protocols give null, so the platform handlers
 * (http, https, file, jar) still serve them.
 */
public class PugpigStreamHandlerFactory implements URLStreamHandlerFactory {
    private static PugpigStreamHandlerFactory instance;
    /**
     * Static, so registrations belong to the class and not to the singleton instance.
     */
    private static final HashMap<String, Class<? extends URLStreamHandler>> handlers = new HashMap<>();

    private PugpigStreamHandlerFactory() {
    }

    public static synchronized PugpigStreamHandlerFactory getInstance() {
        if (instance == null)
            instance = new PugpigStreamHandlerFactory();
        return instance;
    }

    public static void registerProtocolHandler(String protocol, Class<? extends URLStreamHandler> handler) {
        if (protocol == null || handler == null)
            return;
        synchronized (handlers) {
            // Keys are lower-cased here and again at lookup, so "MAILTO" and "mailto" share one
            // entry; a second registration for a protocol replaces the first.
            handlers.put(protocol.toLowerCase(), handler);
        }
    }

    public static void unregisterProtocolHandler(String protocol) {
        if (protocol == null)
            return;
        synchronized (handlers) {
            handlers.remove(protocol.toLowerCase());
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol == null)
            return null;
        Class<? extends URLStreamHandler> cls;
        synchronized (handlers) {
            cls = handlers.get(protocol.toLowerCase());
        }
        if (cls == null)
            return null;
        try {
            // A new handler is made on every call through the no-argument constructor; a class
            // without one ends up in the catch.
            return cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            PPLog.Log("PugpigStreamHandlerFactory: cannot create %s for %s: %s", cls.getName(), protocol, e);
            // Null after a failure gives the same platform fallback as an unregistered protocol.
            return null;
        }
    }
}
