/*
 * Builds on KGFilteredDataSource's filtered page mapping. The constructor filters pages through a
 * predicate and the hide rules, and placeShuffledPages may then rebuild both page-number mappings
 * so shuffled pages sit at computed positions. mShuffleGaps runs parallel to
 * mFilteredToOriginalPageNumbers and is reset whenever that list is rebuilt. shuffleForPageNumber
 * reads a page's gap from its display properties, for both placement and outside callers.
 */
package com.altero.pugpig.util;

import android.util.SparseIntArray;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;

import java.net.URL;
import java.util.ArrayList;

/**
 * The reader's view of a document: pages that pass the predicate and are not hidden (display
 * "hidden", orientation), with "shuffle:N" pages (e.g. adverts) placed among them. A shuffled
 * page carries gap N: N regular pages are shown before the next shuffled page.
 */
public class PPDataSource extends KGFilteredDataSource {
    /**
     * Display properties under this scheme carry the "shuffle:N" marker.
     */
    private static final String DisplayScheme = "http://schema.pugpig.com/display";
    private static final String ShufflePrefix = "shuffle:";

    // Per filtered page: the shuffle gap, or -1 for a regular page.
    private int[] mShuffleGaps;

    private PPDataSource(DocumentDataSource source, final Predicate<Dictionary> predicate, final String orientation) {
        super(source, new FilterPredicate() {
            @Override
            public boolean apply(DocumentExtendedDataSource src, int pageNo) {
                // This filter runs inside the super constructor, before this object's fields are
                // set. It therefore uses only the captured predicate and orientation and the
                // static passes.
                return passes(src, pageNo, predicate) && !PPDataSourceUtils.shouldHidePageNumber(src, pageNo, orientation, false);
            }
        });
        // The base constructor has already filled mFilteredToOriginalPageNumbers. Until placement
        // runs, every page is treated as regular (-1).
        mShuffleGaps = new int[mFilteredToOriginalPageNumbers.size()];
        java.util.Arrays.fill(mShuffleGaps, -1);
    }

    public static PPDataSource dataSourceWithPredicate(DocumentDataSource source, Predicate<Dictionary> predicate, String orientation) {
        return new PPDataSource(source, predicate, orientation);
    }

    /**
     * As dataSourceWithPredicate, with the shuffled pages placed from targetPage on.
     * shuffleGap is the count of regular pages still to be shown after the target before the
     * next shuffled page, counted from the shuffled page at shuffleUrl (the last one shown).
     */
    public static PPDataSource dataSourceWithPredicateAndTargetPage(DocumentDataSource source, Predicate<Dictionary> predicate, String orientation, URL targetPage, int shuffleGap, URL shuffleUrl) {
        PPDataSource dataSource = new PPDataSource(source, predicate, orientation);
        dataSource.placeShuffledPages(predicate, orientation, targetPage, shuffleGap, shuffleUrl);
        return dataSource;
    }

    /**
     * The gap of a "shuffle:N" page of any data source; -1 when the page is not shuffled.
     */
    public static int shuffleForPageNumber(DocumentExtendedDataSource source, int pageNumber) {
        // A null source or a page number out of range gives -1 instead of throwing.
        if (source == null || pageNumber < 0 || pageNumber >= source.numberOfPages())
            return -1;
        ArrayList list = source.propertiesForPageNumber(pageNumber, DisplayScheme);
        if (list != null) {
            for (Object value : list) {
                if (value != null && value.toString().startsWith(ShufflePrefix))
                    return Math.max(0, PPStringUtils.intFromString(value.toString().substring(ShufflePrefix.length()), 0));
            }
        }
        return -1;
    }

    /**
     * The gap a shuffled page carries; -1 for a regular page.
     */
    public int shuffleGapForPageNumber(int pageNumber) {
        // The index is a filtered page number, not an original one.
        return (pageNumber >= 0 && pageNumber < mShuffleGaps.length) ? mShuffleGaps[pageNumber] : -1;
    }

    public DocumentImageStore filteredImageStoreFromOriginal(DocumentImageStore original) {
        return original != null ? new KGFilteredImageStore(original, this) : null;
    }

    private static boolean passes(DocumentExtendedDataSource src, int pageNo, Predicate<Dictionary> predicate) {
        if (predicate == null)
            return true;
        Dictionary properties = src.propertiesForPageNumber(pageNo);
        // A page without properties is tested against an empty Dictionary, so the predicate never
        // receives null.
        return predicate.test(properties != null ? properties : new Dictionary());
    }

    private void placeShuffledPages(Predicate<Dictionary> predicate, String orientation, URL targetPage, int shuffleGap, URL shuffleUrl) {
        // Shuffled pages that pass the predicate and suit the orientation, in document order.
        ArrayList<Integer> shuffled = new ArrayList<>();
        // Scans every page of the source, not only the filtered ones. Shuffled pages are chosen by
        // their own marker, the predicate and orientationAllows rather than the hide rules.
        for (int i = 0; i < mSource.numberOfPages(); i++) {
            if (shuffleForPageNumber(mSource, i) != -1 && passes(mSource, i, predicate) && orientationAllows(i, orientation))
                shuffled.add(i);
        }
        // With no shuffled pages, the constructor's mapping and its all -1 gaps stay as they are.
        if (shuffled.isEmpty())
            return;

        // Copied because the original list is cleared and refilled at the end.
        ArrayList<Integer> regular = new ArrayList<>(mFilteredToOriginalPageNumbers);
        int targetOriginal = targetPage != null ? mSource.pageNumberForURL(targetPage) : -1;
        int shuffleOriginal = shuffleUrl != null ? mSource.pageNumberForURL(shuffleUrl) : -1;

        int insertAt;           // regular pages shown before the first shuffled page
        int next;               // index in shuffled of the first one to place
        // Example: with regular [2, 5, 8, 11] and shuffled target 7, insertAt is 2 (pages 2 and 5
        // come first) and placement starts with page 7.
        if (targetOriginal != -1 && shuffled.contains(targetOriginal)) {
            // The target is itself shuffled: it goes after the regular pages that precede it.
            insertAt = 0;
            while (insertAt < regular.size() && regular.get(insertAt) < targetOriginal)
                insertAt++;
            next = shuffled.indexOf(targetOriginal);
        } else {
            // A target not found among the regular pages gives indexOf -1, which is raised to 0,
            // so placement counts from the first page.
            int targetIndex = Math.max(0, targetOriginal != -1 ? regular.indexOf(targetOriginal) : 0);
            // Rotate on from the shuffled page shown last.
            next = shuffled.contains(shuffleOriginal) ? (shuffled.indexOf(shuffleOriginal) + 1) % shuffled.size() : 0;
            // With a known last shuffled page and a non-negative gap, the caller's remaining count
            // is used. Otherwise the first page to place supplies its own gap. Example: target at
            // regular index 4 with remaining 2 gives insertAt 7, so the target and two more pages
            // precede it.
            int remaining = (shuffleOriginal != -1 && shuffleGap >= 0) ? shuffleGap : shuffleForPageNumber(mSource, shuffled.get(next));
            insertAt = targetIndex + 1 + remaining;
        }

        ArrayList<Integer> pages = new ArrayList<>();
        ArrayList<Integer> gaps = new ArrayList<>();
        int r = 0;
        // The min keeps an insertAt beyond the end from reading past the regular list.
        for (; r < Math.min(insertAt, regular.size()); r++) {
            pages.add(regular.get(r));
            gaps.add(-1);
        }
        // Each shuffled page is placed once, then its gap of regular pages follows.
        for (int placed = 0; placed < shuffled.size() && r <= regular.size() && insertAt <= regular.size(); placed++) {
            int page = shuffled.get((next + placed) % shuffled.size());
            int gap = shuffleForPageNumber(mSource, page);
            pages.add(page);
            gaps.add(gap);
            for (int k = 0; k < gap && r < regular.size(); k++, r++) {
                pages.add(regular.get(r));
                gaps.add(-1);
            }
            // Stops once the regular pages run out, so at most one shuffled page follows the last
            // regular page.
            if (r >= regular.size())
                break;
        }
        for (; r < regular.size(); r++) {
            pages.add(regular.get(r));
            gaps.add(-1);
        }

        // Both mappings and the gaps are rebuilt from the same lists, so filtered index i maps to
        // pages[i] and carries gaps[i].
        mFilteredToOriginalPageNumbers.clear();
        mFilteredToOriginalPageNumbers.addAll(pages);
        mOriginalToFilteredPageNumbers = new SparseIntArray(pages.size());
        mShuffleGaps = new int[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            mOriginalToFilteredPageNumbers.put(pages.get(i), i);
            mShuffleGaps[i] = gaps.get(i);
        }
    }

    private boolean orientationAllows(int pageNo, String orientation) {
        // A null orientation, or a page with no orientation value, allows the page. Otherwise the
        // page's first orientation value must equal the given one exactly.
        if (orientation == null)
            return true;
        ArrayList list = mSource.propertiesForPageNumber(pageNo, "http://schema.pugpig.com/orientation");
        Object pageOrientation = (list != null && list.size() > 0) ? list.get(0) : null;
        return pageOrientation == null || pageOrientation.equals(orientation);
    }
}
