package com.altero.pugpig.products.settings;

/**
 * A callback interface that all activities containing this fragment must
 * implement. This mechanism allows activities to be notified of item
 * selections.
 */
public interface Callbacks {
    /**
     * Callback for when an item has been selected.
     */
    void onItemSelected(String id);

    /**
     *
     * @return the Settings menu items
     */
    MenuOptions menuOptions();


    /**
     *
     * @return whether the settings are shown in two-pane mode
     */
    boolean isTwoPaneMode();
}
