/*
 * Holds a URL and a mutable dictionary of header fields for a request; nothing here opens a
 * connection.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * A GET request: the URL and the header fields to send. No I/O.
 */
public class URLRequest {

    protected URL url;
    protected Dictionary headerFields = new Dictionary();

    public URLRequest(URL url) {
        this.url = url;
    }

    public URL URL() {
        return url;
    }

    public void setHTTPHeaderField(String field, String value) {
        // A null value removes the field, so the same setter also clears headers.
        if (value == null)
            headerFields.removeObjectForKey(field);
        else
            headerFields.setObject(value, field);
    }

    public Dictionary allHTTPHeaderFields() {
        return headerFields;
    }
}
