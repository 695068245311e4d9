/*
 * Holds a typeface and a size together; the second constructor builds the typeface from a family
 * name and a Typeface style such as Typeface.BOLD.
 */
package com.altero.pugpig.ui;

import android.graphics.Typeface;

// A typeface with a size in pixels (already multiplied by the screen density).
public class Font
{
    public Typeface typeface;
    public float size;

    public Font(Typeface typeface, float size)
    {
        this.typeface = typeface;
        this.size = size;
    }

    public Font(String familyName, int typefaceStyle, float size)
    {
        this(Typeface.create(familyName, typefaceStyle), size);
    }
}
