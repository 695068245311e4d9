/*
 * Declares a control that gathers the document picker's filters, keeps one of them current by
 * index, and returns the documents each filter yields; a display name maps back to its index.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/**
 * A control that holds the picker's filters; sends control event 2 when the selection changes.
 */
public interface PPDocumentPickerFilterManager extends Control {

    void reset();

    void addFilter(PPDocumentFilter filter);

    int currentFilterIndex();

    void setCurrentFilterIndex(int currentFilterIndex);

    PPDocumentFilter currentFilter();

    // -1 when no filter has that name
    int filterIndexForDisplayName(String displayName);

    ArrayList<Document> documentsForFilterIndex(int filterIndex);
}
