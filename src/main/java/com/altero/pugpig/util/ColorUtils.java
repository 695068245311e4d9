/*
 * Chooses black or white text for a background color, whichever gives the higher contrast ratio
 * once the background is made opaque.
 */
package com.altero.pugpig.util;

public class ColorUtils {
    /**
     * Handled like 0 (fully transparent): both get black text without any contrast check.
     */
    public static final int NO_COLOR_PROVIDED = 0x00010101;

    public static int textColorForBackgroundColor(int backgroundColor) {
        int solidColor = backgroundColor;
        if (backgroundColor == 0 || backgroundColor == NO_COLOR_PROVIDED) {
            return 0xff000000;
        }
        // Find the highest contrast with white or black
        solidColor = androidx.core.graphics.ColorUtils.setAlphaComponent(solidColor, 0xff);
        double ratioWhite = androidx.core.graphics.ColorUtils.calculateContrast(0xffffffff, solidColor);
        double ratioBlack = androidx.core.graphics.ColorUtils.calculateContrast(0xff000000, solidColor);
        return ratioBlack >= ratioWhite ? 0xff000000 : 0xffffffff;
    }
}
