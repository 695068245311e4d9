/*
 * Builds a text-size picker panel whose colours come from theme keys prefixed with themePrefix,
 * and stores the chosen size index through PugpigProducts.setContentFontSize. With two or three
 * configured font sizes it shows a segmented control of icons; with more, a seek bar whose
 * progress is the size index; with resizing disabled or one size it hides the segmented control.
 * themePrefix has to be set before onCreateView, because every theme key is formatted from it.
 * getPreferredContentSize widens the panel for the seek bar case.
 */
package com.altero.pugpig.ui;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class ResizeTextFragment extends Fragment {

    private PPConfig config;
    private PPSegmentedControl _textSize;
    /**
     * Stays null unless the seek bar branch runs; textSizeChange uses that to decide which widget
     * to read.
     */
    private SeekBar _textSizeSeek;
    private LinearLayout _textSizeContinuous;
    /**
     * Captured in onCreate and used only by getPreferredContentSize.
     */
    private int numFontSizes;

    public String themePrefix;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = PPConfig.sharedConfig();
        numFontSizes = PPConfig.sharedConfig().fontSizes().size();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PPTheme theme = PPTheme.currentTheme();
        int backGroundColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.BackgroundColor", themePrefix));
        // Inflates with container as parent for layout params only; the fragment manager attaches
        // the returned view.
        View view = inflater.inflate(R.layout.resize_text_fragment, container, false);
        view.setBackgroundColor(backGroundColor);

        TextView textResizeTitle = view.findViewById(R.id.text_resize_label);
        theme.styleTextViewWithName(textResizeTitle, StringUtils.machineFormat("%s.TextResize", themePrefix), 20, backGroundColor);
        PPStringUtils.setTextView(R.string.pugpig_title_textresize_dynamic, textResizeTitle);



        _textSize = view.findViewById(R.id.text_resize);
        _textSizeContinuous = view.findViewById(R.id.text_resize_continuous);
        int fontSizesCount = PPConfig.sharedConfig().fontSizes().size();

        // Needs resizing enabled and at least two sizes; otherwise only the segmented control is
        // hidden.
        if (config.enableTextResize() && fontSizesCount > 1) {

            // Two or three sizes use the segmented control, four or more the seek bar.
            if (fontSizesCount <= 3) {

                _textSize.setVisibility(View.VISIBLE);
                _textSizeContinuous.setVisibility(View.GONE);

                _textSize.spacerWidth = (int) theme.scaleToDisplaySize(32);

                // With two sizes the segments are small, large; with three, small, medium, large,
                // so a segment's index lines up with the font size index it selects.
                ArrayList<Integer> segments = new ArrayList<>();
                segments.add(R.drawable.small);
                if (fontSizesCount > 2) {
                    segments.add(R.drawable.medium);
                }
                segments.add(R.drawable.large);

                _textSize.setItems(segments);

                int normalTintColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.SegmentedControl.NormalColor", themePrefix));
                // ColorUtils.NO_COLOR_PROVIDED is the theme's "not set" value here; the normal tint then falls back
                // to a contrast colour for the background.
                if (normalTintColor == ColorUtils.NO_COLOR_PROVIDED) {
                    normalTintColor = PPColorUtils.textColorForBackgroundColor(backGroundColor);
                }

                // The selection colour also serves as the highlighted colour and, unlike the
                // normal tint, gets no fallback.
                int selectedTintColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.SegmentedControl.SelectionColor", themePrefix));

                _textSize.setNormalColor(normalTintColor);
                _textSize.setHighlightedColor(selectedTintColor);
                _textSize.setSelectedColor(selectedTintColor);

                _textSize.setSelectedItem(PugpigProducts.contentFontSize());
                // The action is bound to the method by its name string, so renaming textSizeChange
                // breaks it.
                _textSize.addActionForControlEvents(this, "textSizeChange", 2);
            } else {

                _textSize.setVisibility(View.GONE);

                //seekbar for continuous text resize
                _textSizeSeek = view.findViewById(R.id.text_resize_seekbar);
                // Progress runs 0..count-1, one step per size, e.g. five sizes give 0..4.
                _textSizeSeek.setMax(fontSizesCount - 1);
                // Set before the listener is attached, so this initial value does not call
                // textSizeChange.
                _textSizeSeek.setProgress(PugpigProducts.contentFontSize());


                _textSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Runs for every change, including each step while dragging and
                        // programmatic changes, since fromUser is not checked.
                        textSizeChange();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                int sliderTintColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.Slider.TintColor", themePrefix));
                if (sliderTintColor != ColorUtils.NO_COLOR_PROVIDED) {

                    // Tint lists need API 21; older versions colour the progress drawable with a
                    // filter instead, and there the background track is not tinted separately.
                    if (Build.VERSION.SDK_INT >= 21) {
                        _textSizeSeek.setProgressTintList(ColorStateList.valueOf(sliderTintColor));
                        _textSizeSeek.setProgressBackgroundTintList(ColorStateList.valueOf(sliderTintColor));
                    } else {
                        _textSizeSeek.getProgressDrawable().setColorFilter(sliderTintColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }

                int thumbTintColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.Slider.ThumbTintColor", themePrefix));
                // SeekBar.getThumb exists from API 16, so older versions keep the default thumb
                // colour.
                if (Build.VERSION.SDK_INT >= 16 && thumbTintColor != ColorUtils.NO_COLOR_PROVIDED) {
                    _textSizeSeek.getThumb().setColorFilter(thumbTintColor, PorterDuff.Mode.SRC_ATOP);
                }

                // This overload takes a default, so a missing key falls back to a colour that
                // contrasts with the background.
                int imageTintColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.Slider.ImageTintColor", themePrefix), PPColorUtils.textColorForBackgroundColor(backGroundColor));
                ImageView textResizeMinimum = view.findViewById(R.id.text_resize_minimum);
                textResizeMinimum.setImageResource(R.drawable.small);
                PPTheme.setIconForegroundColor(textResizeMinimum, imageTintColor);

                ImageView textResizeMaximum = view.findViewById(R.id.text_resize_maximum);
                textResizeMaximum.setImageResource(R.drawable.large);
                PPTheme.setIconForegroundColor(textResizeMaximum, imageTintColor);
            }
        } else {
            _textSize.setVisibility(View.GONE);
        }
        return view;
    }

    @SuppressWarnings("unused") // Used reflectively by PPSegmentedControl
    private void textSizeChange() {
        // A non-null seek bar means the continuous layout was built, so its progress is the size
        // index; otherwise the segmented control's selected index is used.
        if (_textSizeSeek != null) {
            PugpigProducts.setContentFontSize(_textSizeSeek.getProgress());
        } else {
            PugpigProducts.setContentFontSize(_textSize.selectedItem());
        }
    }


    public Size getPreferredContentSize() {
        // 320 dp when more than three sizes (the seek bar layout), 160 dp otherwise, capped at the
        // device width, with WRAP_CONTENT passed through as the height; this check ignores
        // enableTextResize.
        int preferredWidth = (int) PPTheme.dpToPixels(numFontSizes > 3 ? 320 : 160);
        if (Application.deviceWidth() < preferredWidth) preferredWidth = Application.deviceWidth();
        return new Size(preferredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
