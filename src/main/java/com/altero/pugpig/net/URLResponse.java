/*
 * Immutable record of what a request got back, built directly or from an opened URLConnection,
 * with helpers that read the bare content type and look headers up by name regardless of case.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * What a request got back: final URL, status and header fields. 304 means the cached copy is current.
 */
public class URLResponse {

    protected final URL url;
    protected final int statusCode;
    protected final Dictionary headerFields;

    public URLResponse(URL url, int statusCode, Dictionary headerFields) {
        this.url = url;
        this.statusCode = statusCode;
        // A null header dictionary is replaced by an empty one, so lookups never need a null
        // check.
        this.headerFields = headerFields != null ? headerFields : new Dictionary();
    }

    // Snapshot of a connection that has been opened; non-HTTP connections count as 200.
    public static URLResponse responseWithConnection(URLConnection conn) throws java.io.IOException {
        int status = 200;
        if (conn instanceof HttpURLConnection)
            status = ((HttpURLConnection) conn).getResponseCode();
        Dictionary headers = new Dictionary();
        Map<String, List<String>> fields = conn.getHeaderFields();
        if (fields != null) {
            for (Map.Entry<String, List<String>> e : fields.entrySet()) {
                // Each header keeps only its first value; the null key, which HttpURLConnection
                // uses for the status line, is skipped.
                if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty())
                    headers.setObject(e.getValue().get(0), e.getKey());
            }
        }
        // Falls back to getContentType when nothing is stored under exactly the key Content-Type.
        if (headers.objectForKey("Content-Type") == null && conn.getContentType() != null)
            headers.setObject(conn.getContentType(), "Content-Type");
        return new URLResponse(conn.getURL(), status, headers);
    }

    public URL URL() {
        return url;
    }

    public int statusCode() {
        return statusCode;
    }

    // Content-Type without its parameters
    public String MIMEType() {
        String type = headerField("Content-Type");
        if (type == null)
            return null;
        // Example: "text/html; charset=utf-8" gives "text/html".
        int semi = type.indexOf(';');
        return (semi >= 0 ? type.substring(0, semi) : type).trim();
    }

    public Dictionary allHeaderFields() {
        return headerFields;
    }

    // case-insensitive header lookup
    String headerField(String name) {
        // Linear scan over the keys; the first key that matches ignoring case wins.
        for (String key : headerFields.allKeys()) {
            if (key.equalsIgnoreCase(name))
                return (String) headerFields.objectForKey(key);
        }
        return null;
    }
}
