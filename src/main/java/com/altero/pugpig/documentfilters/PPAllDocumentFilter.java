/*
 * Filter shown with the localized all-issues label that passes every document not under the pinned
 * filter-group scheme, keeping input order and ignoring parameters.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPAllDocumentFilter extends PPDocumentFilterBase {
    @Override
    public String displayName() {
        return PPStringUtils.get(R.string.pugpig_button_filter_allissues);
    }

    @Override
    public String internalName() {
        return "PPAllDocumentFilter";
    }

    @Override
    public void initWithParameters(Dictionary parameters) {

    }

    @Override
    public ArrayList<Document> applyToDocuments(ArrayList<Document> input) {
        ArrayList<Document> output = new ArrayList<Document>();

        for (Document document : input) {
            // Only documents for which categoriesWithScheme gives null for the pinned scheme are
            // kept.
            if (document.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned") == null) {
                output.add(document);
            }
        }

        return output;
    }
}
