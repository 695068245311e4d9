/*
 * Checks how PPConfig and PPTheme turn plist values into settings, colours, fonts and labels. One
 * test reads the objects the app built at start; the others build fresh instances from
 * hand-written plist text through newFromPlist, which goes through the app's own PropertyList
 * parser. That helper also passes null to stand for a missing file. Font sizes are compared in
 * pixels, so every expected size is twice the dp value in the plist or the caller's default.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.Typeface;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// The shipped Config.plist and Theme.plist as the app reads them at start, and what PPConfig / PPTheme give
// when a key is missing or its value is malformed. xhdpi: sizes in pixels are twice the theme's dp values.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PPConfigThemeTest {

    /**
     * The sentinel colorForKey returns when a key is missing or cannot be parsed.
     */
    private static final int NO_COLOR = ColorUtils.NO_COLOR_PROVIDED;
    /**
     * The shipped PrimaryColor as opaque ARGB; the feed title inherits it.
     */
    private static final int BLUE = 0xFF1E6FB8;

    // The app start (AppDelegate.init → applyConfiguration) has read Config.plist: the picker is on,
    // editions are not opened by themselves, and picking a feed makes the one shipped feed the active one.
    @Test
    public void shippedConfigTurnsThePickerOnAndPicksTheLocalFeed() {
        // Robolectric has already run the app start, so the delegate holds the values read from
        // Config.plist.
        AppDelegate delegate = (AppDelegate) Application.delegate();
        assertTrue(delegate.hasDocumentPicker);
        assertFalse(delegate.shouldAutomaticallyOpenDocument);

        PPConfig config = PPConfig.sharedConfig();
        assertEquals(1, config.endpoints().size());
        assertEquals("Local", config.endpoints().get(0).objectForKey("Name"));
        assertEquals(Arrays.asList(0.8f, 1.0f, 1.2f, 1.4f), config.fontSizes());
        // With no document given, the pane manager is single-pane.
        assertSame(SinglePanePartitioning.class, config.paneManagerClassForDocument(null));
        assertEquals(PPToolbarVisibility.Always, config.toolbarVisibility());

        // pickEndpoint reports success and makes the only shipped feed's URL the active endpoint.
        assertTrue(delegate.pickEndpoint());
        assertEquals("http://127.0.0.1:8089/opds.xml", delegate.activeEndpoint());
    }

    // The shipped theme's colours and bundled fonts reach the views the screens build with it (the feed
    // picker's title: colour, assets/fonts/DejaVuSans-Bold.ttf, 24 dp) and a key without a text colour gives
    // the colour readable on the background.
    @Test
    public void shippedThemeStylesLabelsWithItsColoursAndBundledFonts() {
        PPTheme theme = PPTheme.currentTheme();
        assertEquals(BLUE, theme.colorForKey("PrimaryColor"));
        assertEquals(0xFFF2F2F2, theme.colorForKey("Picker.BackgroundColor"));

        // The 12 and WHITE passed here are defaults; the theme's keys override both: the colour is
        // BLUE, and the size is 24 dp × 2 = 48 px.
        Label title = theme.labelWithName("Feeds.Title", 12, Color.WHITE);
        assertEquals(BLUE, title.getCurrentTextColor());
        assertEquals(48f, title.getTextSize(), 0.01f);
        Typeface bold = theme.fontForKey("Feeds.Title.Font").typeface;
        assertEquals("fonts/DejaVuSans-Bold.ttf", family(bold));
        // One Typeface instance is shared by every key that names the same font file, so
        // assertSame holds across keys.
        assertSame(bold, title.getTypeface());
        assertSame(bold, theme.fontForKey("Document.Toolbar.Font").typeface);
        assertEquals("fonts/DejaVuSans.ttf", family(theme.fontForKey("Feeds.List.Font").typeface));
        // no FontSize key: the caller's default, in pixels
        assertEquals(40f, theme.fontForKey("Feeds.List.Font", 20).size, 0.01f);

        // The key has no text colour, so the BLACK default is replaced with white. Only RGB is
        // compared, because the OR forces full alpha. The size is 22 × 2 = 44 px, and with no font
        // key the typeface is DEFAULT.
        Label onDark = theme.labelWithName("Picker.NoDocumentsMessage", 22, Color.BLACK);
        assertEquals(Color.WHITE, onDark.getCurrentTextColor() | 0xFF000000);
        assertEquals(44f, onDark.getTextSize(), 0.01f);
        assertEquals(Typeface.DEFAULT, onDark.getTypeface());
    }

    // Malformed colours read as "no colour" (65793) so callers fall back to their default; a malformed or
    // non-positive font size gives the default size; an unknown font name still gives a typeface; a missing
    // or unreadable Theme.plist gives an empty theme, not a crash.
    @Test
    public void malformedOrMissingThemeValuesFallBackToDefaults() throws Exception {
        // Each key exercises a single parse case.
        PPTheme theme = newFromPlist(PPTheme.class, "<key>Bad.Hex</key><string>#12345</string>"
                + "<key>Bad.Name</key><string>notacolour</string>"
                + "<key>Bad.Rgb</key><string>rgb(1,2)</string>"
                + "<key>Bad.Number</key><integer>16711680</integer>"
                + "<key>Short</key><string>#abc</string>"
                + "<key>Alpha</key><string>#80FF0000</string>"
                + "<key>Rgba</key><string>rgba(255, 0, 0, 0.5)</string>"
                + "<key>Named</key><string>red</string>"
                + "<key>Label.TextColor</key><string>bogus</string>"
                + "<key>Label.Font</key><string>NoSuchFont</string>"
                + "<key>Label.FontSize</key><string>big</string>"
                + "<key>Small.FontSize</key><string>-3</string>"
                + "<key>Count</key><string>3.7</string>");
        for (String key : new String[]{"Bad.Hex", "Bad.Name", "Bad.Rgb", "Bad.Number", "Label.TextColor", "Missing"})
            assertEquals(key, NO_COLOR, theme.colorForKey(key));
        // With an explicit default, a colour that cannot be parsed yields that default instead of
        // NO_COLOR.
        assertEquals(Color.GREEN, theme.colorForKey("Bad.Hex", Color.GREEN));
        // A three-digit hex colour doubles each digit (a→AA, b→BB, c→CC) and is fully opaque.
        assertEquals(0xFFAABBCC, theme.colorForKey("Short"));
        assertEquals(0x80FF0000, theme.colorForKey("Alpha"));
        // An alpha of 0.5 becomes 0x80 (0.5 × 255 = 127.5, rounded to 128), the same value as the
        // eight-digit hex form above.
        assertEquals(0x80FF0000, theme.colorForKey("Rgba"));
        assertEquals(Color.RED, theme.colorForKey("Named"));

        // "big" is not a number and -3 is not positive, so both give the default: 15 dp × 2 = 30
        // px.
        assertEquals(30f, theme.fontForKey("Label.Font", 15).size, 0.01f);
        assertEquals(30f, theme.fontForKey("Small.Font", 15).size, 0.01f);
        // An unknown font name is still used as the family name of the typeface.
        assertEquals("NoSuchFont", family(theme.fontForKey("Label.Font").typeface));
        // "3.7" is cut to 3, not rounded; a value that is not numeric, such as "NoSuchFont", gives
        // the default 7.
        assertEquals(3, theme.intForKey("Count", 0));
        assertEquals(7, theme.intForKey("Label.Font", 7));

        // Label.TextColor holds "bogus", which reads as no colour, so the label falls back to
        // white just as it would with no key.
        Label label = theme.labelWithName("Label", 15, Color.BLACK);
        assertEquals(Color.WHITE, label.getCurrentTextColor() | 0xFF000000);
        assertEquals(30f, label.getTextSize(), 0.01f);

        assertNull(PPTheme.loadPlist("NoSuch.plist"));
        PPTheme empty = newFromPlist(PPTheme.class, null);
        assertEquals(NO_COLOR, empty.colorForKey("PrimaryColor"));
        assertEquals(Color.WHITE, empty.settingsBackgroundColor());
        assertEquals(Typeface.DEFAULT, empty.fontForKey("Feeds.Title.Font").typeface);
        // The title's built-in default is 14 dp, which is 28 px at xhdpi.
        assertEquals(28f, empty.fontForKey("Feeds.Title.Font").size, 0.01f);
    }

    // Missing keys take the documented defaults (picker on, search on, one 100% text size, single panes) and
    // malformed entries are skipped or defaulted rather than thrown.
    @Test
    public void malformedOrMissingConfigValuesFallBackToDefaults() throws Exception {
        // A bare string in OPDS Feeds is not a dict and is dropped, so only feed A remains. Font
        // sizes, toolbar visibility and flags are given as strings to test parsing and trimming.
        PPConfig config = newFromPlist(PPConfig.class, "<key>OPDS Feeds</key><array><string>http://x/</string>"
                + "<dict><key>Name</key><string>A</string><key>URL</key><string>http://a/opds.xml</string></dict></array>"
                + "<key>Font Sizes</key><array><string>big</string><real>1.5</real><string> 0.9 </string></array>"
                + "<key>Toolbar Visibility</key><string> autotop </string>"
                + "<key>Return To Front Page Timeout</key><string>soon</string>"
                + "<key>Default Auto Archive Duration</key><string>30</string>"
                + "<key>PaneManager Class</key><string>NoSuchPaneManager</string>"
                + "<key>Enable Search</key><string>no</string>"
                + "<key>Enable Wishlist</key><string>yes</string>");
        assertEquals(1, config.endpoints().size());
        assertEquals("http://a/opds.xml", config.endpoints().get(0).objectForKey("URL"));
        // "big" is skipped and " 0.9 " is trimmed before parsing, which leaves [1.5, 0.9].
        assertEquals(Arrays.asList(1.5f, 0.9f), config.fontSizes());
        // The value is trimmed and matched without regard to case.
        assertEquals(PPToolbarVisibility.AutoTop, config.toolbarVisibility());
        // A timeout that is not numeric reads as 0, while a numeric string such as "30" is parsed.
        assertEquals(0, config.returnToFrontPageTimeoutInSeconds());
        assertEquals(30, config.defaultAutoArchiveDuration());
        assertSame(SinglePanePartitioning.class, config.paneManagerClassForDocument(null));
        // The flags are parsed from "no" and "yes" strings; Enable Doc Picker is absent and stays
        // on.
        assertFalse(config.enableSearch());
        assertTrue(config.enableWishlist());
        assertTrue(config.enableDocPicker());

        PPConfig empty = newFromPlist(PPConfig.class, null);
        // Without a plist there are no feeds at all: null, not an empty list.
        assertNull(empty.endpoints());
        assertTrue(empty.enableDocPicker());
        assertFalse(empty.enableAutoDocumentOpen());
        assertTrue(empty.enableSearch());
        assertEquals(Arrays.asList(1.0f), empty.fontSizes());
        assertEquals(PPToolbarVisibility.Always, empty.toolbarVisibility());
        // Analytics and user details are empty objects rather than null, so callers need no null
        // check.
        assertNotNull(empty.analyticsDictionary());
        assertNotNull(empty.userDetails());
        assertSame(SinglePanePartitioning.class, empty.paneManagerClassForDocument(null));
    }

    /**
     * Robolectric's shadow records the family name each typeface was created with; for bundled
     * fonts this is the asset path.
     */
    private static String family(Typeface typeface) {
        return ((ShadowTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }

    // A config or theme as the app builds it from a plist file (the app's own parser); null: no file read.
    private static <T> T newFromPlist(Class<T> cls, String dictBody) throws Exception {
        // Parses a temporary plist file with the app's own parser, then calls the class's
        // Dictionary constructor by reflection. setAccessible lets a constructor that is not
        // public be called, and the file is deleted when the JVM exits.
        Dictionary values = null;
        if (dictBody != null) {
            File file = File.createTempFile("test", ".plist");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + dictBody
                        + "</dict></plist>").getBytes(StandardCharsets.UTF_8));
            }
            values = (Dictionary) PropertyList.withContentsOfURL(URLUtils.fileURLWithPath(file.getPath()));
        }
        Constructor<T> constructor = cls.getDeclaredConstructor(Dictionary.class);
        constructor.setAccessible(true);
        return constructor.newInstance(values);
    }
}
