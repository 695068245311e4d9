/*
 * A per-icon-name contract between a toolbar and a source of icons: init hands over the toolbar
 * first, then each query names an icon and returns its visibility, placement, label and image
 * resources, or handles an update or a click.
 */
package com.altero.pugpig.ui.toolbar;

import java.util.Map;

/**
 * Supplies toolbar icons by name. Providers named in the config are created reflectively, so they
 * need a public no-arg constructor.
 */
public interface PPToolbarIconsProvider {
    void init(PPToolbar toolbar);
    boolean iconVisible(String iconName);
    /**
     * 2 = always shown as an action, 0 = never, 1 = otherwise (if room).
     */
    int iconAction(String iconName);
    int textResourceID(String iconName);
    /**
     * 0 means the icon is not this provider's.
     */
    int iconResourceID(String iconName);
    int selectedIconResourceID(String iconName);
    /**
     * The context holds "KGPagedDocControl". Returns true when the provider handled the icon.
     */
    boolean updateWithContext(String iconName, Map context);
    /**
     * Returns true when this provider consumed the click.
     */
    boolean handleClick(String iconName);
}
