package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.util.StringUtils;

/**
 * Disk image store whose image keys are derived from an MD5 digest of each page's URL path,
 * independent of the document UUID.
 */
public class ScrapbookDiskImageStore extends DiskImageStore {
    protected final DocumentExtendedDataSource dataSource;

    ScrapbookDiskImageStore(String path, DocumentExtendedDataSource dataSource) {
        super(path);
        this.dataSource = dataSource;
    }

    /**
     * Keys depend only on the page URL path, so the same path gives the same image name across
     * documents. For example, page 3 with suffix "thumb" gives "<md5 of path>-thumb".
     */
    @Override
    protected String keyForPageNumber(int pageNumber, String imageSuffix) {
        // note that the UUID is not used here
        return String.format("%s-%s", uniqueNameFromString(dataSource.urlForPageNumber(pageNumber).getPath()), imageSuffix);
    }

    private static String uniqueNameFromString(String name) { return StringUtils.MD5DigestString(name); }
}
