/*
 * Turns a dictionary of theme keys into colours, fonts, sizes, drawables and finished styling of
 * Android views. One shared instance backs the static stylers. It is built on first use and
 * replaced by reloadTheme, and the static stylers call currentTheme each time, so callers that
 * keep an instance keep its old values. Typed look-ups accept several stored forms and fall back
 * to a default, and the stylers apply only what the theme sets, except where a readable-text rule
 * or a white default fills in. Sizes given in dp are scaled by density and, for layout sizes and
 * fonts, also by the display scale, so tablets get larger metrics. Fonts from assets/fonts are
 * loaded once into a static map shared by every instance.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.SettingsListItem;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * The app's look, read from Theme.plist (the active dynamic bundle's copy, else the app assets).
 * Keys are dotted ("Splash.BackgroundColor"); colours are strings, fonts are "<key>.Font" with
 * "<key>.FontSize". A missing or unreadable colour reads as ColorUtils.NO_COLOR_PROVIDED (65793).
 */
public class PPTheme {

    /**
     * Returned by colorForKey for a missing or unparsable colour; every styler compares against it
     * before applying a colour.
     */
    private static final int NO_COLOR = ColorUtils.NO_COLOR_PROVIDED;
    private static final String FONTS_ASSET_FOLDER = "fonts";

    /**
     * Built lazily by currentTheme and swapped by reloadTheme, both synchronized on the class.
     */
    private static PPTheme sharedTheme;
    /**
     * Shared by every theme instance and kept across reloadTheme; keyed by font file name without
     * its extension and guarded by locking on the map itself.
     */
    private static final HashMap<String, Typeface> registeredFonts = new HashMap<>();
    /**
     * Set at the start of registerContentFonts, so the folder is scanned once even though
     * typefaceForName asks for it on every named look-up.
     */
    private static boolean fontsRegistered = false;

    /**
     * Never null: a theme whose plist could not be read gets an empty dictionary, so every look-up
     * falls back to its default.
     */
    private final Dictionary values;

    private PPTheme(Dictionary values) {
        this.values = values != null ? values : new Dictionary();
    }

    public static synchronized PPTheme currentTheme() {
        // Only the first call reads the plist; later calls return the same instance until
        // reloadTheme.
        if (sharedTheme == null)
            sharedTheme = new PPTheme(loadPlist("Theme.plist"));
        return sharedTheme;
    }

    public static synchronized void reloadTheme() {
        // Views styled earlier keep the old look; only later look-ups and later calls to the
        // static stylers see the new values.
        sharedTheme = new PPTheme(loadPlist("Theme.plist"));
    }

    /**
     * Reads assets/<name> from the active dynamic bundle when it has one, else from the app assets.
     * Gives null when neither can be read as a dictionary.
     */
    static Dictionary loadPlist(String name) {
        String path = null;
        try {
            path = PPDynamicBundleManager.pathForResource("assets/" + name);
        } catch (RuntimeException e) {
            // The bundle manager is not loaded yet: the app assets are used.
        }
        // The path stays null when the bundle manager gives none or throws, which selects the app
        // assets.
        if (path == null)
            path = FileManager.bundlePath() + name;

        // A file that is missing, or whose root is not a dictionary (an array, for example), is
        // logged and gives null.
        Object root = PropertyList.withContentsOfURL(URLUtils.fileURLWithPath(path));
        if (root instanceof Dictionary)
            return (Dictionary) root;

        PPLog.Log("PPTheme: %s could not be read from %s", name, path);
        return null;
    }

    // Device and display

    private static Context context() {
        return Application.context();
    }

    public static boolean isTablet() {
        // Large and extra-large screen layouts count as tablets, whatever the density.
        return Application.screenSize() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static int dimenResourceValueInPixels(int dimenResId) {
        // getDimensionPixelSize rounds to whole pixels, so toolbarHeight is always an integral
        // value.
        return context().getResources().getDimensionPixelSize(dimenResId);
    }

    public static float dpToPixels(float dp) {
        // Density only, without displayScale: 10dp on a density-2 screen gives 20 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context().getResources().getDisplayMetrics());
    }

    public float displayDensity() {
        return context().getResources().getDisplayMetrics().density;
    }

    /** Layout scale on top of the density: 1 on phones, larger on screens wider than 600dp. */
    public float displayScale() {
        int smallestWidthDp = context().getResources().getConfiguration().smallestScreenWidthDp;
        // A 360dp-wide phone gives max(1, 0.6) = 1; an 800dp-wide tablet gives 800 / 600, about
        // 1.33.
        return Math.max(1.0f, smallestWidthDp / 600.0f);
    }

    public float scaleToDisplaySize(float size) {
        // Example: 10 at density 2 on the 800dp tablet gives 10 × 2 × 1.33, about 26.7 pixels.
        return size * displayDensity() * displayScale();
    }

    public float scaleToDisplayDensity(float size) {
        // Used for sizes that should not grow on large screens, such as corner radii and settings
        // spacing.
        return size * displayDensity();
    }

    // Metrics, in pixels

    public float outerGutter() { return scaleToDisplaySize(isPhone() ? 10.0f : 20.0f); }

    /**
     * Like outerGutter, doubled on tablets before density and display scale apply.
     */
    public float upperGutter() { return scaleToDisplaySize(isPhone() ? 10.0f : 20.0f); }

    public float gridGutter() { return scaleToDisplaySize(10.0f); }

    public float actionsViewSpacing() { return scaleToDisplaySize(10.0f); }

    public float toolbarHeight() { return dimenResourceValueInPixels(R.dimen.toolbar_height); }

    public float buttonHeight() { return scaleToDisplaySize(36.0f); }

    public float buttonWidth() { return scaleToDisplaySize(120.0f); }

    public float buttonSpacing() { return scaleToDisplaySize(8.0f); }

    /**
     * Theme value in dp, default 4, scaled by density only; a stored string such as "6" is parsed
     * too.
     */
    public float buttonCornerRadius() { return scaleToDisplayDensity(floatForKey("ButtonCornerRadius", 4.0f)); }

    public float documentNameLabelHeight() { return scaleToDisplaySize(20.0f); }

    /**
     * Room for one button with spacing above and below: at density 2 and scale 1 this is 72 + 2 ×
     * 16 = 104 pixels.
     */
    public float documentButtonsSpace() { return buttonHeight() + 2 * buttonSpacing(); }

    public float tocIconSize() { return scaleToDisplaySize(24.0f); }

    public float tocIconMargin() { return scaleToDisplaySize(8.0f); }

    /**
     * Doubled on tablets, like the outer gutters.
     */
    public float tocGutter() { return scaleToDisplaySize(isPhone() ? 15.0f : 30.0f); }

    // Key look-ups

    public Object entryForKey(String key) {
        // A null key reads as missing, so every typed look-up gives its default for it.
        return key != null ? values.objectForKey(key) : null;
    }

    public String stringForKey(String key, String def) {
        Object value = entryForKey(key);
        // Any stored type is turned into text with toString, so a number 12 reads as "12".
        return value != null ? value.toString() : def;
    }

    public boolean booleanForKey(String key, boolean def) {
        Object value = entryForKey(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof String) {
            // Case and surrounding spaces are ignored: " YES " is true and "No" is false; any
            // other string, such as "maybe", falls through to the default.
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1"))
                return true;
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0"))
                return false;
        }
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        return def;
    }

    public float floatForKey(String key, float def) {
        Object value = entryForKey(key);
        if (value instanceof Number)
            return ((Number) value).floatValue();
        if (value instanceof String) {
            try {
                // A numeric string such as " 1.5 " is parsed; text that is not a number gives the
                // default instead of throwing.
                return Float.parseFloat(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public int intForKey(String key, int def) {
        Object value = entryForKey(key);
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                // Strings are parsed as floats and cut toward zero, so "2.9" gives 2 and "-2.9"
                // gives -2.
                return (int) Float.parseFloat(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /** A missing or unparsable colour gives 65793 (no colour). */
    public int colorForKey(String key) {
        Object value = entryForKey(key);
        // Only strings are parsed; a colour stored as a number or a dictionary reads as no colour.
        if (!(value instanceof String))
            return NO_COLOR;
        return PPColorUtils.colorFromString((String) value);
    }

    public int colorForKey(String key, int defaultColor) {
        int color = colorForKey(key);
        // The default replaces only the no-colour result, so look-ups can be chained, as in
        // colorForKey(a, colorForKey(b)), and the chain can still end as no colour.
        return color != NO_COLOR ? color : defaultColor;
    }

    public Font fontForKey(String key) {
        // The default font size is 14dp.
        return fontForKey(key, 14.0f);
    }

    /** The size is "<key>Size" (e.g. "Feeds.Title.FontSize") or the default, in dp, returned in pixels. */
    public Font fontForKey(String key, float defaultSize) {
        String name = stringForKey(key, null);
        // The size key is the font key with "Size" appended, so "Feeds.Title.Font" reads
        // "Feeds.Title.FontSize".
        float size = floatForKey(key + "Size", defaultSize);
        // Zero or negative sizes, including a stored "0", fall back to the default.
        if (size <= 0)
            size = defaultSize;
        // FontSize 18 at density 2 and scale 1 gives a 36-pixel font; a missing name gives the
        // default typeface.
        return new Font(typefaceForName(name), scaleToDisplaySize(size));
    }

    public int imageForKey(String key) {
        String name = stringForKey(key, null);
        if (name == null)
            return 0;
        // The theme names an image file: "Logo.PNG" becomes the drawable name "logo"; with no name
        // set the result is 0.
        return imageForResourceName(withoutExtension(name).toLowerCase(Locale.US));
    }

    public int imageForResourceName(String name) {
        return getResourceID(name, "drawable");
    }

    public static int getResourceID(String name, String resourceType) {
        if (name == null || name.length() == 0)
            return 0;
        Context context = context();
        // getIdentifier gives 0 when the package has no such resource, the same as the empty-name
        // case above.
        return context.getResources().getIdentifier(name, resourceType, context.getPackageName());
    }

    // Fonts

    private static String withoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name whole when its only dot is the first character, so ".ttf" stays
        // ".ttf", while "Serif.Bold.ttf" becomes "Serif.Bold".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Loads every font in assets/fonts under its file name without the extension. */
    public void registerContentFonts() {
        // Set before the scan, so an empty or failing folder is not scanned again on every font
        // look-up.
        fontsRegistered = true;
        // Called directly, this holds the lock only around each map access; a call from
        // typefaceForName already holds it for the whole scan.
        for (String file : FileManager.contentsOfDirectoryAtPath(FileManager.bundlePath() + FONTS_ASSET_FOLDER)) {
            String name = withoutExtension(file);
            synchronized (registeredFonts) {
                // The first file listed for a base name wins: of "Serif.ttf" and "Serif.otf", only
                // one is loaded.
                if (registeredFonts.containsKey(name))
                    continue;
            }
            try {
                Typeface typeface = Typeface.createFromAsset(Application.assets(), FONTS_ASSET_FOLDER + "/" + file);
                synchronized (registeredFonts) {
                    registeredFonts.put(name, typeface);
                }
            } catch (RuntimeException e) {
                // A file that cannot be read as a font is logged and skipped, and the remaining
                // files still load.
                PPLog.Log("PPTheme: font %s could not be loaded: %s", file, e.getMessage());
            }
        }
    }

    private Typeface typefaceForName(String name) {
        // A missing font key gives the platform default typeface.
        if (name == null || name.length() == 0)
            return Typeface.DEFAULT;
        synchronized (registeredFonts) {
            // The first named look-up triggers the asset font scan.
            if (!fontsRegistered)
                registerContentFonts();
            Typeface typeface = registeredFonts.get(name);
            if (typeface != null)
                return typeface;
        }
        // Names not found among the asset fonts are passed to Typeface.create as a family name, so
        // system families such as "sans-serif" also work.
        return Typeface.create(name, Typeface.NORMAL);
    }

    // Colours

    public static int colorForBackgroundColor(int color, int backgroundColor) {
        // Uses the theme colour when one is set; otherwise it picks a text colour that reads on
        // the background.
        return color != NO_COLOR ? color : PPColorUtils.textColorForBackgroundColor(backgroundColor);
    }

    public int settingsBackgroundColor() {
        // White by default, so settings text always has a background to contrast against.
        return colorForKey("Settings.BackgroundColor", Color.WHITE);
    }

    public int settingsTextColor() {
        return colorForBackgroundColor(colorForKey("Settings.TextColor"), settingsBackgroundColor());
    }

    public int settingsLinkTextColor() {
        // Falls through three steps: the settings link colour, then PrimaryColor, then the
        // settings text colour.
        return colorForKey("Settings.LinkTextColor", colorForKey("PrimaryColor", settingsTextColor()));
    }

    public static void setMaterialBackgroundColor(View view, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Keeps the touch ripple of material views on top of the new colour.
            ColorStateList ripple = ColorStateList.valueOf(PPColorUtils.highlightColorForColor(color));
            view.setBackground(new RippleDrawable(ripple, new ColorDrawable(color), null));
        } else {
            // Before Lollipop there is no ripple, so only the flat colour is set.
            view.setBackgroundColor(color);
        }
    }

    public static void setIconForegroundColor(ImageView view, int color) {
        // SRC_IN keeps the icon's alpha and replaces its colour, so transparent parts stay
        // transparent.
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // Stylers

    private void applyFont(TextView view, Font font, int typefaceStyle) {
        // The style (bold, italic) is applied on top of the theme typeface; the size is set in
        // pixels because Font sizes are already scaled.
        view.setTypeface(font.typeface, typefaceStyle);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /** Keys are the prefix (ending with a dot) plus TextColor, Font and FontSize. */
    public static <T extends TextView> T styleTextView(T view, String keyPrefix, int defaultTypefaceStyle, float defaultSize) {
        PPTheme theme = currentTheme();
        // The prefix "Feeds.Title." reads "Feeds.Title.TextColor", "Feeds.Title.Font" and
        // "Feeds.Title.FontSize"; the colour is optional, but the font is always applied, with
        // defaultSize when none is set.
        int color = theme.colorForKey(keyPrefix + "TextColor");
        if (color != NO_COLOR)
            view.setTextColor(color);
        theme.applyFont(view, theme.fontForKey(keyPrefix + "Font", defaultSize), defaultTypefaceStyle);
        return view;
    }

    /** Tints the icon with "<key>Color", e.g. "Wishlist.Products.List.IconColor". */
    public static <T extends ImageView> T styleImageView(T view, String key) {
        int color = currentTheme().colorForKey(key + "Color");
        if (color != NO_COLOR)
            setIconForegroundColor(view, color);
        return view;
    }

    public static void styleEditText(EditText view, String keyPrefix, int typefaceStyle, float defaultSize, int backgroundColor) {
        PPTheme theme = currentTheme();
        // A field background from the theme replaces the caller's backgroundColor, so the text
        // colour chosen below reads on what is actually drawn.
        int fieldBackground = theme.colorForKey(keyPrefix + "BackgroundColor");
        if (fieldBackground != NO_COLOR) {
            view.setBackgroundColor(fieldBackground);
            backgroundColor = fieldBackground;
        }
        view.setTextColor(colorForBackgroundColor(theme.colorForKey(keyPrefix + "TextColor"), backgroundColor));
        int hintColor = theme.colorForKey(keyPrefix + "PlaceholderColor");
        if (hintColor != NO_COLOR)
            view.setHintTextColor(hintColor);
        theme.applyFont(view, theme.fontForKey(keyPrefix + "Font", defaultSize), typefaceStyle);
    }

    /** Applies the theme_prefix attribute of a view declared in a layout: colours and font of its keys. */
    public static void styleViewFromAttributeSet(View view, Context context, AttributeSet attrs) {
        if (attrs == null)
            return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View);
        String prefix = a.getString(R.styleable.View_theme_prefix);
        // The array is recycled once, right after reading, before any styling starts.
        a.recycle();
        if (prefix == null)
            return;

        PPTheme theme = currentTheme();
        // Here the prefix has no trailing dot, unlike styleTextView, so the keys are
        // "<prefix>.BackgroundColor" and so on.
        int background = theme.colorForKey(prefix + ".BackgroundColor");
        if (background != NO_COLOR)
            view.setBackgroundColor(background);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            int color = theme.colorForKey(prefix + ".TextColor");
            if (color != NO_COLOR)
                textView.setTextColor(color);
            if (theme.entryForKey(prefix + ".Font") != null || theme.entryForKey(prefix + ".FontSize") != null) {
                // Turns the current pixel size back into theme units so fontForKey can scale it
                // again: 28 pixels at density 2 and scale 1 gives 14, which becomes 28 pixels
                // again when only the font name is set.
                float size = textView.getTextSize() / theme.scaleToDisplaySize(1.0f);
                Typeface current = textView.getTypeface();
                // The view keeps its current bold or italic style.
                theme.applyFont(textView, theme.fontForKey(prefix + ".Font", size), current != null ? current.getStyle() : Typeface.NORMAL);
            }
        } else if (view instanceof ProgressBar) {
            // Falls back to PrimaryColor; with neither set, the bar keeps its own tint.
            int color = theme.colorForKey(prefix + ".Color", theme.colorForKey("PrimaryColor"));
            if (color != NO_COLOR)
                ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    /** With no "<key>.TextColor" the text takes the colour readable on the given background. */
    public void styleTextViewWithName(TextView view, String key, float defaultFontSize, int backgroundColor) {
        int background = colorForKey(key + ".BackgroundColor");
        if (background != NO_COLOR) {
            view.setBackgroundColor(background);
            backgroundColor = background;
        }
        // The text colour is always set, to the theme value or to the colour readable on
        // backgroundColor after the override above.
        view.setTextColor(colorForBackgroundColor(colorForKey(key + ".TextColor"), backgroundColor));
        Typeface current = view.getTypeface();
        applyFont(view, fontForKey(key + ".Font", defaultFontSize), current != null ? current.getStyle() : Typeface.NORMAL);
    }

    /** Applies only what the theme sets; the view keeps the rest. */
    public void styleTextViewWithName(TextView view, String key) {
        int background = colorForKey(key + ".BackgroundColor");
        if (background != NO_COLOR)
            view.setBackgroundColor(background);
        int color = colorForKey(key + ".TextColor");
        if (color != NO_COLOR)
            view.setTextColor(color);
        if (entryForKey(key + ".Font") != null || entryForKey(key + ".FontSize") != null) {
            Typeface current = view.getTypeface();
            // Same pixel-to-theme-unit conversion as styleViewFromAttributeSet; the font changes
            // only when one of the two keys exists, so unthemed views keep their size.
            applyFont(view, fontForKey(key + ".Font", view.getTextSize() / scaleToDisplaySize(1.0f)), current != null ? current.getStyle() : Typeface.NORMAL);
        }
    }

    public Label labelWithName(String key, float defaultFontSize, int backgroundColor) {
        Label label = new Label(context());
        // The label is created with the application context and gets the readable-text fallback.
        styleTextViewWithName(label, key, defaultFontSize, backgroundColor);
        return label;
    }

    public Button buttonWithName(String key, Rect frame, int backgroundColor) {
        Button button = new Button(context());
        // The frame is set first; styling changes only colours, shape and font.
        ViewUtils.setViewFrame(button, frame);
        styleButtonWithName(button, key, backgroundColor);
        return button;
    }

    /** The fill is "<key>.BackgroundColor", else PrimaryColor; the text is readable on it unless set. */
    public void styleButtonWithName(Button button, String key, int backgroundColor) {
        // The fill falls back to PrimaryColor, and a rounded GradientDrawable replaces the
        // button's background only when some colour was found.
        int fill = colorForKey(key + ".BackgroundColor", colorForKey("PrimaryColor"));
        if (fill != NO_COLOR) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(fill);
            shape.setCornerRadius(buttonCornerRadius());
            button.setBackground(shape);
        } else {
            // Without a fill, the button keeps its own background, and the caller's
            // backgroundColor decides the readable text colour.
            fill = backgroundColor;
        }
        button.setTextColor(colorForBackgroundColor(colorForKey(key + ".TextColor"), fill));
        // All caps unless the theme sets "<key>.AllCaps" to a false value such as "NO" or 0.
        button.setAllCaps(booleanForKey(key + ".AllCaps", true));
        applyFont(button, fontForKey(key + ".Font", 14.0f), Typeface.NORMAL);
    }

    public void styleSearchControl(SearchControl control, String keyPrefix) {
        String key = keyPrefix + ".Search";
        // always a colour: the reader's popover copies the control's background colour
        int background = colorForKey(key + ".BackgroundColor", Color.WHITE);
        control.setBackgroundColor(background);
        // Search results use the same background as the control.
        control.setResultBackgroundColor(background);
        int selected = colorForKey(key + ".SelectedBackgroundColor");
        if (selected != NO_COLOR)
            control.setSelectedResultBackgroundColor(selected);
        int highlight = colorForKey(key + ".HighlightColor");
        if (highlight != NO_COLOR)
            control.setHighlightColor(highlight);
        int activeHighlight = colorForKey(key + ".ActiveHighlightColor");
        if (activeHighlight != NO_COLOR)
            control.setActiveHighlightColor(activeHighlight);
    }

    public void styleSoundPlayer(SoundPlayerControl control, String keyPrefix) {
        String key = keyPrefix + ".AudioPlayer";
        // White unless the theme sets a colour.
        control.setBackgroundColor(colorForKey(key + ".BackgroundColor", Color.WHITE));
        int selected = colorForKey(key + ".SelectedBackgroundColor");
        if (selected != NO_COLOR)
            control.setSelectedBackgroundColor(selected);
        // The icon colour falls back to PrimaryColor and also colours the playing animation.
        int icon = colorForKey(key + ".IconColor", colorForKey("PrimaryColor"));
        if (icon != NO_COLOR) {
            control.setIconColor(icon);
            control.setPlayingAnimationColor(icon);
        }
        int activeText = colorForKey(key + ".ActivePage.TextColor");
        if (activeText != NO_COLOR)
            control.setActivePageTextColor(activeText);
        int activeBackground = colorForKey(key + ".ActivePage.BackgroundColor");
        if (activeBackground != NO_COLOR)
            control.setActivePageBackgroundColor(activeBackground);
    }

    public void styleFullscreenImageView(ImageViewController controller) {
        int background = colorForKey("ImageViewer.BackgroundColor");
        if (background != NO_COLOR)
            controller.setBackgroundColor(background);
        // The position indicator is shown unless the theme turns it off.
        controller.setShowsPositionIndicator(booleanForKey("ImageViewer.ShowPositionIndicator", true));
    }

    public void styleTableOfContentsRefresh(Label label) {
        // The readable text colour is judged against the table of contents background.
        styleTextViewWithName(label, "TableOfContents.Refresh", 14.0f, colorForKey("TableOfContents.BackgroundColor"));
    }

    public void styleSettingsMenuItems(SettingsListItem item, boolean highlighted, boolean twoPane, String keyPrefix, int position) {
        // A highlighted row with no selected colour gets the highlight of the settings background;
        // a plain row falls back to the settings background itself.
        int background = highlighted
                ? colorForKey(keyPrefix + ".SelectedBackgroundColor", PPColorUtils.highlightColorForColor(settingsBackgroundColor()))
                : colorForKey(keyPrefix + ".BackgroundColor", settingsBackgroundColor());
        item.setBackgroundColor(background);
        // The text colour key depends on the state; when it is unset, the text is made readable on
        // the chosen background.
        int text = colorForKey(keyPrefix + (highlighted ? ".SelectedTextColor" : ".TextColor"));
        item.setLabelTextColor(colorForBackgroundColor(text, background));
        item.setLabelFont(fontForKey(keyPrefix + ".Font", 16.0f));

        // One colour serves both divider lines, light grey by default.
        int divider = colorForKey(keyPrefix + ".BorderColor", Color.LTGRAY);
        item.setTopDividerColor(divider);
        item.setBottomDividerColor(divider);
        // In two-pane mode the list is a side menu without a frame of dividers.
        item.showTopDivider(!twoPane && position == 0);
        // Outside two-pane mode only the first row draws a top line, while every row draws a
        // bottom line, so no two rows share a doubled line.
        item.showBottomDivider(!twoPane);
        // VerticalSpacing is in dp, scaled by density only and cut to whole pixels: 6 at density
        // 2.75 gives 16.
        item.setVerticalSpacing((int) scaleToDisplayDensity(floatForKey(keyPrefix + ".VerticalSpacing", 0.0f)));
    }

    public void styleSwitch(Switch view, String keyPrefix) {
        // The switch label uses the settings text colour, not a prefix key.
        view.setTextColor(settingsTextColor());
        int color = colorForKey(keyPrefix + ".SwitchColor", colorForKey("PrimaryColor"));
        if (color != NO_COLOR && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // State lists match in order, and the empty set matches anything, so the checked entry
            // must come first: checked thumbs take the colour, all others light grey.
            int[][] states = {{android.R.attr.state_checked}, {}};
            view.setThumbTintList(new ColorStateList(states, new int[]{color, Color.LTGRAY}));
            // The track uses alpha 128 of 255, about half opacity, when checked and plain grey
            // otherwise.
            view.setTrackTintList(new ColorStateList(states, new int[]{PPColorUtils.colorWithAlpha(color, 128), Color.GRAY}));
        }
    }

    /** Puts the prefix's background, text and link colours into the page as a style sheet. */
    public static StringBuilder styleHtmlString(StringBuilder html, String keyPrefix) {
        PPTheme theme = currentTheme();
        // The body background is white by default, and the text is readable on it unless the theme
        // sets a colour.
        int background = theme.colorForKey(keyPrefix + ".BackgroundColor", Color.WHITE);
        int text = colorForBackgroundColor(theme.colorForKey(keyPrefix + ".TextColor"), background);
        // The link colour falls back to PrimaryColor, then to the text colour.
        int link = theme.colorForKey(keyPrefix + ".LinkTextColor", theme.colorForKey("PrimaryColor", text));
        String style = String.format(Locale.US, "<style>body { background-color: %s; color: %s; } a { color: %s; }</style>",
                cssColor(background), cssColor(text), cssColor(link));

        // Only a lowercase "<head>" without attributes is found; the style goes right after it,
        // else at the very start of the page, so "<html><head><title>" becomes
        // "<html><head><style>…</style><title>".
        int head = html.indexOf("<head>");
        if (head >= 0)
            html.insert(head + "<head>".length(), style);
        else
            html.insert(0, style);
        return html;
    }

    private static String cssColor(int color) {
        // Alpha becomes a fraction with three decimals: 255 gives 1.000 and 128 gives 0.502;
        // Locale.US keeps a dot as the decimal mark in the CSS.
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255.0f);
    }

    /** "<X>.LockOrientation" is "Portrait" or "Landscape"; other values leave the orientation free. */
    public void setOrientation(Activity activity, String lockOrientationKey) {
        // With the key missing, the current orientation setting is left as it is.
        String value = stringForKey(lockOrientationKey, null);
        if (value == null)
            return;
        switch (value.trim().toLowerCase(Locale.US)) {
            case "portrait":
                // The sensor variants let the device turn between both portrait (or both
                // landscape) directions.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                // Any other value, such as "Any", unlocks the orientation again.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }
}
