/*
 * Turns document categories under the filter-group scheme into filters: each category becomes a
 * key made of the scheme's fragment, ~#~ and the term, and a filter keeps the documents that have
 * a category with its key. addDynamicFiltersToManager scans all available documents, collects each
 * distinct key with a label, and registers one filter per key in the given manager.
 * keyFromCategory is the single place keys are built, so the filter, the scan and
 * documentMatchesFilterNames agree on the format.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The PPGroupedDocumentFilter allows the creation of filters based
// on the dynamic reading of categories

public class PPGroupedDocumentFilter extends PPDocumentFilterBase {
    // Instance variables
    private String label;
    /**
     * The full key this filter matches, also returned as internalName.
     */
    private String filterName;

    // Initialisation
    @Override
    public void initWithParameters(Dictionary parameters) {
        // Parameters use the capitalized keys Label and Key, unlike the lowercase label read from
        // categories.
        init((String)parameters.objectForKey("Label"), (String)parameters.objectForKey("Key"));
    }

    private void init(String label, String filterName) {
        this.label = label;
        this.filterName = filterName;
    }

    // Display name is everything after the hash
    @Override
    public String displayName() {
        // Only the first '#' counts: a label a#b#c displays as b#c, and a label with no '#' is
        // shown whole.
        int hashMarkIndex = label.indexOf('#');
        return ((hashMarkIndex == -1) ? label : label.substring(hashMarkIndex + 1));
    }

    @Override
    public String internalName() {
        return filterName;
    }

    // Apply the filter
    @Override
    public ArrayList<Document> applyToDocuments(ArrayList<Document> input) {
        ArrayList<Document> output = new ArrayList<Document>();

        for (Document document : input) {
            if ((document.categories() != null)) {
                for (Dictionary categoryDictionary : document.categories()) {
                    String fullFilterName = keyFromCategory(categoryDictionary);
                    if ((fullFilterName != null) && (fullFilterName.equals(filterName))) {
                        output.add(document);
                        // Stopping at the first matching category adds each document at most once.
                        break;
                    }
                }
            }
        }

        return output;
    }

    // Add dynamic document filters to a filter manager by
    // looking at the categories on all documents
    public static boolean addDynamicFiltersToManager(PPDocumentPickerFilterManager filterManager) {
        Map<String, String> visibleFilterNames = new HashMap<String, String>();

        ArrayList<Document> documents = PPDocumentManagerFilters.availableDocuments();
        for (Document document : documents) {
            if ((document.categories() != null)) {
                for (Dictionary categoryDictionary : document.categories()) {
                    String fullFilterName = keyFromCategory(categoryDictionary);
                    // For a key seen more than once, the label from its first occurrence is kept.
                    if ((fullFilterName != null) && (visibleFilterNames.containsKey(fullFilterName) == false)) {
                        String label = (String)categoryDictionary.objectForKey("label");
                        if (label == null) {
                            // Without a category label, the part after ~#~ is used, so
                            // Topics~#~Sport is labelled Sport.
                            int hashMarkIndex = fullFilterName.indexOf("~#~");
                            label = (hashMarkIndex == -1) ? fullFilterName : fullFilterName.substring(hashMarkIndex + 3);
                        }
                        visibleFilterNames.put(fullFilterName, label);
                    }
                }
            }
        }

        // Add the filters in alphabetical order
        List<String> keys = Collections.list(Collections.enumeration(visibleFilterNames.keySet()));
        // Sorting is by the full key in String order, not by displayed label, so filters group by
        // scheme fragment and then term, with uppercase before lowercase.
        Collections.sort(keys);
        for (String fullFilterName : keys) {
            PPGroupedDocumentFilter groupedFilter = new PPGroupedDocumentFilter();
            // PUGPIG_TODO: Replace with initWithParameters
            groupedFilter.init(visibleFilterNames.get(fullFilterName), fullFilterName);
            filterManager.addFilter(groupedFilter);
        }

        // True when at least one filter was added.
        return (keys.size() > 0);
    }

    public static boolean documentMatchesFilterNames(Document document, ArrayList<String> filterNames) {
        // A null document, or one without categories, matches nothing.
        if ((document != null) && (document.categories() != null)) {
            for (Dictionary categoryDictionary : document.categories()) {
                String fullFilterName = keyFromCategory(categoryDictionary);
                if ((fullFilterName != null) && filterNames.contains(fullFilterName)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Create filter keys from a category
    // The keys are of the form: scheme-fragment~#~term
    private static String keyFromCategory(Dictionary categoryDictionary) {
        String scheme = (String)categoryDictionary.objectForKey("scheme");
        // Categories outside the filter-group scheme give no key.
        if ((scheme == null) || (scheme.startsWith("http://schema.pugpig.com/filtergroup") == false)) {
            return null;
        }

        String schemeName = "";
        URL url = URLUtils.URLWithString(scheme);
        if (url != null) {
            String fragment = url.getRef();
            // If the scheme has no fragment, or URLWithString gives null, the key starts with an
            // empty name, as in ~#~Sport.
            schemeName = (fragment == null) ? "" : fragment;
        }

        String term = (String)categoryDictionary.objectForKey("term");
        // A category with no term gives no key; a fragment of Topics and a term of Sport give the
        // key Topics~#~Sport.
        String filterName = (term == null) ? null : schemeName + "~#~" + term;

        return filterName;
    }

}
