package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the DocumentCache protocol. Assets are cached on the file system, with a hierarchy
 * matching the asset's URL path.
 * <p/>
 * <p>For example, an asset with URL http://example.com/folder/page1.html will be copied to
 * &lt;documentPath&gt;/Cache/folder/page1.html.</p>
 * <p/>
 * <p>HTTP header fields are stored in PLIST files within the same directory as the cached asset.
 * The header fields PLIST file has the same name as the cached file with a "plist" extension
 * appended to it.</p>
 */
public class FileURLCache extends DocumentCache {

    /**
     * The path of the cache folder.
     */
    protected String basePath;

    /**
     * Constructs a new FileURLCache for a document
     *
     * @param documentPath   The path of the document
     */
    public FileURLCache(String documentPath) {
        super(documentPath);
        // Every asset path is resolved under this folder, so it is created up front rather than on
        // first write.
        setBasePath(StringUtils.stringByAppendingPathComponent(documentPath, "Cache"));
    }

    private void setBasePath(String basePath) {
        this.basePath = basePath;
        FileManager.createDirectoryAtPath(this.basePath, true);
    }

    @Override
    public boolean isEmpty() {
        // True when the cache folder holds no entries at all; a folder holding only empty
        // subfolders still counts as non-empty.
        return FileManager.contentsOfDirectoryAtPath(basePath).size() == 0;
    }

    /**
     * Overridden to return a file URL for the path of the asset within the cache
     *
     * @param url the asset's URL
     * @return the asset's file URL within the document cache
     * @see DocumentCache#cacheURLForURL(URL)
     */
    public URL cacheURLForURL(URL url) {
        return URLUtils.fileURLWithPath(filePathForURL(url));
    }

    /**
     * Overridden to return the asset's URL path appended to &lt;documentPath&gt;/Cache
     *
     * @param url the asset's URL
     * @return the asset's file path within the document cache
     * @see DocumentCache#filePathForURL(URL)
     */
    public String filePathForURL(URL url) {
        String path;

        try {
            // Going through URI decodes percent escapes, so "a%20b.html" is stored as "a b.html";
            // the raw escaped path is only used when the URL is not a valid URI.
            path = url.toURI().getPath();
        } catch (URISyntaxException ex) {
            path = url.getPath();
        }

        // Host, query and fragment are dropped, so two hosts with the same path share one cache
        // file.
        String filePath = StringUtils.stringByAppendingPathComponent(basePath, path);

        return filePath;
    }

    /**
     * @return the data associated with the cached file, or null if the file does not exist
     * @see DocumentCache#dataForURL(URL)
     */
    public byte[] dataForURL(URL url) {
        String file = filePathForURL(url);
        byte[] data = DataUtils.dataWithContentsOfFile(file);

        return data;
    }

    /**
     * Stores an asset data in the document cache. Any existing data with the same URL will
     * be overwritten, any required intermediate directories will be created.
     *
     * @return true on success, false otherwise
     * @see DocumentCache#setData(byte[], URL)
     */
    public boolean setData(final byte[] data, URL url) {
        // Any existing file is removed first, so a failed write leaves no stale copy behind.
        String file = prepareToSaveAssetURL(url);

        boolean success = DataUtils.writeToFile(data, file);

        return success;
    }

    /**
     * Stores a file in the document cache. Any existing data with the same URL will
     * be overwritten, any required intermediate directories will be created.
     *
     * @return true on success, false otherwise
     * @see DocumentCache#setDataFromFile(String, URL)
     */
    public boolean setDataFromFile(String srcPath, URL url) {
        String desPath = prepareToSaveAssetURL(url);
        // The source file is moved, not copied, so srcPath no longer exists after a successful
        // call.
        return FileManager.moveItemAtPath(srcPath, desPath);
    }

    /**
     * Copy a file in the document cache. Any existing data with the same URL will
     * be overwritten, any required intermediate directories will be created.
     *
     * @return true on success, false otherwise
     * @see DocumentCache#copyDataFromFile(String, URL)
     */
    public boolean copyDataFromFile(String srcPath, URL url) {
        String desPath = prepareToSaveAssetURL(url);
        return FileManager.copyItemAtPath(srcPath, desPath);
    }

    /**
     * @return the HTTP header fields for the given asset, read from its PLIST file
     * @see DocumentCache#headerFieldsForURL(URL)
     */
    public Dictionary headerFieldsForURL(URL url) {
        String path = filePathForURL(url);
        Dictionary ret = Dictionary.withContentsOfFile(StringUtils.stringByAppendingPathExtension(path, "plist"));

        return ret;
    }

    /**
     * Sets the given dictionary as the HTTP header fields for the given asset.
     *
     * @see DocumentCache#setHeaderFields(Dictionary, URL)
     */
    public void setHeaderFields(Dictionary dictionary, URL url) {
        if (dictionary == null) {
            // A null dictionary still writes an empty plist, which replaces any headers stored
            // earlier.
            dictionary = new Dictionary();
        }

        String path = filePathForURL(url);

        dictionary.writeToFile(StringUtils.stringByAppendingPathExtension(path, "plist"));
    }

    /**
     * @return the file's modification date, or null if the file does not exist
     * @see DocumentCache#lastModifiedDateForURL(URL)
     */
    public Date lastModifiedDateForURL(URL url) {
        String path = filePathForURL(url);
        Date ret = FileManager.modificationDateOfItemAtPath(path);

        return ret;
    }

    /**
     * Sets the file's modification date to the given date.
     *
     * @see DocumentCache#setLastModifiedDate(Date, URL)
     */
    public void setLastModifiedDate(Date date, URL url) {
        // A null date leaves the stored modification date unchanged.
        if (date != null) {
            String path = filePathForURL(url);

            FileManager.setModificationDateOfItemAtPath(path, date);
        }
    }

    private String prepareToSaveAssetURL(URL url) {
        String file = filePathForURL(url);
        String dir = StringUtils.stringByDeletingLastPathComponent(file);
        // Parent folders are created so the later write, move or copy has a directory to land in.
        FileManager.createDirectoryAtPath(dir, true);

        if (FileManager.isFileAtPath(file)) {
            FileManager.removeItemAtPath(file);
        }

        return file;
    }

    /**
     * Removes the file designated by the given URL from the cache. Intermediate
     * directories on the file's path that would be rendered empty as a consequence are also removed.
     *
     * @return always true
     * @see DocumentCache#removeURL(URL)
     */
    public boolean removeURL(URL url) {
        String file = filePathForURL(url);
        String plistfile = StringUtils.stringByAppendingPathExtension(file, "plist");
        String dir = StringUtils.stringByDeletingLastPathComponent(file);

        // Only a real removal starts the folder sweep; a URL with nothing cached leaves the
        // folders untouched.
        boolean success = false;

        if (FileManager.isFileAtPath(file)) {
            success = FileManager.removeItemAtPath(file);
        }

        if (FileManager.isFileAtPath(plistfile)) {
            success |= FileManager.removeItemAtPath(plistfile);
        }

        if (success) {
            /* Sweep empty folders */
            ArrayList<String> contents = FileManager.contentsOfDirectoryAtPath(dir);

            // Climbs one level at a time and stops at the first non-empty folder; the length check
            // keeps the cache root itself from being removed.
            while (contents.isEmpty() && dir.length() > basePath.length()) {
                FileManager.removeItemAtPath(dir);

                dir = StringUtils.stringByDeletingLastPathComponent(dir);
                contents = FileManager.contentsOfDirectoryAtPath(dir);
            }
        }

        // Returns true even when nothing was removed, so callers cannot use the result to tell.
        return true;
    }

}
