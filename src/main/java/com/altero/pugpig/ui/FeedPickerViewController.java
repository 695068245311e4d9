/*
 * Shows a full-screen chooser of the feed endpoints from the shared config, and hands the chosen
 * entry's URL to the app delegate. init locks orientation and loads the endpoint list, onCreate
 * builds the views, viewDidLoad styles them and measures cellHeight, and viewWillAppear and
 * didRotateFromInterfaceOrientation call layoutSubviews to stack them upward from the bottom
 * margin. The controller is its own table data source and delegate, reading "Name" and "URL" from
 * each entry. layoutSubviews needs cellHeight from viewDidLoad; while it is still zero the list
 * gets no height.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class FeedPickerViewController extends AppCompatViewController implements TableView.Delegate, TableView.DataSource {

    /**
     * Fallback point size for the title and list fonts when the theme sets none; it also sizes the
     * "Mj" sample that fixes the row height.
     */
    private static final float textFontSize = 24.f;
    /**
     * Tag put on each cell's label so that a reused cell can find its label again with
     * findViewWithTag.
     */
    private static final int cellLabelId = 1;

    private AppDelegate appDelegate;
    /**
     * Each element is read as a Dictionary with "Name" and "URL" keys; list index equals row
     * index, and its size is the row count.
     */
    private ArrayList /* <Dictionary> */ feeds;

    private RelativeLayout view;
    private float cellHeight;

    private ImageView backgroundImage, logoImage;
    private Label introLabel;
    private TableView feedListView;
    private Label titleLabel;

    public FeedPickerViewController(){
        super(R.layout.plainview);
    }

    // ----------------------------------
    //  View Life cycle
    // ----------------------------------

    @Override
    public void init(){
        // The theme key decides whether the picker is locked to one orientation, as the splash
        // screen is.
        PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
        setup();
    }

    private void setup(){
        PPConfig config = PPConfig.sharedConfig();
        appDelegate = (AppDelegate)Application.delegate();
        feeds = config.endpoints();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


        view = (RelativeLayout)findViewById(R.id.root);

        PPTheme theme = PPTheme.currentTheme();
        // Every subview starts with the same square frame scaled from 1024; layoutSubviews later
        // replaces all of these frames.
        float screensize = theme.scaleToDisplaySize(1024.0f);
        Rect rect = new Rect(0.0f,0.0f,screensize, screensize);

        backgroundImage = new ImageView(getContext());
        PPViewUtils.addSubview(view, backgroundImage, rect, 18);

        int logoRes = PPTheme.currentTheme().imageForResourceName("feedlogo");
        // A zero resource id means the theme has no logo; logoImage then stays null and
        // layoutSubviews reserves no space for it.
        if (logoRes != 0){
            logoImage = new ImageView(getContext());
            logoImage.setImageResource(logoRes);
            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            PPViewUtils.addSubview(view, logoImage, rect, 18);
        }

        String introText = PPStringUtils.get(R.string.pugpig_copy_feeds);
        // The intro label exists only for non-empty copy; a null introLabel counts as zero height
        // in layoutSubviews.
        if (introText != null && !introText.isEmpty()){
            introLabel = new Label(getContext());
            introLabel.setText(introText);
            PPViewUtils.addSubview(view, introLabel, rect, 18);
        }

        titleLabel = new Label(getContext());
        titleLabel.setId(R.id.feedPickerTitleLabel);
        PPViewUtils.addSubview(view, titleLabel, rect, 10);

        feedListView = new TableView(getContext());
        feedListView.setId(R.id.feedPickerTableView);
        feedListView.setScrollbarFadingEnabled(false);
        feedListView.setVerticalScrollBarEnabled(false); // false as default turns on if necessary
        PPViewUtils.addSubview(view, feedListView, rect, 13);

    }

    @Override
    public void viewDidLoad(){
        super.viewDidLoad();

        PPTheme theme = PPTheme.currentTheme();

        view.setBackgroundColor(theme.colorForKey("Feeds.BackgroundColor"));

        if (introLabel != null){
            introLabel.setGravity(Gravity.CENTER);
            int textColour = theme.colorForKey("Feeds.Copy.TextColor");
            // A theme value of ColorUtils.NO_COLOR_PROVIDED is mapped to pure black before use.
            if (textColour == ColorUtils.NO_COLOR_PROVIDED) textColour = Color.BLACK;
            introLabel.setTextColor(textColour);
            introLabel.setFont(theme.fontForKey("Feeds.Copy.Font", 20.f * 0.96f));
            introLabel.setMaxLines(0);  //  The label will be as large as is necessary.
        }

        titleLabel.setGravity(Gravity.CENTER);
        int textColour = theme.colorForKey("Feeds.Title.TextColor");
        // As for the intro text, a missing theme colour falls back to black.
        if (textColour == ColorUtils.NO_COLOR_PROVIDED) textColour = Color.BLACK;
        titleLabel.setTextColor(textColour);
        titleLabel.setFont(theme.fontForKey("Feeds.Title.Font", textFontSize));
        titleLabel.setText(PPStringUtils.get(R.string.pugpig_title_feeds));

        feedListView.setBackgroundColor(theme.colorForKey("Feeds.List.BackgroundColor"));
        feedListView.setDelegate(this);
        feedListView.setDataSource(this);

        //  Measure a sample line of text to work out how tall the cells should be
        Size size = new Size(32767, 32767);
        // "Mj" spans cap height and descender; the 1.4 factor adds spacing, so a measured 20 px
        // line gives 28 px rows.
        cellHeight = PPStringUtils.stringSizeWithFont("Mj", theme.fontForKey("Feeds.List.Font", textFontSize), size).height * 1.4f;

    }

    @Override
    public void viewWillAppear(){
        super.viewWillAppear();
        // Layout runs on every appearance, since the frame size may differ from last time.
        layoutSubviews();
        KGAnalyticsManager.sharedInstance().setScreenFeedPicker();
    }

    @Override
    public void viewWillDisappear(){
        super.viewWillDisappear();
    }

    private void layoutSubviews(){
        PPTheme theme = PPTheme.currentTheme();
        // Outer margin, density-scaled: 20 on phones, 40 otherwise.
        float margin = theme.scaleToDisplayDensity(PPTheme.isPhone() ? 20.f : 40.f);
        float halfCellHeight = cellHeight * 0.5f;

        boolean needsScrolling = false;
        int numVisibleRows = theme.intForKey("Feeds.List.NumberOfLines", 0);
        int numRows = feeds.size();
        // A positive NumberOfLines caps the visible rows: 8 feeds with a cap of 5 show 5 rows and
        // scroll; a cap of 0, or 8 or more, shows all 8.
        if (numVisibleRows > 0 && numRows > numVisibleRows){
            needsScrolling = true;
        } else {
            numVisibleRows = numRows;
        }

        Rect frame = PPViewUtils.getViewFrame(view);
        // Width is the frame less both margins, capped at 400 density-scaled units.
        float tableViewWidth  = Math.min(frame.size.width - margin * 2.0f, theme.scaleToDisplayDensity(400.f));
        float tableViewHeight = cellHeight * numVisibleRows;
        // A present logo starts at half the screen height.
        float logoHeight = (logoImage  != null) ? frame.size.height * 0.5f : 0;

        // Vertical margin equals status bar + half a cell
        float logoY = (logoImage != null) ? PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height) + halfCellHeight : 0;
        // Intro height is measured wrapped to the width between margins, with unbounded height.
        float introSize = (introLabel != null) ? PPStringUtils.stringSizeWithLabel(introLabel.getText(), introLabel, new Size(frame.size.width - margin * 2.0f, 32767.0f)).height : 0.f;
        float titleHeight = PPStringUtils.stringSizeWithLabel("Mj", titleLabel, new Size(frame.size.width - margin * 2.0f, 32767.0f)).height;

        float minLogoHeight = logoHeight * 0.5f;
        // The list is kept at least two and a half rows tall, and the logo may shrink to half its
        // starting height to make room.
        float constraint = cellHeight * 2.5f;

        // Space left for the list after both margins, the half-cell gap above the list, the title,
        // the intro and its gap, the logo and its top offset.
        float remainingHeight = frame.size.height - margin * 2.0f - halfCellHeight - titleHeight - introSize - (introSize > 0 ? halfCellHeight : 0) - logoHeight - logoY;

        //  Shrink the logo so the list gets at least the minimum height; drop the logo if it would get too small
        float shortfall = constraint - remainingHeight;
        if (shortfall > 0.f){
            logoHeight -= shortfall;
            // Example: height 400, margin 20, cell 40, title 30, logo 200, logoY 44 gives
            // remaining 66 and shortfall 34; the logo shrinks to 166, above its minimum 100, so
            // remaining becomes 100. When a shortfall exceeds half the logo, the logo and offset
            // are dropped and their whole original height is returned to remaining.
            if (logoHeight < minLogoHeight){
                remainingHeight += logoHeight + logoY + shortfall;
                logoHeight = 0;
                logoY      = 0;
            } else {
                remainingHeight = constraint;
            }
        }

        // Rows that still do not fit are clipped to the remaining height and the list scrolls.
        if (tableViewHeight > remainingHeight){
            tableViewHeight = remainingHeight;
            needsScrolling = true;
        }

        PPViewUtils.setViewFrame(backgroundImage, new Rect(0.0f, 0.0f, frame.size.width, frame.size.height));
        // The background image follows the current orientation.
        setBackground(Application.orientation());

        // The list is centred horizontally and its bottom sits one margin above the bottom edge.
        PPViewUtils.setViewFrame(feedListView, new Rect((frame.size.width - tableViewWidth)/2.0f, frame.size.height - margin - tableViewHeight, tableViewWidth, tableViewHeight));

        // Each label is placed from the frame just set below it, half a cell higher, so the stack
        // grows upward from the list.
        PPViewUtils.setViewFrame(titleLabel, new Rect(0.0f, PPViewUtils.getViewFrame(feedListView).origin.y - halfCellHeight - titleHeight, frame.size.width, titleHeight));
        if (introLabel != null){
            PPViewUtils.setViewFrame(introLabel, new Rect(0.0f, PPViewUtils.getViewFrame(titleLabel).origin.y - halfCellHeight - introSize, frame.size.width, introSize));
        }
        if (logoImage != null) {
            PPViewUtils.setViewFrame(logoImage, new Rect(0.0f, logoY, frame.size.width, logoHeight));
        }

        // The scroll bar shows only when a row cap or the height limit hides rows.
        feedListView.setVerticalScrollBarEnabled(needsScrolling);
    }

    //-----------------------------------
    //  TableView Datasource & Delegate
    //-----------------------------------

    @Override
    public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer path) {
        // All rows share the single height measured in viewDidLoad.
        return cellHeight;
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer path) {
        // The row index selects the entry; its "URL" value is cast to String and passed to the
        // delegate to switch endpoints.
        String feedURL = (String)((Dictionary)feeds.get(path.intValue())).objectForKey("URL");
        appDelegate.resetActiveEndpoint(feedURL);
    }

    @Override
    public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
        // The background swaps before rotation; the full relayout waits until
        // didRotateFromInterfaceOrientation.
        setBackground(toInterfaceOrientation);
        super.willRotateToInterfaceOrientation(toInterfaceOrientation);
    }

    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);
        layoutSubviews();
    }

    private void setBackground(int orientation){
        PPTheme theme = PPTheme.currentTheme();
        // Any orientation other than portrait, including undefined, uses the landscape image key.
        int bgImageRes = theme.imageForKey((orientation == Configuration.ORIENTATION_PORTRAIT) ?
                "Feeds.BackgroundImage.Portrait" :
                "Feeds.BackgroundImage.Landscape");
        // A zero id leaves whatever image was shown before.
        if (bgImageRes != 0){
            backgroundImage.setImageResource(bgImageRes);
        }
    }

    @Override
    public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
        return feeds.size();
    }

    @Override
    public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer path) {

    }

    @Override
    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer path) {
        // Reused cells already hold a tagged label; only new cells are built and styled.
        ViewGroup cell = tableView.dequeueReusableCellWithIdentifier("FeedCell");
        Label label;
        if (cell == null){
            PPTheme theme = PPTheme.currentTheme();
            cell = tableView.cellWithIdentifier("FeedCell");
            // Fully transparent, so the list background colour shows through.
            cell.setBackgroundColor(0x00000000);
            ((RelativeLayout)cell).setGravity(Gravity.CENTER);
            label = new Label(this);
            label.setTextColor(theme.colorForKey("Feeds.List.TextColor"));
            label.setFont(theme.fontForKey("Feeds.List.Font", textFontSize));
            label.setGravity(Gravity.CENTER);
            label.setTag(cellLabelId);
            label.setMaxLines(1);
            // Names are kept to one line and truncated with an ellipsis at the end.
            label.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(label);
        } else {
            label = (Label) cell.findViewWithTag(cellLabelId);
        }
        // Text is set on both paths so a reused cell shows the current row's name.
        label.setText((String)((Dictionary)feeds.get(path.intValue())).objectForKey("Name"));
        return cell;
    }

    @Override
    public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer path) {
        // Every row is selectable, with its index unchanged.
        return path;
    }


}
