/*
 * Keeps a per-document local copy of remote assets. Subclasses supply the storage of bodies, file
 * paths, header fields and file dates through the abstract methods. This base class builds
 * freshness checks, conditional downloads and zip unpacking on top of that storage. downloadURL
 * sends validators taken from the stored headers, and a new body goes through storeResponse, which
 * writes the body first, then the headers, then the date. isURLStale later reads that date and
 * those headers back.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Local store of a document's downloaded assets, keyed by their remote URLs, with the response
 * header fields kept beside each asset.
 */
public abstract class DocumentCache {

    /**
     * Set once by the constructor and only stored here; how it is used is up to subclasses.
     */
    protected String documentPath;

    protected DocumentCache(String documentPath) {
        this.documentPath = documentPath;
    }

    /**
     * Needs a public constructor taking one String. Any reflection failure, including an exception
     * thrown by that constructor, is rethrown as an unchecked Error.
     */
    public static DocumentCache newInstance(Class<? extends DocumentCache> cacheClass, String documentPath) {
        try {
            return cacheClass.getConstructor(String.class).newInstance(documentPath);
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    public abstract boolean isEmpty();

    public abstract URL cacheURLForURL(URL url);

    public abstract String filePathForURL(URL url);

    public abstract byte[] dataForURL(URL url);

    public abstract boolean setData(byte[] data, URL url);

    // moves the file into the cache
    public abstract boolean setDataFromFile(String srcPath, URL url);

    public abstract boolean copyDataFromFile(String srcPath, URL url);

    public abstract Dictionary headerFieldsForURL(URL url);

    public abstract void setHeaderFields(Dictionary headers, URL url);

    public abstract Date lastModifiedDateForURL(URL url);

    public abstract void setLastModifiedDate(Date date, URL url);

    public abstract boolean removeURL(URL url);

    /**
     * True when nothing is cached for the URL, or when the stored headers (Cache-Control max-age,
     * else Expires) say the copy has expired, or give no freshness at all.
     */
    public boolean isURLStale(URL url) {
        // A missing stored date counts as nothing cached, so the URL is stale before any header is
        // read.
        Date fileDate = lastModifiedDateForURL(url);
        if (fileDate == null)
            return true;

        Dictionary headers = headerFieldsForURL(url);
        if (headers == null)
            return true;

        Date now = new Date();
        String cacheControl = headerField(headers, "Cache-Control");
        if (cacheControl != null) {
            // Directives are checked in order. A no-cache or no-store that comes before max-age
            // returns at once. The first max-age decides the result, so directives after it are
            // never read.
            for (String part : cacheControl.split(",")) {
                part = part.trim().toLowerCase(Locale.US);
                if (part.equals("no-cache") || part.equals("no-store"))
                    return true;
                if (part.startsWith("max-age=")) {
                    long maxAge = StringUtils.stringIntegerValue(part.substring(8));
                    Date responseDate = httpDate(headerField(headers, "Date"));
                    // the Date header, else the time the file was stored
                    Date base = responseDate != null ? responseDate : fileDate;
                    // Example: max-age=3600 with a Date header of 10:00:00 GMT stays fresh through
                    // 11:00:00 and is stale only after that instant.
                    return now.getTime() > base.getTime() + maxAge * 1000L;
                }
            }
        }

        // Reached only when Cache-Control is absent or has no max-age. The copy is stale at or
        // after the Expires instant.
        Date expires = httpDate(headerField(headers, "Expires"));
        if (expires != null)
            return !now.before(expires);

        // With neither header usable, the copy is always treated as stale, so every check asks for
        // a refetch.
        return true;
    }

    /**
     * Conditional GET of the URL into this cache (If-Modified-Since / If-None-Match from the stored
     * headers). A 304 leaves the copy as it is. The completion gets the success, on the main thread.
     */
    public void downloadURL(final URL url, final RunnableWith<Boolean> completion) {
        URLRequest req = new URLRequest(url);
        // Validators are sent only when a stored date exists, and their values are copied exactly
        // as they were stored.
        if (lastModifiedDateForURL(url) != null) {
            Dictionary headers = headerFieldsForURL(url);
            if (headers != null) {
                String lastModified = headerField(headers, "Last-Modified");
                String etag = headerField(headers, "ETag");
                if (lastModified != null)
                    req.setHTTPHeaderField("If-Modified-Since", lastModified);
                if (etag != null)
                    req.setHTTPHeaderField("If-None-Match", etag);
            }
        }

        new AsynchronousDownloader(req, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                boolean success = false;
                // An error, a missing response or missing data gives false. A 304 keeps the
                // existing copy. Every other status stores the body as a new copy.
                if (error == null && data != null && response != null) {
                    if (response.statusCode() == 304) {
                        success = true;
                    } else {
                        success = storeResponse(response, data, url);
                    }
                }
                if (completion != null)
                    completion.run(success);
            }
        });
    }

    // Writes a fetched body and its headers; the Last-Modified header becomes the file date.
    boolean storeResponse(URLResponse response, byte[] data, URL url) {
        // Headers and date are written only after the body is stored, so a failed write leaves the
        // earlier metadata in place.
        if (!setData(data, url))
            return false;
        setHeaderFields(response.allHeaderFields(), url);
        // If Last-Modified is missing or does not parse, null is passed as the date.
        setLastModifiedDate(httpDate(response.headerField("Last-Modified")), url);
        return true;
    }

    /**
     * Unpacks the cached zip into destinationPath; false on any error or when it holds no entries.
     */
    public boolean unzipURL(URL zipURL, String destinationPath) {
        String zipPath = filePathForURL(zipURL);
        if (zipPath == null || !FileManager.isFileAtPath(zipPath))
            return false;

        byte[] buf = new byte[16384];
        try {
            // Each entry's canonical path must equal this root or lie beneath it, so an entry such
            // as "../x" is rejected.
            String destRoot = new File(destinationPath).getCanonicalPath();
            InputStream fin = new FileInputStream(zipPath);
            ZipInputStream zin = new ZipInputStream(fin);
            boolean unpacked = false;
            try {
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    // Set for any entry, so an archive holding only directories still returns
                    // true.
                    unpacked = true;
                    File target = new File(destinationPath, entry.getName());
                    String targetPath = target.getCanonicalPath();
                    // Returning here leaves any files already extracted from earlier entries on
                    // disk.
                    if (!targetPath.equals(destRoot) && !targetPath.startsWith(destRoot + File.separator))
                        return false;
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    target.getParentFile().mkdirs();
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                    try {
                        int n;
                        // Inside a ZipInputStream, read stops at the end of the current entry, so
                        // this loop copies one entry only.
                        while ((n = zin.read(buf)) > 0)
                            out.write(buf, 0, n);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zin.close();
            }
            return unpacked;
        } catch (Exception e) {
            // An I/O failure partway through also returns false, and any partial output is left in
            // place.
            return false;
        }
    }

    /**
     * Header names are matched case-insensitively by a linear scan. The first match in key
     * iteration order wins, and a name mapped to null returns null.
     */
    static String headerField(Dictionary headers, String name) {
        for (String key : headers.allKeys()) {
            if (key.equalsIgnoreCase(name)) {
                Object value = headers.objectForKey(key);
                return value != null ? value.toString() : null;
            }
        }
        return null;
    }

    // RFC 1123 date of an HTTP header, or null
    static Date httpDate(String value) {
        if (value == null)
            return null;
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        // Locale.US makes the English day and month names parse whatever the default locale is.
        // Other HTTP date forms do not parse and yield null.
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return fmt.parse(value.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
