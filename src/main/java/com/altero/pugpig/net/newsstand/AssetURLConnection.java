/*
 * Holds only the URL of one asset download; the no-argument constructor leaves it null for a
 * subclass to set through the protected field.
 */
package com.altero.pugpig.net.newsstand;

import java.net.URL;

/**
 * A handle for one asset download, passed to the download delegate when it fails.
 */
public class AssetURLConnection {
    protected URL url;

    public AssetURLConnection() {
    }

    public AssetURLConnection(URL url) {
        this.url = url;
    }

    public URL url() {
        return url;
    }
}
