/*
 * Provides toolbar icons whose names take the form openlink(...) and open a URL when clicked. The
 * text between the parentheses is parsed once per distinct name into url, localisable_string, icon
 * and requirescontent values, which are cached in instances and reused by every lookup. Icons
 * marked requirescontent are shown only when the paged document control in the update context has
 * pages, and that step uses the toolbar passed to init, so init must run first.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PPToolbarURLActions implements PPToolbarIconsProvider {

  public void init(PPToolbar toolbar) {
    this.toolbar = toolbar;
  }

  public boolean iconVisible(String iconName) {
    return isInitialised(iconName);
  }

  public int textResourceID(String iconName) {
    return isInitialised(iconName) ? instances.get(iconName).textResourceID : 0;
  }

  public int iconResourceID(String iconName) {
    return isInitialised(iconName) ? instances.get(iconName).iconResourceID : 0;
  }

  public int selectedIconResourceID(String iconName) {
    return 0; // no selected icon
  }

  public boolean handleClick(String iconName) {
    if (isInitialised(iconName)) {
      PPBrowserHelper.openURL(instances.get(iconName).url);
      return true;
    } else {
      return false;
    }
  }

  public boolean updateWithContext(String iconName, Map context) {
    boolean result = false;
    if (isInitialised(iconName) && instances.get(iconName).requiresContent) {
      result = true;
      PagedDocControlEx control = (PagedDocControlEx)context.get("KGPagedDocControl");
      // The icon is hidden when the control, its data source or its pages are missing; for
      // example, a data source with zero pages gives false.
      boolean showIcon = control != null && control.dataSource() != null && control.dataSource().numberOfPages() != 0;
      toolbar.setIconVisibleState(iconName, showIcon);
    }
    return result;
  }

  @Override
  public int iconAction(String iconName) {
    return PPToolbarIconsHelper.iconAction(iconName);
  }

  /**
   * Returns whether the name is an openlink(...) entry and, on first sight, parses and caches its
   * details, so any public method can be the first call. For "openlink(X)" the substring drops the
   * 9-character prefix and the final ")" to leave "X".
   */
  private boolean isInitialised(String iconName) {
    boolean result = isSupported(iconName);
    if (result) {
      if (!instances.containsKey(iconName)) {
        Dictionary params = PPStringUtils.dictionaryFromPugpigPropertyString(iconName.substring(prefixForOpenLink.length(), iconName.length() - 1));
        IconDetails instance = new IconDetails();
        instance.url = URLUtils.URLWithString((String)params.objectForKey("url"));
        instance.textResourceID = PPTheme.getResourceID((String)params.objectForKey("localisable_string"), "string");
        instance.iconResourceID = PPTheme.getResourceID((String)params.objectForKey("icon"), "drawable");
        String requires = (String)params.objectForKey("requirescontent");
        // Only a requirescontent value of "yes", in any case, turns the check on; a missing or
        // different value leaves it off.
        instance.requiresContent = requires != null && requires.equalsIgnoreCase("yes");
        instances.put(iconName, instance);
      }
    }
    return result;
  }

  private static boolean isSupported(String iconName) {
    // Matching here is case-sensitive, unlike PPToolbarIcons, so "OpenLink(...)" is not
    // recognised.
    return iconName != null && iconName.startsWith(prefixForOpenLink) && iconName.endsWith(")");
  }

  private class IconDetails {
    public URL url = null;
    public int iconResourceID = 0;
    public int textResourceID = 0;
    public boolean requiresContent = false;
  }

  private PPToolbar toolbar;
  private final HashMap <String, IconDetails> instances = new HashMap<>();

  private static final String prefixForOpenLink = "openlink(";
  
}
