/*
 * A mutable value holder: the constructor sets the four public fields, they can change afterwards,
 * and no equality is defined.
 */
package com.altero.pugpig.ui;

// Insets in pixels, in UIKit order (top, left, bottom, right); values may be negative.
public class EdgeInsets
{
    public int top, left, bottom, right;

    public EdgeInsets(int top, int left, int bottom, int right)
    {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
