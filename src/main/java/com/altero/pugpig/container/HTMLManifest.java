/*
 * Reads an HTML5 cache manifest and keeps the entries listed in its CACHE sections. The text is
 * split into lines, checked for the header, then scanned with a flag that tracks the current
 * section. The kept lines are resolved into URLs against the base URL only when cacheURLs is
 * called.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class HTMLManifest {
    protected URL baseURL;
    protected ArrayList<String> cacheLines;
    
    protected HTMLManifest() {
    }

    public HTMLManifest(String path) {
        this(URLUtils.fileURLWithPath(path));
    }
    
    /**
     * cacheURLs reads baseURL only when called, so setting it after parsing still takes effect.
     */
    public HTMLManifest(URL url) {
        this(DataUtils.dataWithContentsOfURL(url));
        setBaseURL(url);
    }

    public HTMLManifest(byte[] data) {
        // Parses an HTML5 cache manifest.  If the data is not a valid cache manifest then cacheLines stays null.
        String string = StringUtils.stringWithData(data, "UTF-8");
        if (string != null) {
            ArrayList<String> lines = StringUtils.componentsSeparatedByNewlineCharacters(string);
            if (!lines.isEmpty()) {
                String firstLine = lines.get(0);
                if (firstLine.startsWith("CACHE MANIFEST")
                    && (firstLine.length() == 14 || isWhitespaceCharacter(firstLine.charAt(14)))) {
                    cacheLines = new ArrayList<>();
                    // Entries that come before any section header count as CACHE entries.
                    boolean readingCache = true;
                    for (int i=1; i<lines.size(); i++) {
                        String line = StringUtils.stringByTrimmingWhitespaceCharacters(lines.get(i));
                        if (line.startsWith("#") || line.length() == 0) {
                            // Skip comments and blank lines
                        } else if (line.equals("CACHE:")) {
                            readingCache = true;
                        } else if (line.equals("NETWORK:") || line.equals("FALLBACK:")) {
                            // Lines under NETWORK or FALLBACK are dropped; any other text, even an
                            // unknown header, counts as an entry of the current section.
                            readingCache = false;
                        } else {
                            String node = line;
                            if (readingCache) {
                                // Normalise backslashes to forward slashes.
                                node = node.replace("\\", "/");
                                cacheLines.add(node);
                            }
                        }
                    }
                }
            }
        }
    }
    
    public void setBaseURL(URL baseURL) {
        this.baseURL = baseURL;
    }

    public URL baseURL() {
        return baseURL;
    }
    
    public ArrayList<URL> cacheURLs() {
        // Null means the data was not a valid manifest; a valid manifest with no entries gives an
        // empty list.
        if (cacheLines == null)
            return null;
        ArrayList<URL> urls = new ArrayList<>(cacheLines.size());
        for (int i=0; i<cacheLines.size(); i++) {
            URL url = URLUtils.URLWithString(cacheLines.get(i), baseURL);
            // Lines that URLUtils cannot turn into a URL are left out, so the result may be
            // shorter than cacheLines.
            if (url != null)
                urls.add(url);
        }
        return urls;
    }
    
    private boolean isWhitespaceCharacter(char c) {
        return (c == ' ' || c == '\t');
    }
}
