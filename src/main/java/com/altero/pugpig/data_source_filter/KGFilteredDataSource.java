/*
 * Shows a chosen subset of another extended data source's pages as one gap-free page list. Each
 * constructor visits every source page in ascending order and keeps the original indices its
 * predicate accepts. The first predicate gets the source and the page number; the second gets the
 * page's Atom entry. The kept indices fill a filtered-to-original list, which then fills a reverse
 * sparse map. Every per-page getter turns the filtered index into the original one and hands it to
 * the wrapped source. The static helpers fetch Atom entries from sources of either type that can
 * supply them.
 */
package com.altero.pugpig.data_source_filter;

import android.util.SparseIntArray;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Predicate;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 KGFilteredDataSource gives you a interface to work with a DocumentExtendedDataSource such that the number of pages is changed
 The logic that decides which pages get through the filter and how they are mapped is up to you.
 */

public class KGFilteredDataSource implements DocumentExtendedDataSource {

    /**
     * The wrapped source. The constructors cast the given DocumentDataSource to the extended type,
     * so any other source throws ClassCastException at construction.
     */
    protected final DocumentExtendedDataSource mSource;
    /**
     * Filtered index to original page number. It is in ascending order because source pages are
     * visited in order, so filtered order keeps source order.
     */
    protected final List<Integer> mFilteredToOriginalPageNumbers;
    /**
     * The reverse of the list above, original page number to filtered index. It is built once,
     * after the list is final, and holds keys only for kept pages.
     */
    protected SparseIntArray mOriginalToFilteredPageNumbers;

    /**
     * Callback that decides whether to keep a page. It gets the wrapped source and an original
     * (unfiltered) page number.
     */
    public interface FilterPredicate {
        boolean apply(DocumentExtendedDataSource source, int pageNo);
    }

    public KGFilteredDataSource(DocumentDataSource source, FilterPredicate predicate) {

        mSource = (DocumentExtendedDataSource)source;
        mFilteredToOriginalPageNumbers = new ArrayList<Integer>(source.numberOfPages());
        for (int i = 0; i < mSource.numberOfPages(); i++) {

            boolean add = predicate.apply(mSource, i);
            if (add) {
                if (mFilteredToOriginalPageNumbers.contains(i) == false) {
                    mFilteredToOriginalPageNumbers.add(i);
                }
            }
        }

        int numFiltered = mFilteredToOriginalPageNumbers.size();
        // Reverse map. With kept originals [0, 3, 4], the loop stores 0→0, 3→1 and 4→2.
        mOriginalToFilteredPageNumbers = new SparseIntArray(numFiltered);
        for (int i = 0; i < numFiltered; i++) {
            Integer orig = mFilteredToOriginalPageNumbers.get(i);
            mOriginalToFilteredPageNumbers.put(orig.intValue(), i);
        }
    }

    // Filters on the Atom entries of the source data source.
    public KGFilteredDataSource(DocumentDataSource source, Predicate<AtomEntry> predicate) {

        // This must be assigned before the loop, because sourceEntryForPageNumber reads mSource.
        mSource = (DocumentExtendedDataSource)source;
        mFilteredToOriginalPageNumbers = new ArrayList<Integer>(source.numberOfPages());
        for (int i = 0; i < mSource.numberOfPages(); i++) {

            // The entry comes straight from the source by original index, since no filtered
            // mapping exists yet.
            AtomEntry entry = sourceEntryForPageNumber(i);

            // NB The predicate may be applied to a null entry, if the source is some other DocumentDataSource

            boolean add = predicate.test(entry);
            if (add) {
                if (mFilteredToOriginalPageNumbers.contains(i) == false) {
                    mFilteredToOriginalPageNumbers.add(i);
                }
            }
        }

        int numFiltered = mFilteredToOriginalPageNumbers.size();
        // Same reverse-map build as the other constructor.
        mOriginalToFilteredPageNumbers = new SparseIntArray(numFiltered);
        for (int i = 0; i < numFiltered; i++) {
            Integer orig = mFilteredToOriginalPageNumbers.get(i);
            mOriginalToFilteredPageNumbers.put(orig.intValue(), i);
        }
    }

    /**
     * Only indices at or above the kept count are caught. With kept originals [0, 3, 4], 1 gives 3
     * and 3 gives -1.
     */
    public int getOriginalPageNumber(int filteredIdx) {
        if (filteredIdx < mFilteredToOriginalPageNumbers.size()) {
            return mFilteredToOriginalPageNumbers.get(filteredIdx).intValue();
        } else {
            return -1;
        }
    }

    /**
     * Original pages that were filtered out have no key, so they get the -1 default. With kept [0,
     * 3, 4], 3 gives 1 and 1 gives -1.
     */
    public int getFilteredPageNumber(int originalIdx) {
        return mOriginalToFilteredPageNumbers.get(originalIdx, -1);
    }

    // DocumentDataSource
    // These map the page number back to the original Data Source

    public String titleForPageNumber(int pageNumber) {
        // All getters in this group follow one pattern: map to the original page, then delegate.
        // An out-of-range filtered index reaches the source as -1.
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.titleForPageNumber(orig);
    }

    public String summaryForPageNumber(int pageNumber) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.summaryForPageNumber(orig);
    }

    public String authorForPageNumber(int pageNumber) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.authorForPageNumber(orig);
    }

    public Date dateForPageNumber(int pageNumber) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.dateForPageNumber(orig);
    }

    public String sectionForPageNumber(int pageNumber) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.sectionForPageNumber(orig);
    }

    public URL externalURLForPageNumber(int pageNumber) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.externalURLForPageNumber(orig);
    }

    public String uniqueIdForPageNumber(int pageNumber) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.uniqueIdForPageNumber(orig);
    }

    public String pageTypeForPageNumber(int pageNumber) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.pageTypeForPageNumber(orig);
    }

    public Dictionary propertiesForPageNumber(int pageNumber) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.propertiesForPageNumber(orig);
    }

    public ArrayList propertiesForPageNumber(int pageNumber, String categoryScheme) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.propertiesForPageNumber(orig, categoryScheme);
    }

    public Dictionary relatedLinksForPageNumber(int pageNumber) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.relatedLinksForPageNumber(orig);
    }

    public URL linkForPageNumber(int pageNumber, String relName) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.linkForPageNumber(orig, relName);
    }

    public ArrayList<URL> linksForPageNumber(int pageNumber, String relName) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.linksForPageNumber(orig, relName);
    }

    // DocumentExtendedDataSource
    // These at the very least need to know about the pages we have hidden...

    public int numberOfPages() {
        // Only kept pages are counted, so callers iterate 0..size-1 in filtered numbering.
        return mFilteredToOriginalPageNumbers.size();
    }

    public URL urlForPageNumber(int pageNumber) {
        int orig = getOriginalPageNumber(pageNumber);
        return mSource.urlForPageNumber(orig);
    }

    /**
     * Walks only kept pages and returns a filtered index. Paths and queries are compared ignoring
     * case, and both queries must be null or both equal. Pages whose URL is null are skipped. The
     * loop stops at the first match because ret is no longer -1.
     */
    public int pageNumberForURL(URL url) {
        String filePath = url.getPath();
        String query = url.getQuery();

        int ret = -1;
        for(int i = 0; i < numberOfPages() && ret == -1; i++)
        {
            int orig = getOriginalPageNumber(i);
            URL pageURL = mSource.urlForPageNumber(orig);
            if(pageURL != null && pageURL.getPath().equalsIgnoreCase(filePath))
            {
                String pageUrlQuery = pageURL.getQuery();
                if((query == null && pageUrlQuery == null) || (pageUrlQuery != null && pageUrlQuery.equalsIgnoreCase(query)))
                {
                    ret = i;
                }
            }
        }

        return ret;
    }

    public AtomEntry entryForPageNumber(int pageNumber) {

        // Translates the index and then uses the static dispatcher, so a nested filtered source
        // applies its own mapping in turn.
        int orig = getOriginalPageNumber(pageNumber);
        return sourceEntryForPageNumber(orig);
    }

    // Private

    // Not a filtered page, but intended to fetch the entry from the source data source (for the Predicate above)
    private AtomEntry sourceEntryForPageNumber(int pageNumber) {

        return KGFilteredDataSource.entryForPageNumber(mSource, pageNumber);
    }

    // The underlying data source
    public DocumentExtendedDataSource source() {

        return mSource;
    }

    // Utility methods to exercise the entryForPageNumber implemented by those appropriate types

    public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
        // True for the two types that the entryForPageNumber dispatcher below can query.
        return (dataSource instanceof AtomFeedDataSource) || (dataSource instanceof KGFilteredDataSource);
    }

    // NULL if not implemented
    public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int orig) {

        AtomEntry entry = null;

        // A dispatch by runtime type. Any other source type leaves entry null.
        if (dataSource instanceof AtomFeedDataSource) {
            entry = ((AtomFeedDataSource)dataSource).entryForPageNumber(orig);
        } else if (dataSource instanceof KGFilteredDataSource) {
            entry = ((KGFilteredDataSource)dataSource).entryForPageNumber(orig);
        }

        return entry;
    }
}
