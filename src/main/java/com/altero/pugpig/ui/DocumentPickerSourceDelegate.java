/*
 * Mirrors the picker delegate one level down and names the source instead of the picker; here
 * render carries no position and removal returns no answer.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * The cell factory (DocumentPickerSource) reports cell events to its picker.
 */
public interface DocumentPickerSourceDelegate {
    void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource documentPickerSource, Document document, View view);
    void documentPickerSourceDidRefreshDocument(DocumentPickerSource documentPickerSource, Document document, View view);
    void documentPickerSourceWillRenderDocument(DocumentPickerSource documentPickerSource, Document document, View view);
    void documentPickerSourceDidRemoveDocument(DocumentPickerSource documentPickerSource, Document document, View view);
}
