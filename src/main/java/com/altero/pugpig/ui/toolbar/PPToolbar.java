/*
 * Extends the AndroidX Toolbar so that it styles itself from theme keys under a prefix and builds
 * its navigation icon and menu from icon-name strings. The prefix is "Toolbar" unless the
 * theme_prefix attribute gives another. Construction runs initToolbar, which creates the icon
 * providers and then calls styleToolbar to apply colors, font, navigation icon and an icon list,
 * using per-prefix defaults when the theme has none. Each icon name is resolved by the first
 * provider that reports a nonzero resource, or else by the last one, and a click goes to every
 * registered PPToolbarDelegate before it falls back to that provider. Menu items are stored by
 * lower-cased name so callers can change their state, and a rebuild copies that state across.
 * Width changes after the first layout rebuild the menu.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PPToolbar extends Toolbar {
    /**
     * 0 means no logo; setTitle brings this logo back when the title is empty.
     */
    private int _logoResource = 0;
    /**
     * Shared by the title text, the navigation icon, the action-bar icons and the overflow icon.
     */
    private int _tintColor = Color.WHITE;
    /**
     * Used only for icons that sit in the overflow popup; styleToolbar replaces it from the theme.
     */
    private int _actionSheetTintColor = Color.BLACK;

    /**
     * Appended by setDelegate and never removed; every entry is asked on each click.
     */
    private ArrayList<PPToolbarDelegate> _delegates = new ArrayList<>();
    /**
     * The last string given to setIcons, which resetIcons replays.
     */
    private String _requestedIcons = null;
    /**
     * Maps lower-cased names to menu items from the latest build; each setIcons call replaces the
     * whole map.
     */
    private HashMap<String, MenuItem> _icons = new HashMap<>();
    /**
     * Lower-cased names skipped on the next build; changing it does not rebuild the menu.
     */
    private final ArrayList<String> _invalidIcons = new ArrayList<>();
    /**
     * Order matters: configured providers come first, then PPToolbarURLActions, with
     * PPToolbarIcons last as the fallback.
     */
    private ArrayList<PPToolbarIconsProvider> _toolbarIconsDelegates = new ArrayList<>();
    /**
     * -1 until the first layout pass that reports a change.
     */
    private int initialWidth = -1;

    /**
     * Kept so that setTitle can look up "<prefix>.Font" later.
     */
    private String themePrefix = "Toolbar";

    public PPToolbar(Context context) {
        super(context);

        initToolbar(context, null);
    }

    public PPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initToolbar(context, attrs);
    }

    public PPToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initToolbar(context, attrs);
    }

    private void initToolbar(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View);

        String prefix = a.getString(R.styleable.View_theme_prefix);
        // The logo is read from the Toolbar styleable array with its own index.
        TypedArray toolbarAttrs = context.obtainStyledAttributes(attrs, R.styleable.Toolbar);
        // 0 when no logo is set, which setLogo treats as no logo.
        int logoResource = toolbarAttrs.getResourceId(R.styleable.Toolbar_logo, 0);
        toolbarAttrs.recycle();

        a.recycle();

        // Providers must exist before styleToolbar resolves the navigation icon and the menu
        // icons.
        setToolbarIconsDelegates();

        // A missing or empty prefix gives keys such as "Toolbar.BackgroundColor".
        if (prefix == null || "".equals(prefix)) {
            prefix = "Toolbar";
        }

        // Skip theming in the layout editor.
        if (isInEditMode()) {
            return;
        }

        // Recolors icons whenever items move between the action bar and the overflow; returning
        // false leaves selection to each item's own click listener.
        setMenuCallbacks(null, new MenuBuilder.Callback() {
            public void onMenuModeChange(MenuBuilder menu) {
                colorIcons();
            }
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return false;
            }
        });

        styleToolbar(prefix);
        setLogo(logoResource);

        themePrefix = prefix;
    }

    private void setToolbarIconsDelegates() {

        _toolbarIconsDelegates = new ArrayList<>();

        // Optional list of class names; without it only the two built-in providers are used.
        ArrayList names = PPConfig.sharedConfig().arrayForKey("ToolbarIconProvider Class");
        if (names != null) {
            for (String className : (ArrayList<String>)names) {
                PPToolbarIconsProvider provider = (PPToolbarIconsProvider) PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.ui.toolbar", PPToolbarIconsProvider.class);
                if (provider != null) {
                    _toolbarIconsDelegates.add(provider);
                }
                else {
                    // A class that fails to load is logged and skipped; the remaining names are
                    // still tried.
                    PPLog.Log("Fail to load toolbar icon provider called '%s'", className);

                }
            }
        }

        // Added after the configured classes, so configured providers take precedence during
        // lookup.
        _toolbarIconsDelegates.add(new PPToolbarURLActions());
        _toolbarIconsDelegates.add(new PPToolbarIcons());

        // Each provider is initialised only after the full list has been built.
        for (PPToolbarIconsProvider provider : _toolbarIconsDelegates) {
            provider.init(this);
        }

    }

    /**
     * Returns the first provider whose iconResourceID is nonzero. For a name no provider knows, it
     * falls back to the last entry, PPToolbarIcons.
     */
    private PPToolbarIconsProvider toolbarIconsDelegate(String webIcon) {
        for (PPToolbarIconsProvider provider : _toolbarIconsDelegates) {
            int iconResourceID = provider.iconResourceID(webIcon);
            if (iconResourceID != 0) {
                return provider;
            }
        }

        return _toolbarIconsDelegates.get(_toolbarIconsDelegates.size() - 1);
    }

    public void setDelegate(PPToolbarDelegate _delegate) {
        _delegates.add(_delegate);
    }


    /**
     * Every delegate is asked with no short-circuit, so several may act on one click. The provider
     * is consulted only if none of them handled it, and false comes back only when nothing handled
     * the click.
     */
    private boolean handleIconClick(String webIcon)
    {
        boolean handled = false;

        for (PPToolbarDelegate d : _delegates) {
            if (d.handleIconClick(webIcon)) {
                handled = true;
            }
        }

        if (!handled && !toolbarIconsDelegate(webIcon).handleClick(webIcon)) {
            PPLog.Log("%s does not have a click handler", webIcon);
            return false;
        }
        return true;
    }

    private void styleToolbar(String prefix) {
        PPTheme theme = PPTheme.currentTheme();

        int color;

        // With the default prefix this reads "Toolbar.BackgroundColor"; the tint and text colors
        // below follow the same pattern.
        color = theme.colorForKey(StringUtils.machineFormat("%s.BackgroundColor", prefix));
        // ColorUtils.NO_COLOR_PROVIDED is the value treated as no color set for the key; any other value is applied.
        if (color != ColorUtils.NO_COLOR_PROVIDED) {
            setBackgroundColor(color);
        }

        color = theme.colorForKey(StringUtils.machineFormat("%s.TintColor", prefix));
        if (color != ColorUtils.NO_COLOR_PROVIDED) {
            setTintColor(color);
        }
        color = theme.colorForKey(StringUtils.machineFormat("%s.TextColor", prefix));
        if (color != ColorUtils.NO_COLOR_PROVIDED) {
            setTitleTextColor(color);
        }

        Font font = theme.fontForKey(StringUtils.machineFormat("%s.Font", prefix), 18);
        setTitleFont(font);

        // When the theme has no value, the default is opaque black (0xff000000).
        _actionSheetTintColor = theme.colorForKey(StringUtils.machineFormat("%s.ActionSheet.TintColor", prefix), 0xff000000);

        // A theme entry wins; a missing or empty one falls back to the per-prefix default, which
        // may itself be null.
        String v = (String)theme.entryForKey(StringUtils.machineFormat("%s.NavigationIcon", prefix));
        if (v == null || v.equals("")) {
            v = navigationIconIfNotDefined(prefix);
        }
        setNavigationIcon(v);

        v = (String)theme.entryForKey(StringUtils.machineFormat("%s.Icons", prefix));
        if (v == null || v.equals("")) {
            v = iconsIfNotDefined(prefix);
        }
        setIcons(v);
    }

    /**
     * For "Picker.Toolbar" with the filter bar shown, control falls through to default and returns
     * null.
     */
    private String navigationIconIfNotDefined(String prefix) {

        switch (prefix) {
            case "TableOfContents.Toolbar":
                if (PPConfig.sharedConfig().enableDocPicker()) {
                    return "Home";
                }
                return "Refresh";

            case "Wishlist.Toolbar":
            case "Sounds.Toolbar":
            case "Search.Toolbar":
            case "Settings.Toolbar":
            case "Settings.Details.Toolbar":
                return "Back";
            case "Scrapbook.Toolbar":
                return "Home";
            case "Document.Toolbar":
                return "TableOfContents";
            case "Picker.Toolbar":
                if (!PPTheme.currentTheme().booleanForKey("Picker.ShowFilterBar", true)) {
                    return "FilterMenu";
                }
            default:
                return null;

        }
    }

    /**
     * Entries are separated by ';' and each may carry ":DIRECTIVE". For "Document.Toolbar" with
     * the wishlist and doc picker on and page zoom off, the result is
     * "ScrapbookDirectToggle:NEVER;Search:NEVER;Audio:NEVER;Share:NEVER;Wishlist:NEVER".
     */
    private String iconsIfNotDefined( String prefix) {

        switch (prefix) {
            case "TableOfContents.Toolbar":
                // Without a doc picker the TOC toolbar also carries the app-level icons.
                return "Reorder"
                        + (PPConfig.sharedConfig().enableDocPicker() ? "" : ";Scrapbook:NEVER;Account:NEVER;Settings:NEVER");
            case "Document.Toolbar":
                return "ScrapbookDirectToggle:NEVER;Search:NEVER;Audio:NEVER;Share:NEVER"
                        + (PPConfig.sharedConfig().enableWishlist() ? ";Wishlist:NEVER" : "")
                        + (PPConfig.sharedConfig().enableDocPicker() && !PPConfig.sharedConfig().enableCanZoomPages() ? "" : ";Thumbnails:NEVER");
            case "Wishlist.Toolbar":
                // The theme flag defaults to true, so Share is listed first unless it is turned
                // off.
                return (PPTheme.currentTheme().booleanForKey("Wishlist.Products.List.Toolbar.ShowShareListButton", true) == true ?
                        "Share:ALWAYS;" : "")
                        + "Delete:NEVER";
            case "Settings.Toolbar":
            case "Settings.Details.Toolbar":
                return null;
            case "Sounds.Toolbar":
                return "MediaPrevious:ALWAYS;MediaPlay:ALWAYS;MediaNext:ALWAYS";
            case "Scrapbook.Toolbar":
                return "ScrapbookDirectToggle;Search:NEVER;Audio:NEVER;Share:NEVER"
                        + (PPConfig.sharedConfig().enableDocPicker() && !PPConfig.sharedConfig().enableCanZoomPages() ? "" : ";Thumbnails:NEVER");
            case "Picker.Toolbar":
                return "GlobalSearch:NEVER;Scrapbook:NEVER;Account:NEVER;Settings:NEVER";
            case "Search.Toolbar":
                return null;
            default:
                return null;
        }
    }


    /**
     * Installs a drawable tinted with _tintColor, a content description from the provider's text
     * and a click handler. A name with no resource clears both the icon and its listener.
     */
    public void setNavigationIcon(String webIcon) {

        PPStateDrawable iconDrawable;

        final int iconResourceID = toolbarIconsDelegate(webIcon).iconResourceID(webIcon);
        if (iconResourceID != 0) {
            // Lower-cased here so the click handler receives names in the same form used as keys.
            final String fIcon = webIcon.toLowerCase(Locale.getDefault());

            // the navigation icon has no selected state
            iconDrawable = new PPStateDrawable(iconResourceID, _tintColor);
            super.setNavigationIcon(iconDrawable);
            super.setNavigationContentDescription(PPStringUtils.get(toolbarIconsDelegate(webIcon).textResourceID(webIcon)));

            super.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleIconClick(fIcon);
                }
            });

            colorNavigationIcon();
        }
        else {
            super.setNavigationIcon(null);
            super.setNavigationOnClickListener(null);
        }
    }


    /**
     * Rebuilds the menu from scratch. Names the provider hides and names in _invalidIcons are
     * skipped. A null string leaves an empty menu and an empty _icons map.
     */
    private void setIcons(String iconsString)
    {
        _requestedIcons = iconsString;

        HashMap<String, MenuItem> icons = new HashMap<>();

        Menu menu = getMenu();

        // Cleared first so a rebuild does not add duplicate items.
        menu.clear();
        setIconsVisibleInOverflowPopup(menu);

        if (iconsString != null) {
            ArrayList<String> iconEntries = parseIconListFromString(iconsString);

            // The index i becomes each item's order, so items keep the string's order even when
            // earlier entries are skipped.
            for (int i=0; i < iconEntries.size(); ++i) {
                String[] iconNameDirectiveTuple = PPToolbarIconsHelper.iconSplitFromAction(iconEntries.get(i));
                final String fIcon = iconNameDirectiveTuple[0];
                String action = iconNameDirectiveTuple[1];

                if (!toolbarIconsDelegate(fIcon).iconVisible(fIcon)) {
                    continue;
                }
                if (_invalidIcons.contains(fIcon.toLowerCase(Locale.getDefault()))) {
                    continue;
                }


                int iconResourceID = toolbarIconsDelegate(fIcon).iconResourceID(fIcon);
                // The icon's resource ID doubles as the menu item ID.
                MenuItem menuItem = menu.add(Menu.NONE, iconResourceID, i, PPStringUtils.get(toolbarIconsDelegate(fIcon).textResourceID(fIcon)));

                PPStateDrawable iconDrawable = new PPStateDrawable(iconResourceID, _tintColor, toolbarIconsDelegate(fIcon).selectedIconResourceID(fIcon));
                menuItem.setIcon(iconDrawable);
                final String iconKey = fIcon.toLowerCase(Locale.getDefault());
                // The directive part, such as "NEVER" in "Search:NEVER", is turned into a
                // show-as-action value by the provider.
                int show = toolbarIconsDelegate(fIcon).iconAction(action);
                // When the toolbar is narrow, only if-room items are sent to the overflow; always
                // items stay on the bar.
                if (dontShowAsMightNotHaveEnoughRoom() && show == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                    show = MenuItem.SHOW_AS_ACTION_NEVER;
                }
                menuItem.setShowAsAction(show);
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return handleIconClick(fIcon);
                    }
                });

                // Carries over the old item's drawable, enabled, visible and title state, so
                // changes made through the setIcon* methods survive rebuilds triggered by layout.
                if (_icons.containsKey(iconKey)) {
                    MenuItem oldMenuItem = _icons.get(iconKey);
                    Drawable oldIcon = oldMenuItem.getIcon();

                    menuItem.setIcon(oldIcon);

                    menuItem.setEnabled(oldMenuItem.isEnabled());
                    menuItem.setVisible(oldMenuItem.isVisible());
                    menuItem.setTitle(oldMenuItem.getTitle());
                }

                icons.put(iconKey, menuItem);
            }
            // Colored only after all items are added, so each one gets the color for where it
            // landed.
            colorIcons();
        }

        // Names not in the new list drop out of the map.
        _icons = icons;
    }

    public void setLogo(int resId) {
        _logoResource = resId;

        // Both 0 and -1 count as no logo.
        if (resId == 0 || resId == -1) {
            super.setLogo(null);
        }
        else {
            super.setLogo(resId);

            // Reached by reflection and may be null, in which case the view keeps its default
            // size.
            ImageView logoView = logoView();
            if (logoView != null) {
                ViewGroup.LayoutParams lp = logoView.getLayoutParams();
                // Only the height is forced; FIT_START pins the image to the start edge of that
                // box.
                lp.height = (int)Application.context().getResources().getDimension(R.dimen.toolbar_logo_height);
                logoView.setLayoutParams(lp);
                logoView.setScaleType(ImageView.ScaleType.FIT_START);
            }
        }
    }

    public void setTitle(String title) {
        super.setTitle(title);

        // The logo appears only when a logo resource exists and the title is null or empty.
        // Otherwise the logo is removed and the title font is reapplied from "<prefix>.Font" with
        // 24.
        if (_logoResource == 0 || (title != null && !title.equals(""))) {
            super.setLogo(null);

            setTitleFont(PPTheme.currentTheme().fontForKey(StringUtils.machineFormat("%s.Font", themePrefix), 24));
        }
        else {
            super.setLogo(_logoResource);
        }
    }

    /**
     * Menu icons are not recolored here; they change at the next colorIcons call, on a rebuild or
     * a menu mode change.
     */
    public void setTintColor(int color) {
        _tintColor = color;

        super.setTitleTextColor(_tintColor);
        colorNavigationIcon();
    }

    /**
     * Reads the parent Toolbar's private mTitleTextView field and returns null if the lookup or
     * the access fails.
     */
    private TextView titleView() {
        try {
            Field mTitleTextViewField = Toolbar.class.getDeclaredField("mTitleTextView");
            mTitleTextViewField.setAccessible(true);
            return (TextView) mTitleTextViewField.get(this);
        } catch (Exception e) {
            return null;
        }
    }

    private ImageView logoView() {
        try {
            Field mLogoViewField = Toolbar.class.getDeclaredField("mLogoView");
            mLogoViewField.setAccessible(true);
            return (ImageView) mLogoViewField.get(this);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only a plain color background reports its color; any other background returns
     * NO_COLOR_PROVIDED.
     */
    public int backgroundColor() {
        if (getBackground() instanceof ColorDrawable) {
            return ((ColorDrawable) getBackground()).getColor();
        }
        return ColorUtils.NO_COLOR_PROVIDED;
    }

    private void setTitleFont(Font font) {

        TextView titleView = titleView();
        if (titleView != null) {
            // The title is always set bold, whatever the font's own style.
            titleView.setTypeface(font.typeface, Typeface.BOLD);
            // The size is applied in pixels, not scaled pixels.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        }
    }

    private void colorNavigationIcon() {
        Drawable icon = getNavigationIcon();

        if (icon != null && icon instanceof PPStateDrawable) {
            // API 16 and lower also get a SRC_ATOP color filter on top of setColor.
            if (Build.VERSION.SDK_INT <= 16) {
                icon.setColorFilter(_tintColor, PorterDuff.Mode.SRC_ATOP);
            }
            ((PPStateDrawable) icon).setColor(_tintColor);
        }
    }

    /**
     * Items on the bar get _tintColor and overflow items get _actionSheetTintColor. Icons that are
     * not PPStateDrawables, such as those set through setIconDrawable, are left alone.
     */
    private void colorIcons()
    {
        if (getMenu() instanceof MenuBuilder) {
            for (MenuItemImpl item : ((MenuBuilder) getMenu()).getActionItems()) {
                colorIcon(item.getIcon(), _tintColor);
            }
            for (MenuItemImpl item : ((MenuBuilder) getMenu()).getNonActionItems()) {
                colorIcon(item.getIcon(), _actionSheetTintColor);
            }
        }
        colorOverflowIcon();
    }

    private void colorIcon(Drawable iconDrawable, int color) {
        if (iconDrawable instanceof PPStateDrawable) {
            if (Build.VERSION.SDK_INT <= 16) {
                iconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
            ((PPStateDrawable) iconDrawable).setColor(color);
        }
    }

    private void colorOverflowIcon() {

        Drawable icon = getOverflowIcon();
        if (icon != null) {
            icon.setColorFilter(_tintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Turns on icons for overflow popup entries, which MenuBuilder otherwise shows as text only.
     */
    private void setIconsVisibleInOverflowPopup(Menu menu)
    {
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder)menu).setOptionalIconsVisible(true);
        }
    }

    /**
     * Use after setIconValidity so the new validity takes effect.
     */
    public void resetIcons() {
        setIcons(_requestedIcons);
    }

    /**
     * Names are lower-cased before lookup; icons are stored under their lower-cased names.
     */
    public void setIconEnabledState(String webIcon, boolean enabled) {
        String cleanedName = webIcon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(cleanedName)) {
            _icons.get(cleanedName).setEnabled(enabled);
            // Names missing from the current menu are ignored; invalidateSelf redraws the drawable
            // in its new state.
            _icons.get(cleanedName).getIcon().invalidateSelf();
        }
    }

    public void setIconVisibleState(String webIcon, boolean visible) {
        String cleanedName = webIcon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(cleanedName)) {
            _icons.get(cleanedName).setVisible(visible);
            _icons.get(cleanedName).getIcon().invalidateSelf();
        }
    }

    public void setIconSelectedState(String webIcon, boolean selected) {
        String cleanedName = webIcon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(cleanedName)) {
            ((PPStateDrawable)_icons.get(cleanedName).getIcon()).setSelected(selected);
            _icons.get(cleanedName).getIcon().invalidateSelf();
        }
    }

    public void setIconDrawable(String webIcon, Drawable drawable) {
        String cleanedName = webIcon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(cleanedName)) {
            // The new drawable is carried across rebuilds by the copy in setIcons.
            _icons.get(cleanedName).setIcon(drawable);
            _icons.get(cleanedName).getIcon().invalidateSelf();
        }
    }

    public void setIconValidity(String webIcon, boolean valid) {
        String cleanedName = webIcon.toLowerCase(Locale.getDefault());
        // Adds a name only once; the change applies at the next setIcons or resetIcons.
        if (valid && _invalidIcons.contains(cleanedName)) {
            _invalidIcons.remove(cleanedName);
        }
        else if (!valid && !_invalidIcons.contains(cleanedName)){
            _invalidIcons.add(cleanedName);
        }
    }

    public void setIconText(String webIcon, String text) {
        String cleanedName = webIcon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(cleanedName)) {
            // The title is kept across rebuilds as well.
            _icons.get(cleanedName).setTitle(text);
        }
    }

    /**
     * Each key is already lower-cased. A provider returns true when its state changed, and only
     * then is that icon redrawn.
     */
    public void updateToolbarIconsWithContext(Map context) {
        for (String key : _icons.keySet()) {
            PPToolbarIconsProvider provider = toolbarIconsDelegate(key);
            if (provider != null) {
                if (provider.updateWithContext(key, context)) {
                    _icons.get(key).getIcon().invalidateSelf();
                }
            }
        }
    }

    /**
     * Returns true when the width is below 250 scaled by scaleToDisplayDensity. On phones it is
     * also true when the width is below initialWidth: for example, 720 after a first layout of
     * 1080 gives true.
     */
    private boolean dontShowAsMightNotHaveEnoughRoom() {
        PPTheme theme = PPTheme.currentTheme();

        // a very narrow toolbar sends if-room icons to the overflow menu
        if (getWidth() < theme.scaleToDisplayDensity(250)) {
            return true;
        }

        // on phones, so does a toolbar narrower than its first laid-out width
        if (!PPTheme.isTablet() && getWidth() < initialWidth) {
            return true;
        }

        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The first changed layout records the width; later changed layouts rebuild the menu
            // so show-as-action is re-evaluated for the new width.
            super.onLayout(changed, l, t, r, b);

            if (changed) {
                if (initialWidth < 0) {
                    initialWidth = r - l;
                }
                else {
                    resetIcons();
                }
            }
        }
        else {
            // Before KitKat, a MATCH_PARENT toolbar whose width differs from its parent's is given
            // an explicit parent width. That pass skips super.onLayout, and setting the layout
            // params requests another layout.
            final View parent = (View) getParent();
            int parentWidth = parent.getWidth();
            if (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT && parentWidth != getWidth()) {
                final ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = parentWidth;
                setLayoutParams(layoutParams);
            } else {
                super.onLayout(changed, l, t, r, b);

                if (changed) {
                    if (initialWidth < 0) {
                        initialWidth = r - l;
                    }
                    else {
                        // The rebuild is posted 100 ms later rather than run inside the layout
                        // pass.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resetIcons();
                            }
                        }, 100);
                    }
                }

            }
        }
    }

    public int tintColor() {
        return _tintColor;
    }

    /**
     * Splits on ';' except inside parentheses. "A:NEVER;B(x;y);C" gives "A:NEVER", "B(x;y)", "C",
     * and "A;;B" gives "A", "", "B". Parentheses are not counted, so the first ')' always ends the
     * ignored span, and an empty string gives an empty list.
     */
    private ArrayList<String> parseIconListFromString(String string)
    {
        ArrayList<String> icons = new ArrayList<>();

        int prev = 0;
        int len = string.length();

        boolean ignore = false;

        for (int i = 0; i < len; i++) {
            char c = string.charAt(i);
            switch(c) {
                case '(':
                    ignore = true;
                    break;
                case ')':
                    ignore = false;
                    break;
                case ';':
                    // If it's in (), we ignore it.
                    if (ignore == false) {
                        icons.add(string.substring(prev, i));
                        prev = i + 1;
                    }
                    break;
            }
        }

        // If the string didn't end in a semi-colon, we'll pick up the last bit here.
        if (prev < string.length()) {
            icons.add(string.substring(prev));
        }

        return icons;
    }
}
