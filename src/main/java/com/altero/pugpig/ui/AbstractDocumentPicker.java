/*
 * The list is a raw ArrayList, so element types are not checked here.
 */
package com.altero.pugpig.ui;

import java.util.ArrayList;

/**
 * The common API of the document (edition) pickers.
 */
public interface AbstractDocumentPicker {
    void setDocuments(ArrayList documents);
    ArrayList documents();
}
