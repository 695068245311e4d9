package com.altero.pugpig.ui.toolbar;

/**
 * When the content toolbar is shown.
 */
public enum PPToolbarVisibility {
    /** Always shown; the web view keeps a top margin. */
    Always,
    /** Shown when the page is scrolled to the top. */
    AutoTop,
    /** Hidden in full-page mode and on scroll. */
    Auto
}
