/*
 * Names the two axes along which the document picker can scroll.
 */
package com.altero.pugpig.ui;

public enum PPDocumentPickerScrollDirections {
    Horizontal,
    Vertical
}
