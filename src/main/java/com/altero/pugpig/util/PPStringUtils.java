/*
 * Static helpers that read string resources, format versions and times for display, put HTML into
 * TextViews and split property strings into Dictionaries. Every resource lookup first checks
 * StringUtils.localizedOverrides by the resource's entry name, then falls back to the Resources of
 * Application.context(). The property parser runs in two passes: splitProperties cuts the string
 * into items at top-level separators, then separatorIndex finds each item's key/value split. Both
 * passes track parenthesis depth, so text inside parentheses is never split.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String resources, user-facing formatting and the Pugpig property-string parser. Resource
 * lookups honour StringUtils.localizedOverrides (the dynamic bundle's strings).
 */
public class PPStringUtils {
    /**
     * Matches an opening or closing tag, or a named or numeric entity such as &amp; or &#38;; a
     * single match anywhere makes the whole string be treated as HTML.
     */
    private static final Pattern htmlPattern = Pattern.compile("<\\s*/?\\s*[a-zA-Z][^>]*>|&#?[a-zA-Z0-9]+;");

    private static Context context() {
        return Application.context();
    }

    private static Resources resources() {
        return context().getResources();
    }

    // Resources

    /**
     * The resource entry name of a string id, e.g. "pugpig_title_settings"; null for an unknown id.
     */
    public static String stringName(int stringResId) {
        try {
            return resources().getResourceEntryName(stringResId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static String get(int stringResId) {
        CharSequence text = getCharSequence(stringResId);
        return text != null ? text.toString() : null;
    }

    public static CharSequence getCharSequence(int stringResId) {
        // Overrides are keyed by entry name, so the id is turned into its name first; an override
        // wins even when the resource exists.
        if (StringUtils.localizedOverrides != null) {
            String name = stringName(stringResId);
            if (name != null && StringUtils.localizedOverrides.containsKey(name))
                return StringUtils.localizedOverrides.get(name);
        }
        try {
            // getText keeps any styling spans of the resource; an unknown id gives null instead of
            // throwing.
            return resources().getText(stringResId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The string resource with that name; null when there is none.
     */
    public static CharSequence getLocalizedCharSequence(String resName) {
        return getLocalizedCharSequence(resName, null);
    }

    public static CharSequence getLocalizedCharSequence(String resName, String defaultValue) {
        if (resName == null)
            return defaultValue;
        // An override is used even when no resource of that name exists.
        if (StringUtils.localizedOverrides != null && StringUtils.localizedOverrides.containsKey(resName))
            return StringUtils.localizedOverrides.get(resName);
        int id = resources().getIdentifier(resName, "string", context().getPackageName());
        // getIdentifier returns 0 for a name with no string resource, and that case is mapped to
        // defaultValue.
        if (id == 0)
            return defaultValue;
        return resources().getText(id);
    }

    /**
     * The string named stringName(id) + "_" + index, or the base string when there is none.
     */
    public static String getLocalizedStringIndexed(int stringResId, int index) {
        return getLocalizedStringIndexed(stringResId, String.valueOf(index));
    }

    public static String getLocalizedStringIndexed(int stringResId, String index) {
        String name = stringName(stringResId);
        // Example: for pugpig_title_settings and index 2 the name pugpig_title_settings_2 is
        // tried; a missing or empty variant falls through to the base string.
        if (name != null && index != null) {
            CharSequence value = getLocalizedCharSequence(name + "_" + index);
            if (value != null && value.length() > 0)
                return value.toString();
        }
        return get(stringResId);
    }

    // Formatting

    /**
     * String.format in the user's locale (machineFormat uses Locale.US).
     */
    public static String userFormat(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static int intFromString(String s, int defaultValue) {
        if (s == null)
            return defaultValue;
        try {
            // Surrounding spaces are trimmed; empty text, non-digits or a value outside the int
            // range gives defaultValue.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long longFromString(String s, long defaultValue) {
        if (s == null)
            return defaultValue;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Compares dotted versions numerically, part by part ("1.10" is after "1.9"); missing parts
     * count as 0 and non-digits are ignored. Negative, zero or positive like compareTo.
     */
    public static int versionCompare(String a, String b) {
        // Null counts as an empty version, so it equals "0" and "0.0". Splitting "1.10" and "1.9"
        // gives parts 10 and 9 at index 1, so 1.10 is the later version.
        String[] pa = a != null ? a.trim().split("\\.") : new String[0];
        String[] pb = b != null ? b.trim().split("\\.") : new String[0];
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            // The shorter version is padded with zeros: "2" against "2.0.1" compares 0 with 1 at
            // index 2 and returns -1.
            long va = i < pa.length ? versionPart(pa[i]) : 0;
            long vb = i < pb.length ? versionPart(pb[i]) : 0;
            if (va != vb)
                return va < vb ? -1 : 1;
        }
        return 0;
    }

    private static long versionPart(String part) {
        // Example: "3b" reads as 3 and "rc" as 0.
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.isEmpty())
            return 0;
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            // A run of digits too long for a long sorts after every other part.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Collapses a run of leading slashes to one: "///data/x" gives "/data/x".
     */
    public static String removeUnwantedLeadingSlashes(String s) {
        if (s == null)
            return null;
        int i = 0;
        while (i < s.length() && s.charAt(i) == '/')
            i++;
        // Only a run of two or more slashes is shortened, and i - 1 keeps the last slash of the
        // run; a single slash or none leaves s unchanged.
        return i > 1 ? s.substring(i - 1) : s;
    }

    /**
     * "a/b.html" gives "a/b"; a dot inside a directory name or at the start of the name is kept.
     */
    public static String stringByRemovingFileExtension(String s) {
        if (s == null)
            return null;
        int dot = s.lastIndexOf('.');
        int slash = s.lastIndexOf('/');
        // dot > slash + 1 needs at least one character between the last slash and the dot. So
        // ".hidden" and "a/.b" keep their dot, and "a.b/c" is unchanged because its dot lies
        // before the last slash; slash is -1 when there is none.
        if (dot > slash + 1)
            return s.substring(0, dot);
        return s;
    }

    public static Size stringSizeWithFont(String s, Font font, Size bounds) {
        return StringUtils.stringSizeWithFont(s, font, bounds);
    }

    public static Size stringSizeWithLabel(String s, Label label, Size bounds) {
        return StringUtils.stringSizeWithLabel(s, label, bounds);
    }

    // Times

    /**
     * "5 minutes ago" style text for a past time in epoch milliseconds; "" for 0 (never).
     */
    public static String getRelativeStringSince(long epochMillis) {
        // Zero or a negative value means no time was recorded. A future time is clamped to now, so
        // clock skew shows as the present rather than as a time ahead.
        if (epochMillis <= 0)
            return "";
        long now = System.currentTimeMillis();
        return DateUtils.getRelativeTimeSpanString(Math.min(epochMillis, now), now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The same text for an elapsed time in milliseconds.
     */
    public static String getDurationString(long elapsedMillis) {
        long now = System.currentTimeMillis();
        // The span is turned into a past instant so the same formatter can be reused; a negative
        // span counts as zero.
        return DateUtils.getRelativeTimeSpanString(now - Math.max(0, elapsedMillis), now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Compact age of a time in epoch milliseconds: "now", "5m", "3h", "2d", and the short date
     * after a week.
     */
    public static String getShortDurationString(long epochMillis) {
        // Integer division truncates: 119 seconds gives "1m" and 25 hours gives "1d". A future
        // time makes elapsed negative and so gives "now".
        long elapsed = System.currentTimeMillis() - epochMillis;
        if (elapsed < DateUtils.MINUTE_IN_MILLIS)
            return "now";
        if (elapsed < DateUtils.HOUR_IN_MILLIS)
            return userFormat("%dm", elapsed / DateUtils.MINUTE_IN_MILLIS);
        if (elapsed < DateUtils.DAY_IN_MILLIS)
            return userFormat("%dh", elapsed / DateUtils.HOUR_IN_MILLIS);
        if (elapsed < DateUtils.WEEK_IN_MILLIS)
            return userFormat("%dd", elapsed / DateUtils.DAY_IN_MILLIS);
        // After a week the absolute date is shown in the device locale's short date form.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(epochMillis));
    }

    // HTML and views

    /**
     * Text holding tags or entities comes back as styled HTML; other text as it is.
     */
    public static CharSequence processIfHTML(String s) {
        if (s == null)
            return null;
        // Only strings that look like markup are parsed as HTML, so plain text with a lone '<' or
        // '&' keeps its characters.
        return htmlPattern.matcher(s).find() ? DeprecatedUtils.fromHtml(s) : s;
    }

    public static void setTextView(int stringResId, TextView view) {
        if (view != null)
            view.setText(getCharSequence(stringResId));
    }

    public static void setHTML(int stringResId, TextView view) {
        setHTML(view, get(stringResId));
    }

    /**
     * Shows the HTML with tappable links.
     */
    public static void setHTML(TextView view, String html) {
        if (view == null)
            return;
        // A null string shows an empty view rather than the text "null".
        view.setText(html != null ? processIfHTML(html) : "");
        // Without this movement method URL spans are drawn but do not react to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * resName is looked up as a string resource name first; otherwise it is shown as the text.
     */
    public static TextView setLocalizedHTML(String resName, TextView view) {
        // The cast picks the CharSequence overload, so this call does not recurse into itself.
        return setLocalizedHTML((CharSequence) resName, view);
    }

    public static TextView setLocalizedHTML(CharSequence keyOrText, TextView view) {
        if (view == null)
            return null;
        CharSequence text = keyOrText;
        if (keyOrText != null) {
            // A key with no matching resource is shown as given, so callers can pass literal text
            // or HTML.
            CharSequence localized = getLocalizedCharSequence(keyOrText.toString());
            if (localized != null)
                text = localized;
        }
        setHTML(view, text != null ? text.toString() : null);
        return view;
    }

    // Dictionaries

    public static String JSONStringFromDictionary(Dictionary d) {
        return PPJSONSerialization.serialize(d);
    }

    /**
     * Parses a page or category property string such as "autoopen;color=#ff0000;image(thumb)"
     * into key to String value. Items are separated by ';', ',' or whitespace outside
     * parentheses; "key=value" (or "key:value") gives a value, and a bare flag reads as "yes".
     * Never null for non-null input.
     */
    public static Dictionary dictionaryFromPugpigPropertyString(String s) {
        if (s == null)
            return null;
        // Example: "autoopen;color=#ff0000;image(thumb)" gives autoopen → "yes", color → "#ff0000"
        // and image(thumb) → "yes", since the parentheses hold no separator.
        Dictionary dictionary = new Dictionary();
        for (String item : splitProperties(s)) {
            int sep = separatorIndex(item);
            // sep of 0 means the item starts with '=' or ':' and has no key, so it is dropped; an
            // empty value such as "a=" is stored as "".
            if (sep > 0) {
                String key = item.substring(0, sep).trim();
                String value = item.substring(sep + 1).trim();
                if (!key.isEmpty())
                    dictionary.setObject(value, key);
            } else if (sep < 0) {
                dictionary.setObject("yes", item);
            }
        }
        return dictionary;
    }

    private static ArrayList<String> splitProperties(String s) {
        ArrayList<String> items = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // depth counts open parentheses; an unmatched ')' is ignored, so depth never goes
        // negative.
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(')
                depth++;
            else if (c == ')' && depth > 0)
                depth--;
            // Separators inside parentheses stay part of the item, so "a(b;c)" is one item.
            if (depth == 0 && (c == ';' || c == ',')) {
                addItem(items, current);
                continue;
            }
            if (depth == 0 && Character.isWhitespace(c)) {
                // Spaces around '=' or ':' belong to the item ("key = value").
                if (!endsWithSeparator(current) && !nextIsSeparator(s, i))
                    addItem(items, current);
                // The whitespace itself is never copied, so "key = value" reaches the item as
                // "key=value".
                continue;
            }
            current.append(c);
        }
        // Flushes the last item, which has no separator after it.
        addItem(items, current);
        return items;
    }

    private static boolean endsWithSeparator(StringBuilder current) {
        int n = current.length();
        return n > 0 && (current.charAt(n - 1) == '=' || current.charAt(n - 1) == ':');
    }

    private static boolean nextIsSeparator(String s, int i) {
        int j = i;
        while (j < s.length() && Character.isWhitespace(s.charAt(j)))
            j++;
        // Skips the whole run of spaces starting at i, so "a   =b" still joins into one item.
        return j < s.length() && (s.charAt(j) == '=' || s.charAt(j) == ':');
    }

    private static void addItem(ArrayList<String> items, StringBuilder current) {
        // Trimming and skipping empty items make repeated separators such as ";;" or ", " produce
        // no extra items.
        String item = current.toString().trim();
        if (!item.isEmpty())
            items.add(item);
        current.setLength(0);
    }

    // The first '=' or ':' outside parentheses; -1 when there is none.
    private static int separatorIndex(String item) {
        // Example: "image(x:y)=z" gives the index of '=', not of ':', because the colon is inside
        // parentheses.
        int depth = 0;
        for (int i = 0; i < item.length(); i++) {
            char c = item.charAt(i);
            if (c == '(')
                depth++;
            else if (c == ')' && depth > 0)
                depth--;
            else if (depth == 0 && (c == '=' || c == ':'))
                return i;
        }
        return -1;
    }
}
