/*
 * Four callbacks about one document cell: its controls were added, it was refreshed, it is about
 * to render at a position, or it was removed, where the answer decides whether its view goes.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * Lets the owner of a picker decorate a document cell and react to its changes.
 */
public interface DocumentPickerDelegate {
    void documentPickerDidAddControlsForDocument(AbstractDocumentPicker documentPicker, Document document, View view);
    void documentPickerDidRefreshDocument(AbstractDocumentPicker documentPicker, Document document, View view);
    /**
     * Returns whether the view should be removed.
     */
    boolean documentPickerDidRemoveDocument(AbstractDocumentPicker documentPicker, Document document, View view);
    void documentPickerWillRenderDocument(AbstractDocumentPicker documentPicker, Document document, View view, float position);
}
