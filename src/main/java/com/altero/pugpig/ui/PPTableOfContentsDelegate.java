/*
 * Configures and drives a table-of-contents list. setupTableOfContents reads colours, fonts and
 * insets from the current PPTheme, stores the icon style and display-property position, and
 * registers this object as the control's delegate. The control then calls
 * contentsDidAddControlsForItemType to add an optional icon ImageView and display-property label
 * to each row it creates. It calls contentsHeightForItemType to size each row and
 * contentsWillRenderItemType to fill those views for a page number. The icon style, display
 * property, position and three text colours set during setup are the state these callbacks share,
 * so setup has to run before rows are rendered.
 */
package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

public class PPTableOfContentsDelegate implements TableOfContentsDelegate
{
    /**
     * Holds where the display-property label sits in an article row: X picks its horizontal
     * gravity, and Y picks whether it goes above the title, at the row bottom or just under the
     * title; the defaults are Left and Inline.
     */
    public static final class DisplayPropertyPosition
    {
        public enum DisplayPropertyX
        {
            Left,
            Right,
            Center,
        };

        public enum DisplayPropertyY
        {
            Inline,
            Top,
            Bottom
        }

        public DisplayPropertyX X = DisplayPropertyX.Left;
        public DisplayPropertyY Y = DisplayPropertyY.Inline;

        /**
         * Parses a one-letter code case-insensitively, so "R" or "r" gives Right; a null or empty
         * value leaves X unchanged, while any other unrecognised string resets it to Left.
         */
        public void setX(String value)
        {
            if (value != null && !value.isEmpty())
            {
                switch (value.toLowerCase())
                {
                    case "l":
                        this.X = DisplayPropertyX.Left;
                        break;
                    case "r":
                        this.X = DisplayPropertyX.Right;
                        break;
                    case "c":
                        this.X = DisplayPropertyX.Center;
                        break;
                    default:
                        this.X = DisplayPropertyX.Left;
                        break;
                }
            }
        }

        /**
         * Follows the same rules as setX with the codes i, t and b: "T" gives Top, "x" resets Y to
         * Inline, and null or empty keeps the current value.
         */
        public void setY(String value)
        {
            if (value != null && !value.isEmpty())
            {
                switch (value.toLowerCase())
                {
                    case "i":
                        this.Y = DisplayPropertyY.Inline;
                        break;
                    case "t":
                        this.Y = DisplayPropertyY.Top;
                        break;
                    case "b":
                        this.Y = DisplayPropertyY.Bottom;
                        break;
                    default:
                        this.Y = DisplayPropertyY.Inline;
                        break;
                }
            }
        }
    }

    /**
     * PPTableOfContentsDisplayProperty and PPPTableOfContentsIconTag are set as view tags on the
     * added views so that rendering can find them again with findViewWithTag.
     */
    public class KGTableOfContentsTagsAdditions
    {
        public static final int PPTableOfContentsDisplayProperty = 9666;

        public static final int KGTableOfContentsSelectedLine = 6;

        public static final int PPPTableOfContentsIconTag = 9863;
    }

    /**
     * None turns icons off entirely; Left and Right choose the side the icon is pinned to and
     * which inset grows to make room for it; Unspecified still adds and fills an icon view but
     * gives it no side rule and no extra inset.
     */
    public enum IconStyle
    {
        None,
        Left,
        Right,
        Unspecified
    }

    private IconStyle currentIconStyle = IconStyle.None;
    /**
     * Icon size is read from the theme when the delegate is built; while icons are on, row heights
     * are raised to at least this value.
     */
    private final float currentTocIconSize;
    /**
     * Name of the per-page property shown with article titles, or null to show none; the value
     * "author" reads the page author instead of a property.
     */
    private String displayProperty;
    private DisplayPropertyPosition displayPropertyPosition;
    /**
     * Label created lazily and reused only to measure display-property text in
     * contentsHeightForItemType; it is never added to a view.
     */
    private Label displayPropertyLabelHeightReference;

    private int articleTextColor;
    private int displayPropertyTextColor;
    private int selectionTextColor;

    public PPTableOfContentsDelegate()
    {
        currentTocIconSize = PPTheme.currentTheme().tocIconSize();
        displayProperty = null;
    }

    @Override
    public void contentsDidAddControlsForItemType(TableOfContentsControl control, TableOfContentsItemType itemType, View parentView)
    {
        // Only Article and Section rows get an icon, and only when setup chose a style other than
        // None; the icon tag lets contentsWillRenderItemType find the view later.
        if (currentIconStyle != IconStyle.None && (itemType == TableOfContentsItemType.Article || itemType == TableOfContentsItemType.Section))
        {
            PPTheme theme = PPTheme.currentTheme();

            ImageView articleimage = new ImageView(parentView.getContext());
            articleimage.setScaleType(ImageView.ScaleType.FIT_START);
            articleimage.setTag(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);

            // The icon is a square of the theme's icon size, vertically centred, with the icon
            // margin on both sides.
            RelativeLayout.LayoutParams imageparams = new RelativeLayout.LayoutParams((int)theme.tocIconSize(), (int)theme.tocIconSize());
            imageparams.setMargins((int)theme.tocIconMargin(), 0, (int)theme.tocIconMargin(), 0);
            imageparams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (currentIconStyle == IconStyle.Left)
            {
                imageparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            else if (currentIconStyle == IconStyle.Right)
            {
                imageparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            ((RelativeLayout) parentView).addView(articleimage, imageparams);
        }

        // Each article row gets a display-property label when a display property is configured;
        // the label is filled and positioned later in contentsWillRenderItemType.
        if (itemType == TableOfContentsItemType.Article && this.displayProperty != null)
        {
            ((RelativeLayout)parentView).addView(labelForDisplayProperty(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    @Override
    public void contentsWillRenderItemType(TableOfContentsControl control, TableOfContentsItemType itemType, int pageNumber, View renderView)
    {
        if (itemType == TableOfContentsItemType.Article || itemType == TableOfContentsItemType.Section)
        {
            // Swap a plain colour background for the ripple drawable, keeping its colour.
            Label title = (Label) renderView.findViewWithTag(5);

            // The swap happens only on Lollipop and later, and only while the title still has a
            // plain ColorDrawable, so a title already switched to the ripple is left alone on
            // later renders.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && title.getBackground() instanceof ColorDrawable)
            {
                ColorDrawable backgroundColour = (ColorDrawable) title.getBackground();
                title.setBackgroundResource(R.drawable.ripple);
                PPTheme.setMaterialBackgroundColor(title, backgroundColour.getColor());
            }

            if (this.currentIconStyle != IconStyle.None)
            {
                // sections only get an icon when the list shows sections alone
                boolean needsIcon = ((control.showsSectionItems && !control.showsArticleItems) || itemType != TableOfContentsItemType.Section);
                Bitmap icon = null;

                // Icons come only from a KGFilteredDataSource, via the href of the page entry's
                // atom link with rel icon; a missing URL, missing data or a different data source
                // leaves icon null.
                if (needsIcon && control.dataSource() instanceof KGFilteredDataSource)
                {
                    KGFilteredDataSource filteredDataSource = (KGFilteredDataSource) control.dataSource();
                    URL iconURL = filteredDataSource.entryForPageNumber(pageNumber).urlFromQuery("atom:link[@rel='icon']/@href");

                    byte[] imageData = null;

                    if (iconURL != null)
                    {
                        imageData = DataUtils.dataWithContentsOfURL(iconURL);
                    }

                    if (imageData != null)
                    {
                        icon = BitmapUtils.decodeByteArray(imageData);
                    }
                }

                ImageView iconView = (ImageView) renderView.findViewWithTag(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);
                // Setting a null bitmap clears any earlier icon in this view, so a row without an
                // icon shows none.
                if (iconView != null) iconView.setImageBitmap(icon);
            }

            if (itemType == TableOfContentsItemType.Article && this.displayProperty != null)
            {
                Label displayPropertyLabel = (Label) renderView.findViewWithTag(KGTableOfContentsTagsAdditions.PPTableOfContentsDisplayProperty);
                displayPropertyLabel.setWidth(renderView.getWidth());
                displayPropertyLabel.setText(getStringForDisplayProperty(control, pageNumber, this.displayProperty));
                // The selected page's label uses selectionTextColor; every other page uses
                // displayPropertyTextColor.
                displayPropertyLabel.setTextColor((pageNumber != control.selectedPageNumber()) ? displayPropertyTextColor : selectionTextColor);

                EdgeInsets insets = control.articleEdgeInsets();

                switch (displayPropertyPosition.Y)
                {
                    // Top places the title BELOW the label and shrinks the title so that both fit
                    // the row height from contentsHeightForItemType. With a row of 80, a top inset
                    // of 10 and a label height of 20, the title gets 50. The 0 width argument is
                    // not read by that method.
                    case Top:
                        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)title.getLayoutParams();
                        titleParams.addRule(RelativeLayout.BELOW, displayPropertyLabel.getId());

                        Size displayPropertySize = calculateLabelSize(control, displayPropertyLabel, insets, getStringForDisplayProperty(control, pageNumber, this.displayProperty));
                        float rowHeight = contentsHeightForItemType(control, itemType, pageNumber, 0);
                        title.setHeight((int)(rowHeight - (insets.top + displayPropertySize.height)));

                        displayPropertyLabel.setPadding(insets.left, insets.top, insets.right, 0);
                        break;
                    // Bottom pins the label to the row bottom with bottom padding only, inside the
                    // extra height reserved for it in contentsHeightForItemType.
                    case Bottom:
                        ((RelativeLayout.LayoutParams)displayPropertyLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        displayPropertyLabel.setPadding(insets.left, 0, insets.right, insets.bottom);
                        break;
                    // Inline moves the label down by the measured title height plus the article
                    // top and bottom insets; a 40 px title with 10 px insets puts the label at y =
                    // 60.
                    case Inline:
                        String titleString = control.dataSource().titleForPageNumber(pageNumber);
                        Size size = calculateLabelSize(control, control.articleTitleLabel(), insets, titleString);
                        size.height += insets.top + insets.bottom;

                        displayPropertyLabel.setY(size.height);
                        displayPropertyLabel.setPadding(insets.left, 0, insets.right, insets.bottom);
                        break;
                }

                // X only sets the horizontal gravity inside the full-width label; START and END
                // follow the layout direction.
                switch (displayPropertyPosition.X)
                {
                    case Left:
                        displayPropertyLabel.setGravity(Gravity.START);
                        break;
                    case Right:
                        displayPropertyLabel.setGravity(Gravity.END);
                        break;
                    case Center:
                        displayPropertyLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                }
            }


            boolean selected = control.selectedPageNumber == pageNumber;
            boolean isSection = itemType == TableOfContentsItemType.Section;

            // Selected articles keep the control's selection colours; sections and unselected
            // articles take their colours from the page's toc_style property.
            if (!selected || isSection) // don't change the colours for the selected article.
            {
                ArrayList<String> pugpigProperties = control.dataSource().propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");

                if (pugpigProperties != null && pugpigProperties.size() > 0)
                {
                    // Only the first toc_style value is parsed. For sections, the section-specific
                    // keys win, and the generic color and backgroundcolor keys fill whichever of
                    // them is absent.
                    String propertyString = pugpigProperties.get(0);

                    Dictionary propertyDict = PPStringUtils.dictionaryFromPugpigPropertyString(propertyString);

                    String colorString = null;
                    String backgroundString = null;

                    if (isSection)
                    {
                        colorString = (String) propertyDict.objectForKey("sectioncolor");
                        backgroundString = (String) propertyDict.objectForKey("sectionbackgroundcolor");
                    }

                    if (colorString == null) colorString = (String) propertyDict.objectForKey("color");
                    if (backgroundString == null) backgroundString = (String) propertyDict.objectForKey("backgroundcolor");

                    // ColorUtils.NO_COLOR_PROVIDED marks "no colour given"
                    int color = colorString == null ? ColorUtils.NO_COLOR_PROVIDED : PPColorUtils.colorFromString(colorString);
                    int background = backgroundString == null ? ColorUtils.NO_COLOR_PROVIDED : PPColorUtils.colorFromString(backgroundString);

                    if (color != ColorUtils.NO_COLOR_PROVIDED)
                    {
                        title.setTextColor(color);
                    }
                    
                    // The background goes on both the row and the title so that the title's own
                    // background colour does not cover the row colour.
                    if (background != ColorUtils.NO_COLOR_PROVIDED)
                    {
                        PPTheme.setMaterialBackgroundColor(renderView, background);
                        PPTheme.setMaterialBackgroundColor(title, background);
                    }
                    
                }
            }
        }
    }

    /**
     * Must run before rows are rendered: it stores the icon style, display property, colours and
     * position that the callbacks read, and registers this delegate with the control as its last
     * step.
     */
    public void setupTableOfContents(TableOfContentsControl control, IconStyle iconStyle, DisplayPropertyPosition displayPropertyPosition)
    {
        currentIconStyle = iconStyle;

        PPTheme theme = PPTheme.currentTheme();

        float leftMarginAdjust = 0.0f;
        float rightMarginAdjust = 0.0f;

        // Left or Right icon styles widen that side's inset by the icon size plus the margin. With
        // a gutter of 16, an icon of 40 and a margin of 8, the left inset becomes 64, so text
        // stays clear of the icon.
        if (this.currentIconStyle == PPTableOfContentsDelegate.IconStyle.Left)
        {
            leftMarginAdjust = theme.tocIconSize() + theme.tocIconMargin();
        }
        else if (this.currentIconStyle == PPTableOfContentsDelegate.IconStyle.Right)
        {
            rightMarginAdjust = theme.tocIconSize() + theme.tocIconMargin();
        }

        // The second and fourth arguments carry the side gutters. Sections get 15 dp and 5 dp of
        // vertical inset and articles get 10 dp each, converted to pixels by
        // scaleToDisplayDensity.
        EdgeInsets sectionInsets = new EdgeInsets((int)theme.scaleToDisplayDensity(15.0f), (int)(theme.tocGutter() + leftMarginAdjust), (int)theme.scaleToDisplayDensity(5.0f), (int)(theme.tocGutter() + rightMarginAdjust));
        control.setSectionEdgeInsets(sectionInsets);

        EdgeInsets articleInsets = new EdgeInsets((int)theme.scaleToDisplayDensity(10.0f), (int)(theme.tocGutter() + leftMarginAdjust), (int)theme.scaleToDisplayDensity(10.0f), (int)(theme.tocGutter() + rightMarginAdjust));
        control.setArticleEdgeInsets(articleInsets);

        control.setHidesFirstArticleBorderInSection(true);
        control.setHidesLastArticleBorderInSection(true);

        control.setHidesUnsectionedItems(false);

        // ColorUtils.NO_COLOR_PROVIDED from colorForKey means no colour was configured
        int articleBackgroundColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
        articleTextColor = theme.colorForKey("TableOfContents.Article.TextColor");

        if (articleTextColor == ColorUtils.NO_COLOR_PROVIDED)
        {
            // Pick a text colour appropriate for the current background colour.
            articleTextColor = PPColorUtils.textColorForBackgroundColor(articleBackgroundColor);
        }

        control.articleTitleLabel.setFont(theme.fontForKey("TableOfContents.Article.Font"));
        control.articleTitleLabel.setTextColor(articleTextColor);
        control.articleTitleLabel.setBackgroundColor(articleBackgroundColor);
        // Unlimited lines let long titles wrap to the multi-line height measured in
        // contentsHeightForItemType.
        control.articleTitleLabel.setMaxLines(Integer.MAX_VALUE);
        control.articleTitleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        control.setArticleBorderColor(PPColorUtils.highlightColorForColor(articleBackgroundColor));
        control.setArticleBorderDimensions(new EdgeInsets(0, 0, 0, 0));

        int sectionBackgroundColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");
        int sectionTextColor = theme.colorForKey("TableOfContents.Section.TextColor");

        if (sectionTextColor == ColorUtils.NO_COLOR_PROVIDED)
        {
            sectionTextColor = PPColorUtils.textColorForBackgroundColor(sectionBackgroundColor);
        }

        control.sectionTitleLabel.setFont(theme.fontForKey("TableOfContents.Section.Font"));
        control.sectionTitleLabel.setTextColor(sectionTextColor);
        control.sectionTitleLabel.setBackgroundColor(sectionBackgroundColor);
        control.sectionTitleLabel.setMaxLines(Integer.MAX_VALUE);
        control.sectionTitleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        int selectedBackgroundColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");

        selectionTextColor = theme.colorForKey("TableOfContents.SelectionTextColor");

        if (selectionTextColor == ColorUtils.NO_COLOR_PROVIDED)
        {
            // Pick a text colour appropriate for the current selection colour.
            selectionTextColor = PPColorUtils.textColorForBackgroundColor(selectedBackgroundColor);
        }

        // The display property comes from the theme and defaults to null, which means no label is
        // added and no height is reserved for one; its text colour falls back to the article text
        // colour.
        setDisplayProperty(theme.stringForKey("TableOfContents.Article.DisplayProperty", null));

        displayPropertyTextColor = PPTheme.currentTheme().colorForKey("TableOfContents.Article.DisplayProperty.TextColor");

        if (displayPropertyTextColor == ColorUtils.NO_COLOR_PROVIDED)
        {
            displayPropertyTextColor = articleTextColor;
        }

        // Stored here, so contentsWillRenderItemType only finds a position to switch on once setup
        // has run.
        this.displayPropertyPosition = displayPropertyPosition;

        control.setSelectedBackgroundColor(selectedBackgroundColor);
        control.setSelectedTextColor(selectionTextColor);

        control.setBackgroundColor(articleBackgroundColor);
        control.setDelegate(this);

    }

    /**
     * Setting null turns off the display-property label and its extra height for rows added and
     * measured afterwards.
     */
    protected void setDisplayProperty(String _displayProperty)
    {
        displayProperty = _displayProperty;
    }

    /**
     * Returns the page author for "author"; otherwise it returns the first value stored under the
     * instance's displayProperty key, or "" when there is none, which contentsHeightForItemType
     * treats as needing no extra height.
     */
    private String getStringForDisplayProperty(TableOfContentsControl control, int pageNumber, String displayPropertyString)
    {
        String displayString;

        if ("author".equals(displayPropertyString))
        {
            displayString = control.dataSource().authorForPageNumber(pageNumber);
        }
        else
        {
            ArrayList<String> displayProperties = control.dataSource().propertiesForPageNumber(pageNumber, this.displayProperty);
            displayString = displayProperties != null && displayProperties.size() > 0
                    ? displayProperties.get(0) : "";
        }

        return displayString;
    }

    private Size calculateLabelSize(TableOfContentsControl control, Label label, EdgeInsets insets, String string)
    {
        // Measures text wrapped to the control width minus the left and right insets. Before the
        // control has a width it uses Float.MAX_VALUE, so the text is measured as one unwrapped
        // run. Height is unbounded.
        float viewWidth = (control.getWidth() > 0 ? control.getWidth() : Float.MAX_VALUE);
        Size maxSize = new Size(viewWidth - (insets.left + insets.right), Float.MAX_VALUE);
        return StringUtils.stringSizeWithLabel(string, label, maxSize);
    }

    private Label labelForDisplayProperty()
    {
        PPTheme theme = PPTheme.currentTheme();
        // Built from the theme's DisplayProperty label style with the article background colour.
        // The id lets the title use RelativeLayout.BELOW against this label, and the tag lets
        // rendering find it.
        Label displayPropertyLabel = theme.labelWithName("TableOfContents.Article.DisplayProperty", 16, theme.colorForKey("TableOfContents.Article.BackgroundColor"));
        displayPropertyLabel.setMaxLines(Integer.MAX_VALUE);
        displayPropertyLabel.setId(R.id.standardTableOfContentsDisplayProperty);
        displayPropertyLabel.setTag(KGTableOfContentsTagsAdditions.PPTableOfContentsDisplayProperty);
        return displayPropertyLabel;
    }

    @Override
    public float contentsHeightForItemType(TableOfContentsControl control, TableOfContentsItemType itemType, int pageNumber, float width)
    {
        // Article height is the wrapped title height plus, when the display string is non-empty,
        // the top inset, the label height and the bottom inset; for example, a title of 40, a
        // label of 20 and insets of 10 and 10 give 80.
        if (itemType == TableOfContentsItemType.Article)
        {
            EdgeInsets insets = control.articleEdgeInsets();
            String titleString = control.dataSource().titleForPageNumber(pageNumber);
            Size size = this.calculateLabelSize(control, control.articleTitleLabel(), insets, titleString);

            if (this.displayProperty != null)
            {
                String displayPropertyString = getStringForDisplayProperty(control, pageNumber, this.displayProperty);

                if (displayPropertyLabelHeightReference == null)
                    displayPropertyLabelHeightReference = labelForDisplayProperty();

                if (displayPropertyString != null && !displayPropertyString.isEmpty())
                {
                    Size displayPropertyLabelSize = calculateLabelSize(control, displayPropertyLabelHeightReference, insets, displayPropertyString);

                    size.height += control.articleEdgeInsets().top + displayPropertyLabelSize.height + control.articleEdgeInsets().bottom;
                }
            }

            // With icons on, a row is never shorter than the icon: a 30 px title with a 48 px icon
            // size returns 48.
            if (currentIconStyle != IconStyle.None && size.height < currentTocIconSize)
            {
                // add room for the icon
                size.height = currentTocIconSize;
            }
            return size.height;
        }
        else if (itemType == TableOfContentsItemType.Section)
        {
            // Section rows measure the section title with the section insets and add no
            // display-property height.
            EdgeInsets insets = control.sectionEdgeInsets();
            String titleString = control.dataSource().sectionForPageNumber(pageNumber);
            Size size = calculateLabelSize(control, control.sectionTitleLabel(), insets, titleString);

            if (currentIconStyle != IconStyle.None && size.height < currentTocIconSize)
            {
                // add room for the icon
                size.height = currentTocIconSize;
            }
            return size.height;
        }
        else return 0;
    }
}
