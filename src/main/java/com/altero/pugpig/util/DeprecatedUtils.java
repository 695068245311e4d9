/*
 * Wraps Android calls whose form differs by API level so callers need no version checks. HTML
 * parsing picks the flags form from Nougat on, drawables go through the androidx compat helpers,
 * and URL encoding turns a failure into a plain fallback. Every method is static and keeps no
 * state.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shims over platform calls whose form changed between API levels.
 */
public class DeprecatedUtils {

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // A null string is parsed as empty text rather than passed on to Html.
        if (html == null)
            html = "";
        // FROM_HTML_MODE_LEGACY keeps the blank-line block spacing of the older one-argument call,
        // so text looks the same on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static Drawable getDrawable(Resources resources, int resId, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(resources, resId, theme);
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static void setOutlineProviderBounds(View view) {
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }

    public static String urlEncode(String string) {
        // Null gives "" rather than throwing. Otherwise "a b&c" encodes as "a+b%26c".
        if (string == null)
            return "";
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return string;
        }
    }
}
