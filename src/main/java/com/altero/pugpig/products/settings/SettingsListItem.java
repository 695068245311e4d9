/*
 * Settings menu row: a frame holding a text label plus top and bottom dividers found by id, with
 * setters for divider visibility and colour, label colour, font and extra vertical padding. The
 * label is looked up lazily and its layout padding remembered, so spacing is added to that base
 * each time instead of piling up.
 */
package com.altero.pugpig.products.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;

public class SettingsListItem extends FrameLayout {

    private TextView label;
    private int basePaddingTop;
    private int basePaddingBottom;

    public SettingsListItem(Context context) {
        super(context);
    }

    public SettingsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    private View topDivider() {
        return findViewById(R.id.top_divider);
    }

    private View bottomDivider() {
        return findViewById(R.id.bottom_divider);
    }

    public TextView textLabel() {

        // The first call caches the label and its layout padding; setVerticalSpacing goes through
        // this method first, so the base values exist before any spacing is applied.
        if (label == null) {
            label = (TextView) findViewById(R.id.settings_text_label);
            basePaddingTop = label.getPaddingTop();
            basePaddingBottom = label.getPaddingBottom();
        }

        return label;
    }

    public void showTopDivider(boolean show) {
        topDivider().setVisibility( (show) ? View.VISIBLE : View.GONE );
    }

    public void showBottomDivider(boolean show) {
        bottomDivider().setVisibility( (show) ? View.VISIBLE : View.GONE );
    }

    public void setTopDividerColor(int dividerColor) {
        topDivider().setBackgroundColor(dividerColor);
    }

    public void setBottomDividerColor(int dividerColor) {
        bottomDivider().setBackgroundColor(dividerColor);
    }

    public void setVerticalSpacing(int verticalSpacing) {
        TextView label = this.textLabel();
        // Example: a base top padding of 8 with spacing 4 gives 12, and a later call with 6 gives
        // 14, not 18.
        label.setPadding(label.getPaddingLeft(), basePaddingTop + verticalSpacing, label.getPaddingRight(), basePaddingBottom + verticalSpacing);
    }

    public void setLabelTextColor(int textColor) {
        this.textLabel().setTextColor(textColor);
    }

    public void setLabelFont(Font font) {
        TextView label = this.textLabel();
        label.setTypeface(font.typeface);
        // The font size is applied as raw pixels, with no scaling for density or user text size.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

}
