/*
 * Edits page HTML and builds JavaScript text for a web view. insertOnLoadScriptIntoHTML places a
 * script right after the opening body tag. scriptWithDataDictionary builds body class changes, an
 * optional top margin for the toolbar, and a ppCustomData function that returns the merged data as
 * JSON. supportZoomable renames the viewport meta tag so the browser no longer applies it.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPWebViewUtils {
    /**
     * Matches an opening body tag with any attributes, case-insensitively, for example <BODY
     * class="x">.
     */
    private static final Pattern bodyInsertPattern =
            Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches from <meta up to the closing quote of name="viewport" or name='viewport', so the
     * match ends just after that quote.
     */
    private static final Pattern viewportPattern =
            Pattern.compile("<meta[^>]*name=[\"']viewport[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * Only the first body tag is used, and nothing is inserted when there is none or when the
     * script is null or empty.
     */
    public static void insertOnLoadScriptIntoHTML(StringBuilder html, String script) {
        if (script != null && script.length() > 0) {
            Matcher matcher = bodyInsertPattern.matcher(html);

            if (matcher.find())
                html.insert(matcher.end(), StringUtils.machineFormat("<script>%s</script>", script));
        }
    }

    public static String scriptWithDataDictionary(Dictionary data,
                                                  HashSet<String> classesPresent,
                                                  HashSet<String> classesToUnset,
                                                  Dictionary paramsDictionary) {
        PPConfig config = PPConfig.sharedConfig();
        StringBuilder result = new StringBuilder();

        if (classesPresent.size() > 0) {
            result.append(StringUtils.machineFormat("document.body.classList.add(%s);",
                     CSSClassStringFromSet(classesPresent)));
        }

        if (classesToUnset.size() > 0) {
            result.append(StringUtils.machineFormat("document.body.classList.remove(%s);",
                    CSSClassStringFromSet(classesToUnset)));
        }

        if (config.enableToolbarMargin() && (config.toolbarVisibility() == PPToolbarVisibility.Always
                || config.toolbarVisibility() == PPToolbarVisibility.AutoTop)) {
            result.append(StringUtils.machineFormat("document.body.style.marginTop = '%dpx';",
                    PPTheme.dimenResourceValueInPixels(R.dimen.toolbar_height)));
        }

        // Writes the params entries into the caller's data dictionary, so the caller's object is
        // changed.
        data.addEntriesFromDictionary(paramsDictionary);

        // With no classes, no margin and empty data, the result is an empty string.
        if (data.count() > 0) {
            result.append("function ppCustomData() { return ");
            result.append(PPStringUtils.JSONStringFromDictionary(data));
            result.append("; }");
        }

        return result.toString();
    }

    /**
     * Quotes each name and joins them with commas, for example {a, b} becomes 'a', 'b' for
     * classList.add; the order follows the set's iteration.
     */
    private static String CSSClassStringFromSet(Set<String> classes) {
        StringBuilder gen = new StringBuilder();

        for (String aClass : classes) {
            if (gen.length() > 0)
                gen.append(", ");

            gen.append("'");
            gen.append(aClass);
            gen.append("'");
        }

        return gen.toString();
    }

    public static void supportZoomable(StringBuilder html) {
        Matcher matcher = viewportPattern.matcher(html);

        // matcher.end() - 1 is the position of the closing quote, so name="viewport" becomes
        // name="viewport-DISABLED".
        if (matcher.find())
            html.insert(matcher.end() - 1, "-DISABLED");
    }
}
