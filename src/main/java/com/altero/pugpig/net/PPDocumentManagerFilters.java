package com.altero.pugpig.net;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPDocumentManagerFilters {

    /**
     * @return the documents the user can access, or null if the document manager has no documents.
     * Documents marked private in their attributes category are only included when they don't
     * require authorisation or the user is currently authorised for them.
     **/
    public static ArrayList<Document> availableDocuments() {
        ArrayList<Document> availableDocuments;

        // Get all docs
        ArrayList<Document> documents = DocumentManager.sharedManager().documents();
        if (documents == null)
            return null;

        // Filter to get only those docs that the user can access
        availableDocuments = new ArrayList<Document>();
        for (Document doc : documents) {
            boolean available = false;
            String mainIssueString = doc.categoryWithScheme("http://schema.pugpig.com/attributes");
            if (mainIssueString != null) {
                Dictionary mainIssueDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(mainIssueString);
                // A private document is listed only if it needs no authorisation or the user is
                // currently authorised; when the attributes cannot be parsed, the document is
                // treated as public.
                if (mainIssueDictionary != null && mainIssueDictionary.objectForKey("private") != null) {
                    // See if we have the purchase for this issue
                    if (!doc.requiresAuthorisation() || PPPurchasesManager.sharedManager().isCurrentlyAuthorisedFor(doc)) {
                        available = true;
                    }
                } else {
                    // Not private, so automatically available
                    available = true;
                }
            } else {
                // No attributes, so automatically available
                available = true;
            }

            if (available) {
                availableDocuments.add(doc);
            }
        }

        return availableDocuments;
    }


}
