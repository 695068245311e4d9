/*
 * A state-list drawable that tints one image by view state: the pressed colour while pressed, the
 * normal colour while enabled, and the disabled colour otherwise. An optional second image can be
 * given for the selected state. The tint is set as an opaque SRC_ATOP colour filter, while the
 * colour's own alpha becomes the drawable's alpha. setSelected lets code force the selected state
 * whatever the view reports, and setColor works out the disabled and pressed shades from one
 * colour.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

public class PPStateDrawable extends StateListDrawable {

    private int normalColor;
    private int disabledColor;
    private int pressedColor;
    private boolean isSelected;
    private int chosenColor;

    public PPStateDrawable(int drawableID, int normalColor) {
        // chosenColor holds the last colour applied. Starting it at this value means the first
        // onStateChange sets a filter unless the computed colour is equal to it.
        this.chosenColor = 0x010101;
        this.normalColor = Color.BLACK;
        this.pressedColor = this.normalColor;
        this.disabledColor = Color.GRAY;
        this.isSelected = false;

        init(DeprecatedUtils.getDrawable(Application.context(), drawableID),
                normalColor,
                PPColorUtils.disabledColorForColor(normalColor),
                PPColorUtils.highlightColorForColor(normalColor),
                null);
    }

    public PPStateDrawable(int drawableID, int normalColor, int selectedDrawableID) {
        this.chosenColor = 0x010101;
        this.normalColor = Color.BLACK;
        this.pressedColor = this.normalColor;
        this.disabledColor = Color.GRAY;
        this.isSelected = false;

        // A selectedDrawableID of 0 means no separate selected image, so the main drawable is used
        // for every state.
        init(DeprecatedUtils.getDrawable(Application.context(), drawableID),
                normalColor,
                PPColorUtils.disabledColorForColor(normalColor),
                PPColorUtils.highlightColorForColor(normalColor),
                selectedDrawableID == 0 ? null : DeprecatedUtils.getDrawable(Application.context(), selectedDrawableID));
    }

    public PPStateDrawable(Drawable drawable, int normalColor, int disabledColor, int pressedColor) {
        this.chosenColor = 0x010101;
        this.normalColor = Color.BLACK;
        this.pressedColor = this.normalColor;
        this.disabledColor = Color.GRAY;
        this.isSelected = false;

        init(drawable, normalColor, disabledColor, pressedColor, null);
    }

    private void init(Drawable drawable, int normalColor, int disabledColor, int pressedColor, Drawable selected) {

        // The order of the states matters: the first entry matching the current state is used.

        setColors(normalColor,disabledColor,pressedColor);

        addState(new int[]{android.R.attr.state_selected}, selected != null ? selected : drawable);
        addState(new int[]{android.R.attr.state_enabled}, drawable);
        addState(new int[]{android.R.attr.state_pressed}, drawable);
        // The empty state set matches any state and acts as the fallback; when a selected image
        // exists, it is the one used.
        addState(new int[]{}, selected != null ? selected : drawable);
    }

    private void setColors(int n, int d, int p) {
        this.normalColor = n;
        this.disabledColor = d;
        this.pressedColor = p;

        // Applies the tint for the current state straight away, so new colours show without
        // waiting for a state change.
        onStateChange(super.getState());
    }

    public void setColor(int color) {
        setColors(color,PPColorUtils.disabledColorForColor(color),PPColorUtils.highlightColorForColor(color));
    }

    @Override
    public boolean isStateful()
    {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {

        // Stays on the disabled colour unless the state set holds enabled or pressed.
        int colorToUse = this.disabledColor;   // Default to disabled

        if (isSelected) {
            // The forced selected flag is added to the set that goes to the superclass, so the
            // selected image is picked even when the view is not selected.
            stateSet = setState(stateSet,android.R.attr.state_selected);
        }

        // {enabled, pressed} in either order gives the pressed colour, {enabled} gives the normal
        // colour, and {} gives the disabled colour.
        for (int state:stateSet) {
            if (state == android.R.attr.state_pressed) {
                colorToUse = this.pressedColor;
                break;
            } else if (state == android.R.attr.state_enabled) {
                colorToUse = this.normalColor;
                // No break, fall through looking for state_pressed.
            }
        }

        // The filter and alpha are rebuilt only when the colour actually changes.
        if (colorToUse != this.chosenColor) {
            // For a colour 0x80FF0000 the drawable alpha becomes 128 and the filter is opaque red.
            super.setAlpha(Color.alpha(colorToUse));
            this.chosenColor = colorToUse;
            super.setColorFilter(PPColorUtils.colorWithAlpha(this.chosenColor,255), PorterDuff.Mode.SRC_ATOP);
        }
        return super.onStateChange(stateSet);
    }

    public void setSelected(boolean selected) {
        if (selected != isSelected) {
            isSelected = selected;
            // Re-runs the tint and image choice against the drawable's current state, then
            // redraws.
            onStateChange(getState());
            invalidateSelf();
        }
    }

    /**
     * Returns the same array when the state is already in it. Otherwise it returns a new array
     * with the state added at the end, and the input is left unchanged.
     */
    private static int[] setState(int[] oldSet, int state) {
        int[] newSet;
        ArrayList<Integer> list = new ArrayList<>();
        for (int i : oldSet) {
            if (i == state) {
                return oldSet;
            }
            list.add(i);
        }

        list.add(state);

        newSet = new int[list.size()];
        for (int i = 0; i < newSet.length; i++) {
            newSet[i] = list.get(i);
        }

        return newSet;
    }
}
