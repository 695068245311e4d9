/*
 * A base filter whose string form is its display name; subclasses supply the rest.
 */
package com.altero.pugpig.documentfilters;

public abstract class PPDocumentFilterBase implements PPDocumentFilter {

    public PPDocumentFilterBase() {
    }

    // list adapters show a filter by its toString()
    @Override
    public String toString() {
        return displayName();
    }
}
