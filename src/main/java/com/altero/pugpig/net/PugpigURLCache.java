/*
 * Stores downloaded assets as flat files under one base directory, one per URL. Each file is named
 * by an MD5 digest of the URL's escaped path plus query, and a sibling ".plist" file holds the
 * URL's response headers. Every accessor goes through filePathForURL, so a URL's data, headers and
 * modification date all share one key. Writers go through prepareToSaveAssetURL, which creates the
 * parent directory and deletes any old file before new content is written, moved or copied.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class PugpigURLCache extends DocumentCache {
    protected String basePath;

    public PugpigURLCache(String basePath) {
        super(basePath);
        setBasePath(basePath);
    }

    private void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Returns false at the first regular file directly under basePath; if basePath holds only
     * subdirectories, the cache counts as empty.
     */
    public boolean isEmpty() {
        // Check if there are any files
        ArrayList<String> subpathsList = FileManager.contentsOfDirectoryAtPath(basePath);
        for (int i = 0; i < subpathsList.size(); i++) {
            String subpath = subpathsList.get(i);
            if (FileManager.isFileAtPath(StringUtils.stringByAppendingPathComponent(basePath, subpath))) {
                return false;
            }
        }
        return true;
    }

    public URL cacheURLForURL(URL url) {
        return PugpigURLCacheProtocol.cacheURLForURL(url, this);
    }

    /**
     * Scheme, host and fragment play no part in the key, so URLs that differ only in host share
     * one file. Example: path "/a/b.html" with query "x=1" is digested as the escaped path
     * followed by "?x=1", and the hex digest is joined to basePath.
     */
    public String filePathForURL(URL url) {
        String component = StringUtils.stringByAddingPercentEscapes(url.getPath(), "UTF-8");
        String querystring = url.getQuery();
        if (querystring != null) {
            component = String.format("%s?%s", component, querystring);
        }
        component = StringUtils.MD5DigestString(component);
        return StringUtils.stringByAppendingPathComponent(basePath, component);
    }

    public byte[] dataForURL(URL url) {
        String filePath = filePathForURL(url);
        return DataUtils.dataWithContentsOfFile(filePath);
    }

    public boolean setData(byte[] data, URL url) {
        String filePath = prepareToSaveAssetURL(url);
        return DataUtils.writeToFile(data, filePath);
    }

    /**
     * The source is moved, so on success it no longer exists at sourcePath; copyDataFromFile below
     * leaves it in place.
     */
    public boolean setDataFromFile(String sourcePath, URL url) {
        String filePath = prepareToSaveAssetURL(url);
        return FileManager.moveItemAtPath(sourcePath, filePath);
    }

    public boolean copyDataFromFile(String sourcePath, URL url) {
        String filePath = prepareToSaveAssetURL(url);
        return FileManager.copyItemAtPath(sourcePath, filePath);
    }

    public Dictionary headerFieldsForURL(URL url) {
        return Dictionary.withContentsOfFile(pathForHeaderForURL(url));
    }

    /**
     * A null dictionary still writes an empty header file.
     */
    public void setHeaderFields(Dictionary dictionary, URL url) {
        if (dictionary == null) {
            dictionary = new Dictionary();
        }

        dictionary.writeToFile(pathForHeaderForURL(url));
    }

    /**
     * Reads the timestamp of the data file, not of the header file.
     */
    public Date lastModifiedDateForURL(URL url) {
        String filePath = filePathForURL(url);
        return FileManager.modificationDateOfItemAtPath(filePath);
    }

    /**
     * Storing data through setData or the file methods resets the file's timestamp, so call this
     * after storing. A null date leaves the timestamp as it is.
     */
    public void setLastModifiedDate(Date lastModified, URL url) {
        if (lastModified != null) {
            String filePath = filePathForURL(url);
            FileManager.setModificationDateOfItemAtPath(filePath, lastModified);
        }
    }

    private String pathForHeaderForURL(URL url) {
        String path = filePathForURL(url);
        return StringUtils.stringByAppendingPathExtension(path, "plist");
    }

    private String prepareToSaveAssetURL(URL url) {
        String filePath = filePathForURL(url);
        FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(filePath), true);
        if (FileManager.isFileAtPath(filePath)) {
            FileManager.removeItemAtPath(filePath);
        }
        return filePath;
    }

    public boolean removeURL(URL url) {
        return false;
    }
}
