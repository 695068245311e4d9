/*
 * Makes each file in one directory whose name ends with a given extension into a page, in the
 * order the filtered directory listing returns them. A relative path is resolved against the
 * bundle path first, and the default extension is html. Lookups by number or URL then index into
 * the resulting list.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

// The LocalFileDataSource is a simple data source that allows an array
// of files in a local directory to be loaded sequentially

public class LocalFileDataSource implements DocumentDataSource {
    // Instance variables
    protected ArrayList<URL> urls;

    public Object initWithPath(String path) {
        return initWithPath(path, "html");
    }

    public Object initWithPath(String path, String extension) {
        urls = new ArrayList<URL>();

        if (path.startsWith("/") == false) {
            path = StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), path);
        }

        ArrayList<String> files = FileManager.contentsOfDirectoryAtPath(path);
        // The dot is added here, so the extension is passed without it: html gives the suffix
        // .html.
        String suffix = String.format(".%s", extension);
        files = ArrayUtils.filteredStringArrayBySuffix(files, suffix);
        for (String file : files) {
            // Each URL is built from the resolved directory path plus the file name.
            URL url = URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(path, file));
            urls.add(url);
        }

        return this;
    }

    @Override
    public int numberOfPages() {
        return urls.size();
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        if (pageNumber >= numberOfPages()) {
            return null;
        }
        return urls.get(pageNumber);
    }

    @Override
    public int pageNumberForURL(URL url) {
        // Compare paths but not fragments - do loose comparison
        String path = url.getPath();
        // Unlike the other data sources, only the path is compared, so the query and the fragment
        // are both ignored; the first matching file wins and -1 means none.
        int pageNumber = -1;
        for (int i = 0; (pageNumber == -1) && (i < urls.size()); i++) {
            if (urlForPageNumber(i).getPath().equals(path)) {
                pageNumber = i;
            }
        }
        return pageNumber;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Object management

    protected Object init() {
        return this;
    }


}
