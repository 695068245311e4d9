/*
 * Narrows the picker's list of documents. Since filters are built with no arguments, their
 * settings arrive through initWithParameters.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * A filter of the document picker; built by class name with a no-arg constructor.
 */
public interface PPDocumentFilter {

    String displayName();

    // matched against the promo slots' filter keys
    String internalName();

    void initWithParameters(Dictionary parameters);

    // returns a new, filtered list
    ArrayList<Document> applyToDocuments(ArrayList<Document> documents);
}
