/*
 * Maps each built-in toolbar icon name to its visibility, label string, drawable, selected-state
 * drawable and click behaviour. Every lookup lowercases the name with the default locale and
 * switches on the constants below, so matching ignores case and unknown names fall through to
 * false or 0. Visibility is decided at call time from the shared PPConfig, the shared
 * PPPurchasesManager or the application delegate's scrapbook. The few clicks handled here are
 * forwarded to the AppDelegate, action words are parsed by PPToolbarIconsHelper, and init and
 * updateWithContext do nothing.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;

import java.util.Locale;
import java.util.Map;

/**
 * Holds no fields, so every answer is recomputed from the name and from shared singletons, and one
 * instance can serve any toolbar.
 */
public class PPToolbarIcons implements PPToolbarIconsProvider {

  /**
   * Icon names are all lowercase because incoming names are lowercased before comparison; a
   * constant with an uppercase letter would never match.
   */
  public static final String ICON_HOME                        = "home";
  public static final String ICON_BACK                        = "back";
  public static final String ICON_TABLE_OF_CONTENTS           = "tableofcontents";
  public static final String ICON_THUMBNAILS                  = "thumbnails";
  public static final String ICON_SHARE                       = "share";
  public static final String ICON_SCRAPBOOK_TOGGLE            = "scrapbooktoggle";
  public static final String ICON_SCRAPBOOK_DIRECT_TOGGLE     = "scrapbookdirecttoggle";
  public static final String ICON_SEARCH                      = "search";
  public static final String ICON_GLOBALSEARCH                = "globalsearch";
  public static final String ICON_AUDIO                       = "audio";
  public static final String ICON_ARCHIVE                     = "archive";
  public static final String ICON_NIGHTMODE_TOGGLE            = "nightmodetoggle";
  public static final String ICON_TEXTRESIZE                  = "textresize";
  public static final String ICON_TEXTRESIZE_DYNAMIC          = "textresizedynamic";
  public static final String ICON_FILTERS                     = "filtermenu";
  public static final String ICON_MEDIA_PREVIOUS              = "mediaprevious";
  public static final String ICON_MEDIA_PLAY                  = "mediaplay";
  public static final String ICON_MEDIA_NEXT                  = "medianext";
  public static final String ICON_UPDATE                      = "update";
  public static final String ICON_REORDER                     = "reorder";
  public static final String ICON_DELETE                      = "delete";
  public static final String ICON_WISHLIST                    = "wishlist";
  /**
   * Action words rather than icons: PPToolbarIconsHelper compares against them both as whole
   * values and as a ':' suffix on an icon name, e.g. "home:never".
   */
  public static final String SHOW_ALWAYS                      = "always";
  public static final String SHOW_NEVER                       = "never";

  /**
   * These names are recognised by this provider in the same way as the public ones but are not
   * exposed to other classes.
   */
  private static final String ICON_REFRESH                    = "refresh";
  private static final String ICON_SETTINGS                   = "settings";
  private static final String ICON_ACCOUNT                    = "account";
  private static final String ICON_SCRAPBOOK                  = "scrapbook";
  private static final String ICON_EDIT                       = "edit";
  private static final String ICON_DONE                       = "done";


  /**
   * Delegates to the shared helper so that this provider and PPToolbarURLActions classify actions
   * alike: "always" gives 2, "never" gives 0, anything else or null gives 1.
   */
  public int iconAction(String iconName) {
    return PPToolbarIconsHelper.iconAction(iconName);
  }

  /**
   * Answers whether a named icon may be shown; any name not listed in the switch, including custom
   * names, gets false.
   */
  public boolean iconVisible(String iconName) {
    // Lowercasing first lets "Search" and "SEARCH" reach the same case.
    String normalisedIconName = iconName.toLowerCase(Locale.getDefault());
    switch (normalisedIconName) {
      case ICON_HOME:
      case ICON_BACK:
      case ICON_TABLE_OF_CONTENTS:
      case ICON_THUMBNAILS:
      case ICON_SHARE:
        return true;
      case ICON_SEARCH:
        return PPConfig.sharedConfig().enableSearch();
      // Refresh and archive exclude each other: with the document picker enabled archive shows and
      // refresh hides, and the reverse when it is disabled.
      case ICON_REFRESH:
        return !PPConfig.sharedConfig().enableDocPicker();
      case ICON_ARCHIVE:
        return PPConfig.sharedConfig().enableDocPicker();
      case ICON_GLOBALSEARCH:
      case ICON_AUDIO:
      case ICON_SETTINGS:
      case ICON_UPDATE:
      case ICON_EDIT:
      case ICON_DONE:
      case ICON_FILTERS:
      case ICON_DELETE:
      case ICON_REORDER:
      case ICON_MEDIA_PREVIOUS:
      case ICON_MEDIA_PLAY:
      case ICON_MEDIA_NEXT:
        return true;
      // The account icon shows when the purchases manager has Pugpig providers or can sell a
      // subscription; the shared manager is read on every call, so the answer can change between
      // calls.
      case ICON_ACCOUNT:
        PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();
        return purchasesManager.hasPugpigProviders() || purchasesManager.canBuySubscription();
      case ICON_NIGHTMODE_TOGGLE:
        return PPConfig.sharedConfig().enableNightMode();
      case ICON_TEXTRESIZE:
      case ICON_TEXTRESIZE_DYNAMIC:
        return PPConfig.sharedConfig().enableTextResize();
      case ICON_WISHLIST:
        return PPConfig.sharedConfig().enableWishlist();
      // All three scrapbook icons depend on the delegate having a scrapbook; the cast requires the
      // application delegate to be an AppDelegate, otherwise a ClassCastException is thrown.
      case ICON_SCRAPBOOK:
      case ICON_SCRAPBOOK_TOGGLE:
      case ICON_SCRAPBOOK_DIRECT_TOGGLE:
        return ((AppDelegate)Application.delegate()).scrapbook() != null;
    }
    // Reached for any unrecognised name.
    return false;
  }

  /**
   * Returns the string resource used as the icon's label, or 0 for null or an unknown name, so
   * callers must treat 0 as no label.
   */
  public int textResourceID(String iconName) {
    if (iconName == null) {
      return 0;
    }
    int result;
    String normalisedIconName = iconName.toLowerCase(Locale.getDefault());
    switch (normalisedIconName) {
      case ICON_HOME:
        result = R.string.pugpig_toolbar_icon_home;
        break;
      case ICON_BACK:
        result = R.string.pugpig_toolbar_icon_back;
        break;
      case ICON_TABLE_OF_CONTENTS:
        result = R.string.pugpig_toolbar_icon_tableofcontents;
        break;
      case ICON_THUMBNAILS:
        result = R.string.pugpig_toolbar_icon_thumbnails;
        break;
      case ICON_SHARE:
        result = R.string.pugpig_toolbar_icon_share;
        break;
      case ICON_SCRAPBOOK:
        result = R.string.pugpig_toolbar_icon_scrapbook;
        break;
      // Both scrapbook toggles share one label, while the plain scrapbook icon has its own.
      case ICON_SCRAPBOOK_TOGGLE:
      case ICON_SCRAPBOOK_DIRECT_TOGGLE:
        result = R.string.pugpig_toolbar_icon_scrapbook_item;
        break;
      case ICON_SEARCH:
        result = R.string.pugpig_toolbar_icon_search;
        break;
      case ICON_GLOBALSEARCH:
        result = R.string.pugpig_toolbar_icon_globalsearch;
        break;
      case ICON_AUDIO:
        result = R.string.pugpig_toolbar_icon_audio;
        break;
      case ICON_REFRESH:
        result = R.string.pugpig_toolbar_icon_refresh;
        break;
      case ICON_SETTINGS:
        result = R.string.pugpig_toolbar_icon_settings;
        break;
      case ICON_ACCOUNT:
        result = R.string.pugpig_toolbar_icon_account;
        break;
      case ICON_UPDATE:
        result = R.string.pugpig_toolbar_icon_update;
        break;
      case ICON_ARCHIVE:
        result = R.string.pugpig_toolbar_icon_archive;
        break;
      case ICON_EDIT:
        result = R.string.pugpig_toolbar_icon_edit;
        break;
      case ICON_DONE:
        result = R.string.pugpig_toolbar_icon_done;
        break;
      case ICON_NIGHTMODE_TOGGLE:
        result = R.string.pugpig_toolbar_icon_nightmode;
        break;
      case ICON_TEXTRESIZE:
        result = R.string.pugpig_toolbar_icon_textresize;
        break;
      case ICON_TEXTRESIZE_DYNAMIC:
        result = R.string.pugpig_toolbar_icon_textresize_dynamic;
        break;
      case ICON_MEDIA_PREVIOUS:
        result = R.string.pugpig_toolbar_icon_media_previous;
        break;
      case ICON_MEDIA_PLAY:
        result = R.string.pugpig_toolbar_icon_media_play;
        break;
      case ICON_MEDIA_NEXT:
        result = R.string.pugpig_toolbar_icon_media_next;
        break;
      case ICON_WISHLIST:
        result = R.string.pugpig_toolbar_icon_wishlist;
        break;
      case ICON_FILTERS:
        result = R.string.pugpig_toolbar_icon_filtermenu;
        break;
      case ICON_DELETE:
        result = R.string.pugpig_toolbar_icon_delete;
        break;
      case ICON_REORDER:
        result = R.string.pugpig_toolbar_icon_reorder;
        break;
      default:
        result = 0;
    }
    return result;
  }

  /**
   * Returns the normal-state drawable, or 0 for null or unknown names; several names share
   * drawables, e.g. both scrapbook toggles use save and both text-resize icons use textresize.
   */
  public int iconResourceID(String iconName) {
    if (iconName == null) {
      return 0;
    }
    int result;
    String normalisedIconName = iconName.toLowerCase(Locale.getDefault());
    switch (normalisedIconName) {
      case ICON_HOME:
        result = R.drawable.home;
        break;
      case ICON_BACK:
        result = R.drawable.back;
        break;
      case ICON_TABLE_OF_CONTENTS:
        result = R.drawable.contents;
        break;
      case ICON_THUMBNAILS:
        result = R.drawable.thumbs;
        break;
      case ICON_SHARE:
        result = R.drawable.share;
        break;
      case ICON_SCRAPBOOK:
        result = R.drawable.scrapbook;
        break;
      case ICON_SCRAPBOOK_TOGGLE:
        result = R.drawable.save;
        break;
      case ICON_SCRAPBOOK_DIRECT_TOGGLE:
        result = R.drawable.save;
        break;
      case ICON_SEARCH:
        result = R.drawable.search;
        break;
      case ICON_GLOBALSEARCH:
        result = R.drawable.globalsearch;
        break;
      case ICON_AUDIO:
        result = R.drawable.audio;
        break;
      case ICON_REFRESH:
        result = R.drawable.refresh;
        break;
      case ICON_SETTINGS:
        result = R.drawable.settings;
        break;
      case ICON_ACCOUNT:
        result = R.drawable.account;
        break;
      // The update icon is drawn with the download drawable.
      case ICON_UPDATE:
        result = R.drawable.download;
        break;
      case ICON_ARCHIVE:
        result = R.drawable.archive;
        break;
      case ICON_EDIT:
        result = R.drawable.edit;
        break;
      case ICON_DONE:
        result = R.drawable.done;
        break;
      // Night mode's normal drawable is the enable image; selectedIconResourceID supplies the
      // disable image for the active state.
      case ICON_NIGHTMODE_TOGGLE:
        result = R.drawable.nightmodeenable;
        break;
      case ICON_TEXTRESIZE:
        result = R.drawable.textresize;
        break;
      case ICON_TEXTRESIZE_DYNAMIC:
        result = R.drawable.textresize;
        break;
      case ICON_MEDIA_PREVIOUS:
        result = R.drawable.skipprevious;
        break;
      case ICON_MEDIA_PLAY:
        result = R.drawable.play;
        break;
      case ICON_MEDIA_NEXT:
        result = R.drawable.skipnext;
        break;
      case ICON_FILTERS:
        result = R.drawable.filters;
        break;
      case ICON_WISHLIST:
        result = R.drawable.wishlist;
        break;
      case ICON_DELETE:
        result = R.drawable.trash;
        break;
      case ICON_REORDER:
        result = R.drawable.reorder;
        break;
      default:
        result = 0;
    }
    return result;
  }

  /**
   * Returns the selected-state drawable for icons that toggle, or 0 when an icon has no alternate
   * image; for example mediaplay switches from play to pause, and edit and reorder both switch to
   * done.
   */
  public int selectedIconResourceID(String iconName) {
    if (iconName == null) {
      return 0;
    }
    int result;
    String normalisedIconName = iconName.toLowerCase(Locale.getDefault());
    switch (normalisedIconName) {
      case ICON_SCRAPBOOK_TOGGLE:
        result = R.drawable.saved;
        break;
      case ICON_SCRAPBOOK_DIRECT_TOGGLE:
        result = R.drawable.saved;
        break;
      case ICON_EDIT:
        result = R.drawable.done;
        break;
      case ICON_NIGHTMODE_TOGGLE:
        result = R.drawable.nightmodedisable;
        break;
      case ICON_MEDIA_PLAY:
        result = R.drawable.pause;
        break;
      case ICON_REORDER:
        result = R.drawable.done;
        break;
      default:
        result = 0;
    }
    return result;
  }

  /**
   * No built-in icon reacts to context, so false is returned for every name.
   */
  public boolean updateWithContext(String iconName, Map context) {
    return false; // nothing to do
  }

  public void init(PPToolbar toolbar) {
    // nothing to do
  }

  /**
   * Performs the click for the five icons this provider owns (home, settings, account, refresh and
   * scrapbook) by calling the AppDelegate and returning its result; every other name, known or
   * not, returns false.
   */
  public boolean handleClick(String iconName) {
    if (iconName == null) {
      return false;
    }
    boolean result;
    String normalisedIconName = iconName.toLowerCase(Locale.getDefault());
    switch (normalisedIconName) {
      case ICON_HOME:
        // Home returns to the document picker through the delegate, and the delegate's boolean
        // becomes the click result.
        result = ((AppDelegate)Application.delegate()).returnToDocumentPicker();
        break;
      case ICON_BACK:
      case ICON_TABLE_OF_CONTENTS:
      case ICON_THUMBNAILS:
      case ICON_SHARE:
      case ICON_SCRAPBOOK_TOGGLE:
      case ICON_SEARCH:
      case ICON_SCRAPBOOK_DIRECT_TOGGLE:
      case ICON_AUDIO:
      case ICON_MEDIA_PREVIOUS:
      case ICON_MEDIA_PLAY:
      case ICON_MEDIA_NEXT:
      case ICON_EDIT:
      case ICON_DELETE:
      case ICON_DONE:
      case ICON_ARCHIVE:
      case ICON_UPDATE:
      case ICON_WISHLIST:
      case ICON_REORDER:
        result = false; // not handled here
        break;
      case ICON_SETTINGS:
        result = ((AppDelegate)Application.delegate()).showSettings();
        break;
      case ICON_ACCOUNT:
        result = ((AppDelegate)Application.delegate()).showAccount();
        break;
      case ICON_REFRESH:
        result = ((AppDelegate)Application.delegate()).updateCurrentDocument();
        break;
      case ICON_SCRAPBOOK:
        result = ((AppDelegate)Application.delegate()).openScrapbook();
        break;
      // Names such as globalsearch, nightmodetoggle, textresize and filtermenu are not listed
      // above and land here, so they also return false.
      default:
        result = false;
        break;
    }
    return result;
  }
}
