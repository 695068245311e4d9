/*
 * Static helpers over java.net.URL for parsing, resolving, path edits, comparison and query
 * decoding; each returns null rather than throwing. Path edits run StringUtils on url.getPath(),
 * then withPath builds a new URL around the new path from the old scheme, authority and query. The
 * fragment is not carried over.
 */
package com.altero.pugpig.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Thin wrappers over java.net.URL (NSURL) that throw no checked exceptions; bad input gives null.
 */
public class URLUtils {

    /**
     * Null for null or malformed input, or a scheme with no registered handler.
     */
    public static URL URLWithString(String string) {
        if (string == null)
            return null;
        try {
            return new URL(string);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Resolves relative against base; null on failure.
     */
    public static URL URLWithString(String relative, URL base) {
        if (relative == null)
            return null;
        if (base == null)
            return URLWithString(relative);
        try {
            return new URL(base, relative);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The path is kept as is (no percent-encoding), so url.getPath() gives it back for file access.
     */
    public static URL fileURLWithPath(String path) {
        if (path == null)
            return null;
        try {
            return new URL("file", "", path);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static URL URLByAppendingPathComponent(URL url, String component) {
        if (url == null)
            return null;
        String path = StringUtils.stringByAppendingPathComponent(url.getPath(), component);
        return withPath(url, path);
    }

    /**
     * Gives the parent directory with a trailing slash, so relative links resolve inside it.
     */
    public static URL URLByDeletingLastPathComponent(URL url) {
        if (url == null)
            return null;
        String path = StringUtils.stringByDeletingLastPathComponent(url.getPath());
        // Example: a parent path that comes back as "/a" becomes "/a/", so "c.html" resolves to
        // "/a/c.html" instead of "/c.html".
        if (!path.endsWith("/"))
            path = path + "/";
        return withPath(url, path);
    }

    /**
     * Null-safe; compares the external forms, since URL.equals resolves host names.
     */
    public static boolean URLIsEqualToURL(URL a, URL b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        // Comparing the text avoids the host name lookups that URL.equals can trigger.
        return a.toExternalForm().equals(b.toExternalForm());
    }

    /**
     * The last path component, ignoring a trailing slash; "" when there is none.
     */
    public static String URLLastPathComponent(URL url) {
        if (url == null)
            return null;
        String path = url.getPath();
        if (path == null)
            return "";
        // Example: "/a/b/" gives "b", while "/" is left as is and gives "", since nothing follows
        // its only slash.
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        int i = path.lastIndexOf('/');
        return i >= 0 ? path.substring(i + 1) : path;
    }

    public static String URLPathExtension(URL url) {
        if (url == null)
            return null;
        return StringUtils.stringPathExtension(url.getPath());
    }

    /**
     * The query's name=value pairs, percent-decoded; a name with no value maps to "".
     */
    public static Dictionary URLQueryParameters(URL url) {
        Dictionary parameters = new Dictionary();
        String query = url != null ? url.getQuery() : null;
        if (query == null || query.isEmpty())
            return parameters;
        // Example: the query "a=1&b&c=x%20y" gives a → "1", b → "" and c → "x y"; empty pairs from
        // "&&" are skipped.
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int i = pair.indexOf('=');
            // Only the first '=' splits, so "k=a=b" keeps "a=b" as the value.
            String name = decode(i >= 0 ? pair.substring(0, i) : pair);
            String value = i >= 0 ? decode(pair.substring(i + 1)) : "";
            parameters.setObject(value, name);
        }
        return parameters;
    }

    /**
     * Percent-decoding as UTF-8 ("+" also gives a space); the input itself when it cannot be decoded.
     */
    public static String decode(String string) {
        if (string == null)
            return null;
        try {
            return URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return string;
        }
    }

    private static URL withPath(URL url, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(url.getProtocol()).append(':');
        String authority = url.getAuthority();
        // The authority includes user info and port; without one, as for many file URLs, the
        // result is the scheme, a colon and then the path.
        if (authority != null && !authority.isEmpty())
            sb.append("//").append(authority);
        sb.append(path);
        // The query is copied across; the fragment is not.
        if (url.getQuery() != null)
            sb.append('?').append(url.getQuery());
        try {
            return new URL(sb.toString());
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
