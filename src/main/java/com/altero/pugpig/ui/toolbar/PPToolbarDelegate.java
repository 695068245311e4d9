package com.altero.pugpig.ui.toolbar;

/**
 * Receives toolbar icon clicks before the icon providers do.
 */
public interface PPToolbarDelegate {
    /**
     * Returns true when the click was handled; otherwise the icon's provider handles it.
     */
    boolean handleIconClick(String iconName);
}
