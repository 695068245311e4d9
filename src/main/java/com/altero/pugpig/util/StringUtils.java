/*
 * Static helpers for text. They decode URL contents and byte data as strings, manipulate
 * slash-separated paths, parse numbers leniently, turn HTML into plain text, and escape for
 * JavaScript and XML. They also split and join strings, measure rendered text with Android
 * layouts, and look up localized strings. htmlToPlainText first uses regex replacements to drop
 * non-content sections and turn block ends into line breaks, then runs stringByStrippingHTML on
 * each line to remove leftover tags and decode entities. getLocalizedString consults the shared
 * localizedOverrides map when it is set, and Android string resources otherwise.
 */
package com.altero.pugpig.util;

import android.content.res.Resources;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * When non-null, this replaces resource lookup entirely in getLocalizedString, so a key
     * missing from the map yields the caller's default even if a resource with that name exists.
     */
    public static Map<String, String> localizedOverrides;

    /**
     * Reads the whole URL through DataUtils and decodes it as UTF-8; a null URL or a failed read
     * gives null.
     */
    static public String stringWithContentsOfURL(URL url) {
        if (url == null) {
            return null;
        } else {
            byte[] data = DataUtils.dataWithContentsOfURL(url);
            if (data == null) {
                return null;
            } else {
                try {
                    return new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        }
    }

    static public StringBuilder mutableStringWithContentsOfURL(URL url) {
        String string = stringWithContentsOfURL(url);
        return string == null ? null : new StringBuilder(string);
    }

    /**
     * Null data yields an empty string, but an unrecognised encoding name yields null, so callers
     * see two different empty results.
     */
    static public String stringWithData(byte[] data, String encoding) {
        if (data == null) {
            return "";
        } else {
            try {
                return new String(data, encoding);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
    }

    /**
     * offset and len select a byte range, with the same null and encoding rules as the
     * two-argument form; a range outside data is not caught here.
     */
    static public String stringWithData(byte[] data, int offset, int len, String encoding) {
        if (data == null) {
            return "";
        } else {
            try {
                return new String(data, offset, len, encoding);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
    }

    static public byte[] stringDataUsingEncoding(String string, String encoding) {
        if (string == null) {
            return null;
        }
        try {
            return string.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Returns the text after the last dot only when that dot is not at index 0, does not follow a
     * slash, and has no slash after it. For example "a/b.txt" gives "txt", ".profile" and "a/.git"
     * give "", and "a.b/c" gives "" because "b/c" contains a slash.
     */
    static public String stringPathExtension(String string) {
        if (string == null) {
            return null;
        }
        int i = string.lastIndexOf('.');
        if (i > 0 && string.charAt(i - 1) != '/') {
            String result = string.substring(i + 1);
            return !result.contains("/") ? result : "";
        } else {
            return "";
        }
    }

    /**
     * A missing slash, or a single slash at index 0, gives "", so "/file" gives "" while
     * "dir/file" gives "file"; a trailing slash also gives "".
     */
    static public String stringLastPathComponent(String string) {
        if (string == null) {
            return null;
        }
        int i = string.lastIndexOf('/');
        return (i > 0) ? string.substring(i + 1) : "";
    }

    /**
     * Unparseable or null input yields 0, so a result of 0 cannot be told apart from a real zero.
     */
    static public int stringIntegerValue(String string) {
        try {
            return Integer.valueOf(string);
        } catch (NumberFormatException e) {return 0;}
    }

    /**
     * Parses in the given radix, for example "ff" with base 16 gives 255; failures give 0.
     */
    static public int stringIntegerValue(String string, int base) {
        try {
            return Integer.valueOf(string, base);
        } catch (NumberFormatException e) {return 0;}
    }

    static public float stringFloatValue(String string) {
        try {
            return Float.valueOf(string);
        } catch (NumberFormatException e) {return 0f;}
    }

    /**
     * Makes sure exactly one slash joins the two sides when they disagree: "a/" plus "/b" drops
     * one slash, and "a" plus "b" adds one, both giving "a/b".
     */
    static public String stringByAppendingPathComponent(String string, String component) {
        if (string == null) {
            return null;
        }
        else if (component == null) {
            return string;
        }
        else {
            boolean stringSlash = string.endsWith("/");
            boolean componentSlash = component.startsWith("/");

            if (stringSlash && componentSlash)
                component = component.substring(1);
            else if (!stringSlash && !componentSlash)
                string = string + "/";

            return string + component;
        }
    }

    /**
     * A trailing slash is dropped before the dot, so "dir/" with "txt" becomes "dir.txt"; a null
     * extension throws rather than returning null.
     */
    static public String stringByAppendingPathExtension(String string, String extension) {
        if (string == null) {
            return null;
        }
        else if (extension == null) {
            throw new java.lang.IllegalArgumentException();
        }
        else {
            if (string.endsWith("/"))
                string = string.substring(0, string.length() - 1);

            return string + "." + extension;
        }
    }

    static public String stringByDeletingLastPathComponent(String string) {
        if (string == null) {
            return null;
        }
        else {
            // Stepping endIndex back over one trailing slash makes "a/b/" behave like "a/b", both
            // giving "a".
            int endIndex = string.length() - 1;
            if (endIndex > 0 && string.endsWith("/"))
                --endIndex;

            int index = string.lastIndexOf('/', endIndex);
            // An index of -1 (no slash) becomes 0 and gives "", so "abc" gives ""; an index of 0
            // (root slash) becomes 1 and keeps "/", so "/a" gives "/".
            if (index <= 0)
                ++index;

            return string.substring(0, index);
        }
    }

    /**
     * Works in a single pass that drops tags, discards script and style bodies, decodes character
     * references and collapses each whitespace run to one space, then trims. Null input throws,
     * since its length is read first.
     */
    static public String stringByStrippingHTML(String string) {
        StringBuilder out = new StringBuilder(string.length());

        int i = 0;
        while (i < string.length()) {
            char ch = string.charAt(i++);

            if (ch == '<') {
                // After '<', this checks case-insensitively whether the tag name starts with
                // script or style; safeSubstring returns "" near the end, so short input simply
                // fails the match.
                boolean isScript = safeSubstring(string, i, i + "script".length()).equalsIgnoreCase("script");
                boolean isStyle = !isScript && safeSubstring(string, i, i + "style".length()).equalsIgnoreCase("style");
                if (isScript || isStyle) {
                    // Skipping five characters covers "style"; for "script" the remaining letter
                    // is consumed by the scan for the end of the opening tag.
                    i += 5;
                    boolean done = false;
                    while (!done && i < string.length()) {
                        ch = string.charAt(i++);
                        // A self-closing "/>" ends the element with no body to discard.
                        if (ch == '/' && i < string.length() && string.charAt(i) == '>')
                            done = true;
                        else if (ch == '>') {
                            // After the opening tag's '>', everything is skipped until "</"
                            // followed by the same element name, which discards the script or
                            // style body.
                            while (!done && i + 1 < string.length()) {
                                if (string.charAt(i) == '<' && string.charAt(i + 1) == '/') {
                                    i += 2;
                                    done = (isScript && safeSubstring(string, i, i + "script".length()).equalsIgnoreCase("script")) |
                                            (isStyle && safeSubstring(string, i, i + "style".length()).equalsIgnoreCase("style"));
                                } else
                                    ++i;
                            }
                        }
                    }
                }

                // Skips to just past the next '>'; for script and style this consumes the rest of
                // the closing tag, and an unterminated tag drops the rest of the input.
                while (i < string.length()) {
                    ch = string.charAt(i++);
                    if (ch == '>')
                        break;
                }
            } else if (ch == '&') {
                // Collects characters up to ';', which is consumed but not stored; without a ';'
                // the rest of the string becomes the reference name.
                StringBuilder escape = new StringBuilder(10);
                while (i < string.length()) {
                    ch = string.charAt(i);
                    if (ch != ';')
                        escape.append(ch);
                    ++i;
                    if (ch == ';')
                        break;
                }
                if (escape.length() > 0) {
                    ch = escape.charAt(0);

                    if (ch == '#') {
                        // Numeric references such as "#65" or "#x41" both append 'A'; an invalid
                        // number parses to 0 and nothing is appended.
                        int c = (escape.length() > 1 && (escape.charAt(1) == 'x' || escape.charAt(1) == 'X')) ?
                                stringIntegerValue(escape.substring(2), 16) : stringIntegerValue(escape.substring(1));
                        if (c != 0) out.appendCodePoint(c);
                    } else if (ch == 'x') {
                        // A name starting with 'x' is read as hexadecimal digits after the 'x'.
                        int c = stringIntegerValue(escape.substring(1), 16);
                        if (c != 0) out.appendCodePoint(c);
                    } else {
                        String name = escape.toString();         // Common references handled directly, the rest via fromHtml
                        if (name.equals("amp"))
                            out.append("&");
                        else if (name.equals("nbsp"))
                            out.append(" ");
                        else if (name.equals("lt"))
                            out.append("<");
                        else if (name.equals("gt"))
                            out.append(">");
                        else if (name.equals("quot"))
                            out.append("\"");
                        else
                            out.append(DeprecatedUtils.fromHtml("&" + name + ";").toString());
                    }
                }
            } else if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) {
                // Any whitespace or Unicode space character, including a non-breaking space,
                // starts a run that is emitted as a single space.
                out.append(' ');
                while (i < string.length()) {
                    ch = string.charAt(i);
                    if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch))
                        break;
                    ++i;
                }
            } else
                out.append(ch);
        }

        // The trim removes any space left by a leading or trailing whitespace run.
        return out.toString().trim();
    }

    public static String stringAsJavascriptEscapedString(String string) {
        // Backslashes are doubled first, so the backslashes added for quotes and newlines are not
        // doubled again; for example a"b becomes a\"b.
        String output = string.replaceAll("\\\\", "\\\\\\\\");
        output = output.replaceAll("\"", "\\\\\"");
        output = output.replaceAll("\n", "\\\\n");
        return output;
    }

    public static String htmlToPlainText(String htmltext) {
        // Whitespace is normalised first, so newlines in the source vanish and only the markup
        // handled below produces line breaks.
        htmltext = stringWithNormalisedWhitespace(htmltext);
        htmltext = htmltext.replaceAll("(?xs)(<!--.*?-->)|(<script.*?</script>)|(<header.*?</header>)|(<footer.*?</footer>)|(<head.*?</head>)|(<figure.*?</figure>)|(<!\\[.*?]]>)|(<![^\\[].*?>)", "");                                       // remove comments, scripts, header/footer, head and figure sections
        // The tag patterns accept quoted attribute values that contain '>', so such a tag is still
        // matched as a whole.
        htmltext = htmltext.replaceAll("(?xs)(<br[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n");                                                   // br => newline
        htmltext = htmltext.replaceAll("(?xs)(</tr[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n");                                                  // end tr => newline
        htmltext = htmltext.replaceAll("(?xs)(</table[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n");                                                // end table => newline
        htmltext = htmltext.replaceAll("(?xs)(</p[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n\r\n");                                               // end p => twonewlines
        htmltext = htmltext.replaceAll("(?xs)(</h[0-9][^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n\r\n");                                          // end heading => twonewlines
        htmltext = htmltext.replaceAll("(?xs)(<[^!\\[>][^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "");                                                 // remove tags
        // (?m) makes ^ and $ match at every line, removing the spaces left around the inserted
        // line breaks.
        htmltext = htmltext.replaceAll("(?m)(^[ ]+)|([ ]+$)", "");                                                                                          // leading / trailing whitespace of lines
        // Each line is then stripped on its own, which decodes entities and removes any tags the
        // regexes missed while keeping the CRLF line structure.
        ArrayList<String> lines = componentsSeparatedByString(htmltext, "\r\n");
        for (int i = 0; i < lines.size(); ++i)
            lines.set(i, stringByStrippingHTML(lines.get(i)));
        return componentsJoinedByString(lines, "\r\n").trim();
    }

    public static String stringAsXMLEscapedString(String string) {
        // Ampersand is replaced first; done later, it would re-escape the '&' of the entities just
        // inserted.
        return string.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Used for lookahead near the end of the input: any out-of-range bound yields "" instead of
     * throwing.
     */
    private static String safeSubstring(String string, int beginIndex, int endIndex) {
        try {
            return string.substring(beginIndex, endIndex);
        } catch (IndexOutOfBoundsException e) {
            return "";
        }
    }

    public static ArrayList<String> componentsSeparatedByNewlineCharacters(String string) {
        return (string == null) ? null : CharacterSet.newlineCharacterSet.splitStringWithSet(string);
    }

    /**
     * Pattern.quote makes the separator literal, and the -1 limit keeps trailing empty items, so
     * "a,b," split on "," gives three items; the result is a fresh, modifiable ArrayList.
     */
    public static ArrayList<String> componentsSeparatedByString(String string, String separator) {
        if (string == null)
            return null;
        else if (separator == null)
            throw new IllegalArgumentException();
        else
            return new ArrayList<>(Arrays.asList(string.split(Pattern.quote(separator), -1)));
    }

    /**
     * Null entries add nothing but still get separators, so [a, null, b] joined with "," gives
     * "a,,b"; an empty list gives "".
     */
    public static String componentsJoinedByString(ArrayList<String> components, String separator) {
        if (components == null)
            return null;
        StringBuilder out = new StringBuilder(components.size() * 64);          // Loose guess at string length
        boolean need_separator = false;
        for (String component : components) {
            if (need_separator)
                out.append(separator);
            if (component != null)
                out.append(component);
            need_separator = true;
        }
        return out.toString();
    }

    public static String stringWithNativeUnescapedString(String string) {     // Handles only the common escape sequences
        if (string == null)
            return null;
        // Each replacement is a literal scan done in sequence, for example the two characters
        // backslash and n become one newline.
        string = string.replace("\\n", "\n");
        string = string.replace("\\r", "\r");
        string = string.replace("\\t", "\t");
        string = string.replace("\\\"", "\"");
        return string.replace("\\\\", "\\");
    }

    public static String stringWithNormalisedWhitespace(String string) {
        return string.replaceAll("\\s+", " ").trim();       // Also trims leading and trailing whitespace
    }

    private static String stringByTrimmingCharactersInSet(String string, CharacterSet set) {
        if (string == null || string.length() == 0)
            return string;

        // start advances over leading members and end walks back no further than start, so a
        // string made only of members gives substring(start, start), which is "".
        int start = 0;
        while (start < string.length() && set.characterIsMember(string.charAt(start)))
            ++start;

        int end = string.length() - 1;
        while (end >= start && set.characterIsMember(string.charAt(end)))
            --end;
        ++end;

        return string.substring(start, end);
    }

    public static String stringByTrimmingWhitespaceCharacters(String string) {
        if (string == null)
            return null;
        else
            return stringByTrimmingCharactersInSet(string, CharacterSet.whitespaceCharacterSet);
    }

    static public Size stringSizeWithLabel(String string, Label label, Size bounding) {
        return stringSizeWithPaint(string, label.getPaint(), bounding);
    }

    static public Size stringSizeWithFont(String string, Font font, Size bounding) {
        // Builds a fresh anti-aliased paint from the font's typeface and size for the measurement.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font.typeface);
        paint.setTextSize(font.size);

        return stringSizeWithPaint(string, paint, bounding);
    }

    public static Size stringSizeWithPaint(CharSequence string, TextPaint paint, Size bounding) {
        if (bounding.width < 0)
            return new Size(0, 0);
        else {
            StaticLayout layout = new StaticLayout(string, paint, (int) bounding.width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            float largest_width = 0;
            for (int i = 0, count = layout.getLineCount(); i < count; ++i)
                largest_width = Math.max(layout.getLineWidth(i), largest_width);

            float height = Math.min(layout.getHeight(), bounding.height);
            return new Size((float) Math.ceil(largest_width), (float) Math.ceil(height));    // Round up sizes, as font metrics are fractional
        }
    }

    static public String machineFormat(String format, Object... args) {
        // Locale.US keeps number formatting fixed whatever the device locale, so %.1f of 1.5 gives
        // "1.5", never "1,5".
        return String.format(Locale.US, format, args);
    }

    static public String MD5DigestString(String string) {
        return DataUtils.MD5DigestString(stringDataUsingEncoding(string, "UTF-8"));
    }

    public static boolean equals(String a, String b) {
        // Null-safe comparison: two nulls are equal, and one null is not equal to any string.
        return a == b || (a != null && a.equals(b));
    }

    public static String getLocalizedString(String key, String defaultValue) {
        if (localizedOverrides != null) {
            // containsKey is tested before get, so a key mapped to null returns null rather than
            // the default.
            return localizedOverrides.containsKey(key) ? localizedOverrides.get(key) : defaultValue;
        }
        else {
            Resources resources = Application.context().getResources();
            // Looks up a string resource named by key in the application package; an id of 0 means
            // no such resource, so the default is returned.
            int id = resources.getIdentifier(key, "string", Application.context().getPackageName());
            return (id != 0) ? resources.getString(id) : defaultValue;
        }
    }

    public static String stringByAddingPercentEscapes(String string, String minEscapes) {
        return string;
    }
}
