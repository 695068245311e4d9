/*
 * Converts colour strings to packed ARGB ints. It also derives related colours by changing alpha
 * or by moving channels toward black or white. Every parsing failure ends in
 * ColorUtils.NO_COLOR_PROVIDED rather than an exception.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

/**
 * ARGB int helpers for colours named in the configuration and theme.
 */
public class PPColorUtils {

    /**
     * Reads "#RGB", "#RRGGBB", "#AARRGGBB" (the # may be left out), "rgb(r,g,b)", "rgba(r,g,b,a)"
     * or a colour name. Gives ColorUtils.NO_COLOR_PROVIDED (0x010101) when it cannot be read.
     */
    public static int colorFromString(String string) {
        if (string == null)
            return ColorUtils.NO_COLOR_PROVIDED;
        String s = string.trim();
        try {
            String lower = s.toLowerCase();
            if (lower.startsWith("rgb")) {
                // Covers both "rgb(" and "rgba(". A missing parenthesis or fewer than three parts
                // throws, and the catch below handles it.
                String inner = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')'));
                String[] parts = inner.split(",");
                int r = Integer.parseInt(parts[0].trim());
                int g = Integer.parseInt(parts[1].trim());
                int b = Integer.parseInt(parts[2].trim());
                int a = 255;
                if (parts.length > 3) {
                    float alpha = Float.parseFloat(parts[3].trim());
                    // Alpha up to 1 is read as a fraction and anything above as 0–255: 0.5 → 128,
                    // 1 → 255, 200 → 200.
                    a = alpha <= 1f ? Math.round(alpha * 255) : Math.round(alpha);
                }
                // argb masks each channel to 8 bits, so an out-of-range value wraps instead of
                // clamping: 300 becomes 44.
                return argb(a, r, g, b);
            }
            String hex = s.startsWith("#") ? s.substring(1) : s;
            // Only strings made entirely of hex digits take this path. "red" skips it, but "add"
            // is read as hex and gives #AADDDD.
            if (hex.matches("[0-9a-fA-F]+")) {
                switch (hex.length()) {
                    case 3: {
                        // Multiplying by 17 doubles the digit: "f" → 255 (0xFF), "8" → 136 (0x88).
                        int r = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                        int g = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                        int b = Integer.parseInt(hex.substring(2, 3), 16) * 17;
                        return argb(255, r, g, b);
                    }
                    case 6:
                        // Six digits get full alpha: "336699" → 0xff336699.
                        return 0xff000000 | Integer.parseInt(hex, 16);
                    case 8:
                        // Parsed as a long because values such as "ff000000" overflow parseInt.
                        // The cast keeps the low 32 bits.
                        return (int) Long.parseLong(hex, 16);
                    default:
                        return ColorUtils.NO_COLOR_PROVIDED;
                }
            }
            // Names go to Color.parseColor. An unknown name makes it throw
            // IllegalArgumentException, which the catch below handles.
            return Color.parseColor(lower);
        } catch (RuntimeException e) {
            return ColorUtils.NO_COLOR_PROVIDED;
        }
    }

    public static int colorWithAlpha(int color, int alpha) {
        // Alpha is clamped to 0–255 and RGB is kept: colorWithAlpha(0xff336699, 300) → 0xff336699,
        // and -5 → 0x00336699.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00ffffff);
    }

    /**
     * Half-transparent, for the disabled state.
     */
    public static int disabledColorForColor(int color) {
        // Halves the existing alpha: 0xff → 0x7f, 0x80 → 0x40.
        return colorWithAlpha(color, ((color >>> 24) & 0xff) / 2);
    }

    /**
     * Darker for light colours and lighter for dark ones, for the pressed state.
     */
    public static int highlightColorForColor(int color) {
        int a = (color >>> 24) & 0xff;
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        // Weighted luminance from 0 to 1. White (1.0) has each channel scaled by 0.7 to 178. Black
        // (0) has each channel moved 30% toward 255, to 76. Alpha is kept in both cases.
        double luminance = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
        if (luminance > 0.5) {
            r = (int) (r * 0.7);
            g = (int) (g * 0.7);
            b = (int) (b * 0.7);
        } else {
            r = r + (int) ((255 - r) * 0.3);
            g = g + (int) ((255 - g) * 0.3);
            b = b + (int) ((255 - b) * 0.3);
        }
        return argb(a, r, g, b);
    }

    public static int textColorForBackgroundColor(int color) {
        return ColorUtils.textColorForBackgroundColor(color);
    }

    private static int argb(int a, int r, int g, int b) {
        return ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }
}
