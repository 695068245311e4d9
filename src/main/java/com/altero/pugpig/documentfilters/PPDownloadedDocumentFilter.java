/*
 * Filter shown with the localized downloaded label that keeps documents outside the pinned
 * filter-group scheme whose state is 5 or 1. It preserves input order and ignores parameters.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPDownloadedDocumentFilter extends PPDocumentFilterBase {
    @Override
    public String displayName() {
        return PPStringUtils.get(R.string.pugpig_button_filter_downloaded);
    }

    @Override
    public String internalName() {
        return "PPDownloadedDocumentFilter"; // PUGPIG_DO_NOT_LOCALIZE
    }

    @Override
    public void initWithParameters(Dictionary parameters) {

    }

    @Override
    public ArrayList<Document> applyToDocuments(ArrayList<Document> input) {
        ArrayList<Document> output = new ArrayList<Document>();

        for (Document document : input) {
            if (document.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned") == null) {
                // Both checks must pass: the document must first clear the pinned test, then have
                // state 5 or 1.
                if ((document.state() == 5) ||
                    (document.state() == 1)) {
                    output.add(document);
                }
            }
        }

        return output;
    }
}
