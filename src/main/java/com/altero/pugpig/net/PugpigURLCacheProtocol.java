/*
 * Serves cached assets to a WebView through a "kgdoccache" URL scheme whose host is the numeric
 * hashCode of a DocumentCache. cacheURLForURL rewrites a web URL into that form. Later,
 * responseForURL or getInputStream parse the host back, find the matching cache among the shared
 * DocumentManager's documents, and read the stored bytes. The rewritten URL keeps the path and
 * query, which are the only parts PugpigURLCache uses for its file names, so it resolves to the
 * file saved for the original URL.
 */
package com.altero.pugpig.net;

import android.webkit.WebResourceResponse;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PugpigURLCacheProtocol extends URLConnection {

    public static class Handler extends URLStreamHandler {
        private final ClassLoader classLoader;

        public Handler() {
            classLoader = getClass().getClassLoader();
        }

        @Override
        protected URLConnection openConnection(URL u) {
            return new PugpigURLCacheProtocol(u);
        }
    }

    /**
     * Group 1 captures everything after the first slash that follows the host, including any
     * query.
     */
    private static final Pattern urlRegEx = Pattern.compile("[^:]+://[^/]+/(.*)");

    public PugpigURLCacheProtocol(URL url) {
        super(url);
    }

    @Override
    public void connect() {
    }

    public static URL cacheURLForURL(URL url, DocumentCache cache) {
        String urlString = url.toString();
        if (urlString == null) return null;

        String urlFmt = StringUtils.machineFormat("kgdoccache://%d/$1", cache.hashCode());
        Matcher m = urlRegEx.matcher(urlString);
        urlString = m.replaceAll(urlFmt);

        return URLUtils.URLWithString(urlString);
    }

    public static boolean canInitWithURL(URL url) {
        return url.getProtocol().equals("kgdoccache");
    }

    public static WebResourceResponse responseForURL(URL url) {
        DocumentCache cache = cacheForURL(url);
        if (cache == null) return null;

        byte[] data = cache.dataForURL(url);
        if (data == null) {
            Helper.Log("Asset not cached: %s", url);
        }

        Dictionary dictionary = cache.headerFieldsForURL(url);
        String mimeType = "text/html";

        if (dictionary != null) {
            String contentType = (String) dictionary.objectForKey("Content-Type");
            if (contentType != null) {
                // Only the first segment is used, so "text/css; charset=utf-8" yields "text/css";
                // without a Content-Type header the type stays "text/html".
                for (String part : StringUtils.componentsSeparatedByString(contentType, ";")) {
                    mimeType = StringUtils.stringByTrimmingWhitespaceCharacters(part);
                    break;
                }
            }
        }

        if (data != null) {
            InputStream is = new ByteArrayInputStream(data);
            return new WebResourceResponse(mimeType, "", is);
        } else {
            return null;
        }
    }

    @Override
    public InputStream getInputStream() {
        DocumentCache cache = cacheForURL(url);
        byte[] data = cache != null ? cache.dataForURL(url) : null;

        // A missing cache or missing data yields an empty stream rather than null.
        if (data == null) {
            data = new byte[]{};
        }

        return new ByteArrayInputStream(data);
    }

    /**
     * Returns null when no document's cache has a matching hash; callers here check the
     * result before use.
     */
    private static DocumentCache cacheForURL(URL url) {
        String host = url.getHost();

        // A cache can match only if the host is the decimal hash written by cacheURLForURL.
        int hash = StringUtils.stringIntegerValue(host);

        for (Document document : DocumentManager.sharedManager().documents) {
            DocumentCache cache = document.cache;

            if (cache.hashCode() == hash) {
                return cache;
            }
        }

        return null;
    }
}
