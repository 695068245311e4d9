/*
 * Parses the show/hide action of a toolbar icon entry for PPToolbarIcons and PPToolbarURLActions,
 * using their "always" and "never" words.
 */
package com.altero.pugpig.ui.toolbar;

import java.util.Locale;

class PPToolbarIconsHelper {

  /**
   * Maps an action word to 2 for always, 0 for never and 1 for anything else, null included.
   */
  public static int iconAction(String iconName) {

    if (iconName == null) {
      return 1;
    }
    int result;
    String normalisedIconName = iconName.toLowerCase(Locale.getDefault());
    switch (normalisedIconName) {
      case PPToolbarIcons.SHOW_ALWAYS:
        result = 2;
        break;
      case PPToolbarIcons.SHOW_NEVER:
        result = 0;
        break;
      default:
        result = 1;
    }
    return result;
  }

  /**
   * "home:never" gives {"home","never"}, because 10 minus 5 minus 1 leaves 4 characters; without a
   * known suffix the whole lowercased name and an empty action are returned.
   */
  public static String[] iconSplitFromAction(String iconName) {
    String[] result = new String[2];
    String lowerIconName = iconName.toLowerCase(Locale.getDefault());
    if (lowerIconName.endsWith(":" + PPToolbarIcons.SHOW_ALWAYS)) {
      result[0] = lowerIconName.substring(0, iconName.length() - PPToolbarIcons.SHOW_ALWAYS.length() - 1);
      result[1] = PPToolbarIcons.SHOW_ALWAYS;
    } else if (lowerIconName.endsWith(":" + PPToolbarIcons.SHOW_NEVER)) {
      result[0] = lowerIconName.substring(0, iconName.length() - PPToolbarIcons.SHOW_NEVER.length() - 1);
      result[1] = PPToolbarIcons.SHOW_NEVER;
    } else {
      result[0] = lowerIconName;
      result[1] = ""; // no action
    }
    return result;
  }

}
