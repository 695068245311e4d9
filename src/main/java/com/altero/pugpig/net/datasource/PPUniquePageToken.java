/*
 * Identifies a page in a way that survives reordering: a token records the page's URL and, when
 * the data source is a DocumentExtendedDataSource, its unique id. Resolving starts at the page the
 * data source gives for that URL. If an id is stored, it scans forward from there to the first
 * page with the same id. Tokens are written to and read back from a Dictionary under the "url" and
 * "uniqueId" keys. uniqueTokenForCurrentPage picks the nearest page that is not shuffled before
 * building one.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class PPUniquePageToken
{
    private static final String kUniqueTokenURLKey = "url";
    private static final String kUniqueTokenIdKey = "uniqueId";

    private URL url = null;
    private String uniqueId = null;

    public static PPUniquePageToken uniquePageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource)
    {
        // Page numbers outside 0 to numberOfPages()-1 give null, as does a page with no URL.
        if (dataSource == null || pageNumber <= -1 || pageNumber >= dataSource.numberOfPages()) return null;

        PPUniquePageToken token = new PPUniquePageToken();
        token.url = dataSource.urlForPageNumber(pageNumber);
        if (token.url == null) return null;

        if (dataSource instanceof DocumentExtendedDataSource)
            token.uniqueId = ((DocumentExtendedDataSource)dataSource).uniqueIdForPageNumber(pageNumber);

        return token;
    }

    /**
     * Never records the unique id, so the token resolves by URL alone.
     */
    public static PPUniquePageToken uniqueURLPageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource)
    {
        if (dataSource == null || pageNumber <= -1 || pageNumber >= dataSource.numberOfPages()) return null;

        PPUniquePageToken token = new PPUniquePageToken();
        token.url = dataSource.urlForPageNumber(pageNumber);
        if (token.url == null) return null;

        return token;
    }

    public static int pageNumberForUniquePageToken(PPUniquePageToken token, DocumentDataSource dataSource)
    {
        if (token == null || dataSource == null) return -1;

        // The scan below moves only forward from this page and checks the id of every later page,
        // not only pages with the same URL.
        int pageNumber = dataSource.pageNumberForURL(token.url);
        if (pageNumber == -1) return -1;

        if (dataSource instanceof DocumentExtendedDataSource && token.uniqueId != null)
        {
            while (pageNumber < dataSource.numberOfPages())
            {
                String pageUniqueId = ((DocumentExtendedDataSource)dataSource).uniqueIdForPageNumber(pageNumber);
                if (token.uniqueId.equals(pageUniqueId))
                    return pageNumber;

                pageNumber++;
            }

            return -1; // Couldn't find a matching page number
        }

        return pageNumber;
    }

    public static int pageNumberForUniquePageToken(PPUniquePageToken token, String linkType, DocumentExtendedDataSource dataSource)
    {
        if (token == null || dataSource == null) return -1;

        // Returns the first page whose links of the given type include the token's URL; pages with
        // no such links are skipped.
        for(int pageNumber = 0; pageNumber < dataSource.numberOfPages(); pageNumber++)
        {
            ArrayList<URL> links = dataSource.linksForPageNumber(pageNumber, linkType);

            if (links == null)
                continue;
            else if (links.contains(token.url))
                return pageNumber;
        }

        return -1;
    }

    public static PPUniquePageToken uniqueTokenWithSerialisedDictionary(Dictionary serialisedDictionary, DocumentCache cache)
    {
        if (serialisedDictionary == null) return null;

        // A missing key leaves the matching field null.
        PPUniquePageToken token = new PPUniquePageToken();
        token.url = (URL) serialisedDictionary.objectForKey(kUniqueTokenURLKey);
        token.uniqueId = (String) serialisedDictionary.objectForKey(kUniqueTokenIdKey);

        return token;
    }

    public Dictionary serialisableDictionaryWithCache(DocumentCache cache)
    {
        Dictionary serialisedDictionary = new Dictionary();

        // uniqueId is written only when present, so a URL-only token reads back with a null id.
        serialisedDictionary.setURLString(url, kUniqueTokenURLKey);

        if (uniqueId != null)
            serialisedDictionary.setObject(uniqueId, kUniqueTokenIdKey);

        return serialisedDictionary;
    }

    public static PPUniquePageToken uniqueTokenForCurrentPage(DocumentDataSource dataSource, int startingPageNumber)
    {
        if (dataSource == null
                || !(dataSource instanceof DocumentExtendedDataSource)
                || dataSource.numberOfPages() <= 0) return null;

        int correctedPageNumber = startingPageNumber;
        int offset              = 0;

        // Searches outward from startingPageNumber, trying the page offset below before the page
        // offset above, and stops at the first page where shuffleForPageNumber gives -1. E.g.
        // starting at 5 with pages 5 and 4 shuffled and 6 not: offset 0 tests 5, then offset 1
        // tests 4 and then 6, giving 6.
        while ((startingPageNumber - offset) >= 0 || (startingPageNumber + offset) < dataSource.numberOfPages())
        {
            if (((startingPageNumber - offset) >= 0) && (PPDataSource.shuffleForPageNumber((DocumentExtendedDataSource)dataSource, startingPageNumber - offset) == -1)) // Not shuffled
            {
                correctedPageNumber = startingPageNumber - offset;
                break;
            }
            else if ((offset != 0) && ((startingPageNumber + offset) < dataSource.numberOfPages()) 
                    && (PPDataSource.shuffleForPageNumber((DocumentExtendedDataSource)dataSource, startingPageNumber + offset) == -1)) // Not shuffled
            {
                correctedPageNumber = startingPageNumber + offset;
                break;
            }
            
            offset++;
        }

        // If no unshuffled page is found, the starting page number is used unchanged.
        return PPUniquePageToken.uniquePageTokenForPageNumber(correctedPageNumber, dataSource);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof PPUniquePageToken)) return false;

        if (o == this) return true;

        PPUniquePageToken other = (PPUniquePageToken)o;
        // Two tokens are equal only if both carry the same non-null uniqueId and URLs that
        // URLUtils.URLIsEqualToURL finds equal. A URL-only token is therefore equal only to
        // itself.
        return uniqueId != null && uniqueId.equals(other.uniqueId) && URLUtils.URLIsEqualToURL(url, other.url);
    }

    @Override
    public int hashCode()
    {
        // Combines the url and uniqueId hashes with XOR, treating null as 0.
        return (url != null ? url.hashCode() : 0) ^ (uniqueId != null ? uniqueId.hashCode() : 0);
    }
}
