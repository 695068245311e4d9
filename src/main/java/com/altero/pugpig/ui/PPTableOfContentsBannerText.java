/*
 * Builds a table of contents banner that shows one block of text. configureWithDocument picks the
 * text from the document or from a string resource, and reads the colour, padding and alignment
 * settings. contentView later turns those stored fields into a themed label. configureWithDocument
 * has to run before contentView, because the label is built from the stored fields on the first
 * call and then reused.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;

public class PPTableOfContentsBannerText extends PPTableOfContentsBanner {

    private String _bannerText;
    private Label _label;
    private int backgroundColor;
    private int verticalPadding;
    private int horizontalPadding;
    private int gravity;

    @Override
    void configureWithDocument(Document document) {
        // A Content value of edition_name shows the document's name. Any other non-empty value is
        // used as a category scheme to look up on the document.
        String content = stringForConfigurationKey("Content", null);
        if (content != null && !content.isEmpty()){
            if ("edition_name".equals(content)) {
                _bannerText = document.name();
            } else {
                _bannerText = document.categoryWithScheme(content);
            }
        }

        // Falls back to the localized default text when no Content key is set or the document
        // lookup yields null or empty.
        if (_bannerText == null || _bannerText.isEmpty()) {
            _bannerText = PPStringUtils.get(R.string.pugpig_tableofcontents_banner_text);
        }

        backgroundColor = colorForConfigurationKey("BackgroundColor", Color.WHITE);
        verticalPadding = integerForConfigurationKey("VerticalPadding", 30);
        horizontalPadding = integerForConfigurationKey("HorizontalPadding", (int) PPTheme.currentTheme().tocGutter());

        // Only c and r, in either case, change the alignment. l and every other value align to the
        // start edge.
        switch(stringForConfigurationKey("Gravity", "l").toLowerCase()) {
            case "c":
                gravity = Gravity.CENTER;
                break;
            case "r":
                gravity = Gravity.END;
                break;
            case "l":
            default:
                gravity = Gravity.START;
                break;
        }
    }

    @Override
    public ViewGroup.LayoutParams layoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View contentView() {
        // Returns null while there is no text, and the container then adds no banner view.
        if (_bannerText == null || _bannerText.isEmpty()){ return null; }
        // The label is created and styled only on the first call with text. Later calls return the
        // same instance, so settings configured afterwards are not applied to it.
        if (_label == null) {
            _label = PPTheme.currentTheme().labelWithName("TableOfContents.Banner.Text", 20, backgroundColor);
            _label.setBackgroundColor(backgroundColor);
            _label.setPadding(horizontalPadding,
                              verticalPadding,
                              horizontalPadding,
                              verticalPadding);
            _label.setGravity(gravity);
            _label.setMaxLines(Integer.MAX_VALUE);
            _label.setText(_bannerText);
        }
        return _label;
    }

    @Override
    protected String themeNamespace() {
        return "TableOfContents.Banner.Text.";
    }
}
