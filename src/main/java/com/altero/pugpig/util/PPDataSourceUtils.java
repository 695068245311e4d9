/*
 * Static helpers that turn per-page properties of a document data source into yes/no decisions
 * about access, animation, visibility, the table of contents, sharing and scrapbooking. Each
 * helper asks a DocumentExtendedDataSource for the string list stored under a schema URI for one
 * page. Where the value is a set of flags, the first entry is parsed with
 * PPStringUtils.dictionaryFromPugpigPropertyString, and only the presence of a key is tested. A
 * data source that is not a DocumentExtendedDataSource gets a fixed default: true from isPageFree
 * and canScrapbookPageNumber, and false or null from the other property-reading helpers. One
 * static pair of fields caches the last answer of dataSourceHasSubsAttributes.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;

import java.util.ArrayList;
import java.util.Collections;

public class PPDataSourceUtils {

    /**
     * Delegates to KGFilteredDataSource. The sharing helpers below read the sharing_mode property
     * only when this returns true.
     */
    public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
        return KGFilteredDataSource.implementsEntryForPageNumber(dataSource);
    }

    public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return KGFilteredDataSource.entryForPageNumber(dataSource, pageNumber);
    }

	/**
	 * A page counts as free unless its access list contains "protected" or "metered". Out-of-range
	 * page numbers, non-extended sources and a null list all count as free. For example
	 * ["metered"] gives false and ["open"] gives true.
	 */
	public static boolean isPageFree(DocumentDataSource dataSource, int pageNumber) {
		if (pageNumber > -1 && dataSource instanceof DocumentExtendedDataSource
				&& pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
			ArrayList<String> list = ((DocumentExtendedDataSource) dataSource).propertiesForPageNumber(pageNumber,
					"http://schema.pugpig.com/access");
            return list == null || (!list.contains("protected") && !list.contains("metered"));
		} else 
			return true;
	}

	/**
	 * The null check comes first so numberOfPages is never called on null. Only a one-page
	 * HTMLManifestDataSource qualifies.
	 */
	public static boolean isCustomDataSource(DocumentDataSource dataSource) {
		return dataSource != null && dataSource.numberOfPages() == 1 && dataSource instanceof HTMLManifestDataSource;
	}
	
	/**
	 * Only the first entry of the attributes list is parsed. Any "donotanimate" key disables
	 * animation, whatever its value.
	 */
	public static boolean shouldNotAnimateToPageNumber(DocumentDataSource dataSource, int pageNumber) {
		if (dataSource instanceof DocumentExtendedDataSource) {
			if (pageNumber >= 0 && pageNumber < dataSource.numberOfPages()) {
				ArrayList<String> list = ((DocumentExtendedDataSource) dataSource).propertiesForPageNumber(
						pageNumber, "http://schema.pugpig.com/attributes");
				if (list != null && list.size() > 0) {
					Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(list.get(0));
					if (dict != null && dict.objectForKey("donotanimate")!=null) {
						return true;
					}
				}
			}
		}
        return false;
	}

    // Result cache for dataSourceHasSubsAttributes, keyed by the last data source checked
    private static DocumentDataSource hasSubsAttrCachedDataSource = null;
    /**
     * The cache key is compared by reference, so a new scan happens only when a different data
     * source instance is passed in.
     */
    private static boolean hasSubsAttrCachedResult = false;

	/**
	 * Checks run in a fixed order and the first match decides: display flags, then orientation
	 * mismatch, then the private or marketing attributes. A page that matches none of them is
	 * shown.
	 */
	public static boolean shouldHidePageNumber(DocumentDataSource dataSource, int pageNumber, String orientation, boolean hideByPurchase) {
		if (dataSource instanceof DocumentExtendedDataSource) {

			ArrayList<String> list = ((DocumentExtendedDataSource) dataSource).propertiesForPageNumber(
					pageNumber, "http://schema.pugpig.com/display");
			if (list != null) {
				for (String d : list) {
					// Every entry of the display list is checked, not only the first, and a
					// "shuffle:" or "shuffleinto:" prefix hides the page just as "hidden" does.
					if (d.equals("hidden") || d.startsWith("shuffle:") || d.startsWith("shuffleinto:"))
						return true;
				}
			}

            // A null orientation skips this filter, as the table-of-contents check does. A page
            // with no orientation property is shown in every orientation.
            if (orientation != null) {
                list = ((DocumentExtendedDataSource) dataSource).propertiesForPageNumber(
                        pageNumber, "http://schema.pugpig.com/orientation");
                String pageOrientation = (list != null && list.size() > 0) ? list.get(0) : null;
                if (pageOrientation != null && !pageOrientation.equals(orientation))
                    return true;
            }

            // Purchase status is taken for the document DocumentManager is currently reading, not
            // for the dataSource argument.
            boolean isSubscribed = PPPurchasesManager.sharedManager().hasPurchasedDocument(DocumentManager.sharedManager().currentlyReadingDocument());

            list = ((DocumentExtendedDataSource) dataSource).propertiesForPageNumber(
					pageNumber, "http://schema.pugpig.com/attributes");
			if (list != null && list.size() > 0) {
				Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(list.get(0));
				if (dict != null) {
					// "private" is tested before "marketing", so it wins when both keys are
					// present. For example, a private page with hideByPurchase true and no
					// purchase is hidden, while a marketing page is hidden only from purchasers.
					if (dict.objectForKey("private") != null)
						return hideByPurchase && !isSubscribed;
					else if (dict.objectForKey("marketing") != null)
						return isSubscribed;
				}
			}
		}
        return false;
	}
	
	/**
	 * Reuses shouldHidePageNumber with no orientation and hideByPurchase false. As a result,
	 * orientation and "private" never hide a ToC entry, but "marketing" still hides it from
	 * purchasers. A "hidden" key in toc_style hides it as well.
	 */
	public static boolean shouldHidePageNumberInToC(DocumentDataSource dataSource, int pageNumber) {
        if (shouldHidePageNumber(dataSource, pageNumber, null, false))
            return true;
		if (dataSource instanceof DocumentExtendedDataSource) {
			ArrayList<String> list = ((DocumentExtendedDataSource) dataSource).propertiesForPageNumber(
					pageNumber, "http://schema.pugpig.com/toc_style");
			if (list != null && list.size() > 0) {
				Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(list.get(0));
				if (dict != null && dict.objectForKey("hidden") != null)
					return true;
			}
		}
        return false;
	}

    /**
     * Asks whether any sharing mode (URL, screenshot or image relation) applies to the page.
     */
    public static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return canShareForPageNumber(dataSource, pageNumber, null);
    }

    /**
     * Despite the name, this returns a boolean: whether URL sharing applies.
     */
    public static boolean shareURLForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return canShareForPageNumber(dataSource, pageNumber, "url");
    }

    public static boolean shareScreenshotForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return canShareForPageNumber(dataSource, pageNumber, "screenshot");
    }

    /**
     * Returns the text inside the first sharing_mode key that starts with "image(", ignoring case.
     * The six-character prefix and the last character are cut off, so "image(thumb)" yields
     * "thumb". If several such keys exist, the dictionary's key order decides. Returns null when
     * there is no match.
     */
    public static String shareImageRelationForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
            if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
                DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource)dataSource;
                ArrayList<String> list = null;
                if (PPDataSourceUtils.implementsEntryForPageNumber(extendedDataSource))
                    list = extendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
                if (list != null && list.size() > 0) {
                    String sharingModeString = list.get(0);
                    if (sharingModeString != null && sharingModeString.length() > 0) {
                        Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(sharingModeString);
                        if (dict != null) {
                            for (Object key : dict.allKeys()) {
                                if (key.toString().toLowerCase().startsWith("image(") ) {
                                    String str = key.toString();
                                    return str.substring(6, str.length() - 1);
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scrapbooking is allowed by default. Only a sharing_mode "scrapbook" value equal to "no", in
     * any case, forbids it.
     */
    public static boolean canScrapbookPageNumber(DocumentDataSource dataSource, int pageNumber) {

        if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
            if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
                DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource)dataSource;
                ArrayList<String> list = null;
                if (PPDataSourceUtils.implementsEntryForPageNumber(extendedDataSource))
                    list = extendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
                if (list != null && list.size() > 0) {
                    String sharingModeString = list.get(0);
                    if (sharingModeString != null && sharingModeString.length() > 0) {
                        Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(sharingModeString);
                        if (dict != null) {
                            String scrapbookString = (String)dict.objectForKey("scrapbook");
                            if (scrapbookString != null && scrapbookString.equalsIgnoreCase("no")) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * A null mode means any mode. "url" and "screenshot" test just that one mode.
     */
    private static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber, String mode) {
        if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
            if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
                DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource)dataSource;
                ArrayList<String> list = null;
                if (PPDataSourceUtils.implementsEntryForPageNumber(extendedDataSource))
                    list = extendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
                // A page with no sharing_mode property is treated as if it declared "url". Such a
                // page is shareable by URL whenever it has an external URL.
                if (list == null)
                    list = new ArrayList<String>(Collections.singletonList("url"));

                // The external URL only matters for the "url" and any-mode checks.
                boolean hasExternalURL = (mode == null || "url".equals(mode)) && extendedDataSource.externalURLForPageNumber(pageNumber) != null;

                // An empty list or an empty first entry falls through to false.
                if (list.size() > 0) {
                    String sharingModeString = list.get(0);
                    if (sharingModeString != null && sharingModeString.length() > 0) {
                        Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(sharingModeString);
                        // A sharing_mode string that cannot be parsed disables sharing for every
                        // mode.
                        if (dict == null)
                            return false;
                        // URL sharing needs both the "url" key and an external URL. For example,
                        // "url" without an external URL gives false.
                        boolean hasURL = hasExternalURL && dict.objectForKey("url") != null;
                        if ("url".equals(mode)) {
                            return hasURL;
                        }
                        else {
                            boolean hasScreenshot = dict.objectForKey("screenshot") != null;
                            if ("screenshot".equals(mode))
                                return hasScreenshot;
                            else {
                                boolean hasImageRelation = false;
                                // Image relations are counted only in any-mode checks. Here the
                                // key must start with lower-case "image(".
                                if (mode == null) {
                                    for (Object key : dict.allKeys()) {
                                        if (key.toString().startsWith("image(")) {
                                            hasImageRelation = true;
                                            break;
                                        }
                                    }
                                }
                                return hasURL || hasScreenshot || hasImageRelation;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true at the first page that has an external URL or any sharing_mode list at all. The
     * list is not parsed and implementsEntryForPageNumber is not consulted, so this can be true
     * for a page that canShareForPageNumber rejects.
     */
    public static boolean hasShareableContent(DocumentDataSource dataSource) {
        if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource)dataSource;
            for (int i = 0; i < extendedDataSource.numberOfPages(); i++)
            {
                if (extendedDataSource.externalURLForPageNumber(i) != null || extendedDataSource.propertiesForPageNumber(i, "http://schema.pugpig.com/sharing_mode") != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans pages in order and stops at the first one whose attributes carry a "private" or
     * "marketing" key. Repeat calls with the same instance return the cached answer without
     * scanning.
     */
    public static boolean dataSourceHasSubsAttributes(DocumentDataSource dataSource) {
        if (dataSource != hasSubsAttrCachedDataSource) {
            // The key is stored before the scan, so both the early return and the fall-through
            // leave the cache consistent. A null argument matches the initial null key and returns
            // the initial false.
            hasSubsAttrCachedDataSource = dataSource;
            if (dataSource instanceof DocumentExtendedDataSource) {
                for (int pageNumber = 0; pageNumber < dataSource.numberOfPages(); pageNumber++) {
                    ArrayList<String> list = ((DocumentExtendedDataSource) dataSource).propertiesForPageNumber(
                        pageNumber, "http://schema.pugpig.com/attributes");
                    if (list != null && list.size() > 0) {
                        Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(list.get(0));
                        if (dict != null && (dict.objectForKey("private") != null || dict.objectForKey("marketing") != null)) {
                            hasSubsAttrCachedResult = true;
                            return true;
                        }
                    }
                }
            }
            hasSubsAttrCachedResult = false;
        }
        return hasSubsAttrCachedResult;
    }

}
