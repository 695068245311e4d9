/*
 * Gives each page's pane layout one of three fixed values.
 */
package com.altero.pugpig.ui;

/**
 * How a page's panes are laid out, from the page property ".../pane_model".
 */
public enum PPPaneModel {
    Horizontal,
    Vertical,
    Scrolling
}
