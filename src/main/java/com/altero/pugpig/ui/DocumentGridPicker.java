/*
 * Lays out a scrollable grid of document covers, optionally with the first document shown larger
 * as a hero, and turns taps into either a selection event or a download. Item views are created
 * and tracked by a DocumentPickerSource whose delegate is this view, so the source's add, refresh,
 * render and remove callbacks drive placement, visibility and content size. A layout pass at a new
 * size derives the hero size if it is still unset, then refreshes and re-renders every document;
 * each scroll re-renders again so off-screen views can be hidden. When there are no documents, a
 * spinner or a message box stands in for the grid and is removed once the first document's
 * controls are added. Click listeners, tag lookups and the event manager connect taps to the
 * registered actions.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class DocumentGridPicker extends FrameLayout implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control {

    public static enum ScrollDirection {
        Vertical,
        Horizontal
    };

    /**
     * Reused on every layout pass to hold the current size, so comparing against lastLayoutSize
     * does not allocate a new Size each time.
     */
    private Size scratchSize = new Size(0,0);

    protected DocumentPickerDelegate delegate;
    protected DocumentPickerSource documentPickerSource;
    protected Document selectedDocument;
    /**
     * Decides which axis the grid grows along: Vertical fills lines across the width and scrolls
     * down, Horizontal fills lines down the height and scrolls sideways.
     */
    protected ScrollDirection scrollDirection;
    /**
     * Number of items per line along the cross axis, despite the name; the same count is used in
     * both scroll directions, chosen by isPortrait().
     */
    protected int numberOfRowsInPortrait;
    protected int numberOfRowsInLandscape;
    protected boolean shouldShowLatestAsHero;
    /**
     * Size of the hero slot along the scroll axis; a negative value means it is not yet set and
     * onLayout derives it from the view size.
     */
    protected float heroIssueSize;
    protected float issuePadding;
    protected boolean shouldShowDocumentName;
    protected boolean shouldShowDownloadButton;
    protected String blankErrorMessage;
    protected ScrollView scrollView;
    protected View noDocsView;
    protected float gridSpacing;
    /**
     * itemWidth and itemHeight are derived in setItemHeightAndWidth and read by placeView,
     * formatHeroView and contentSizeThatFits.
     */
    protected float itemWidth;
    protected float itemHeight;
    /**
     * Size seen at the last layout that did real work; onLayout only relays out when the current
     * size differs from it.
     */
    protected Size lastLayoutSize;

    /**
     * Holds target and selector registrations for control events and dispatches them with this
     * view or a given sender.
     */
    private EventManager em = new EventManager(this);

    public DocumentGridPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    public DocumentGridPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public DocumentGridPicker(Context context) {
        super(context);
        initControl();
    }

    public void setDelegate(DocumentPickerDelegate delegate) {
        this.delegate = delegate;
    }

    public DocumentPickerDelegate delegate() {
        return this.delegate;
    }

    public void setSelectedDocument(Document document) {
        this.selectedDocument = document;
    }

    public Document selectedDocument() {
        return this.selectedDocument;
    }

    public void setScrollDirection(ScrollDirection scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    public ScrollDirection scrollDirection() {
        return this.scrollDirection;
    }

    public void setNumberOfRowsInPortrait(int numberOfRowsInPortrait) {
        this.numberOfRowsInPortrait = numberOfRowsInPortrait;
    }

    public int numberOfRowsInPortrait() {
        return this.numberOfRowsInPortrait;
    }

    public void setNumberOfRowsInLandscape(int numberOfRowsInLandscape) {
        this.numberOfRowsInLandscape = numberOfRowsInLandscape;
    }

    public int numberOfRowsInLandscape() {
        return this.numberOfRowsInLandscape;
    }

    public void setShouldShowLatestAsHero(boolean shouldShowLatestAsHero) {
        this.shouldShowLatestAsHero = shouldShowLatestAsHero;
    }

    public boolean shouldShowLatestAsHero() {
        return this.shouldShowLatestAsHero;
    }

    public void setHeroIssueSize(float heroIssueSize) {
        this.heroIssueSize = heroIssueSize;
    }

    public float heroIssueSize() {
        return this.heroIssueSize;
    }

    public void setIssuePadding(float issuePadding) {
        this.issuePadding = issuePadding;
    }

    public float issuePadding() {
        return this.issuePadding;
    }

    public void setShouldShowDocumentName(boolean shouldShowDocumentName) {
        // Refreshes only on an actual change and only when documents exist, so toggling with no
        // documents does not rebuild the no-documents view.
        if (this.shouldShowDocumentName != shouldShowDocumentName) {
            this.shouldShowDocumentName = shouldShowDocumentName;
            if (this.documents() != null && this.documents().size() != 0) {
                refresh();
            }
        }
    }

    public boolean shouldShowDocumentName() {
        return this.shouldShowDocumentName;
    }

    public void setShouldShowDownloadButton(boolean shouldShowDownloadButton) {
        if (this.shouldShowDownloadButton != shouldShowDownloadButton) {
            this.shouldShowDownloadButton = shouldShowDownloadButton;
            if(this.documents() != null && this.documents().size() != 0){
                refresh();
            }
        }
    }

    public boolean shouldShowDownloadButton() {
        return this.shouldShowDownloadButton;
    }

    public void setBlankErrorMessage(String blankErrorMessage) {
        this.blankErrorMessage = blankErrorMessage;
    }

    public String blankErrorMessage() {
        return this.blankErrorMessage;
    }

    void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    ScrollView scrollView() {
        return this.scrollView;
    }

    void setDocumentPickerSource(DocumentPickerSource documentPickerSource) {
        this.documentPickerSource = documentPickerSource;
    }

    DocumentPickerSource documentPickerSource() {
        return this.documentPickerSource;
    }

    void setNoDocsView(View noDocsView) {
        this.noDocsView = noDocsView;
    }

    View noDocsView() {
        return this.noDocsView;
    }

    void setGridSpacing(float gridSpacing) {
        this.gridSpacing = gridSpacing;
    }

    float gridSpacing() {
        return this.gridSpacing;
    }

    void setItemWidth(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    float itemWidth() {
        return this.itemWidth;
    }

    void setItemHeight(float itemHeight) {
        this.itemHeight = itemHeight;
    }

    float itemHeight() {
        return this.itemHeight;
    }

    public Document documentForView(View v) {
        // Delegates to the picker source, which owns the mapping from item views back to
        // documents.
        return documentPickerSource.documentForView(v);
    }

    void initControl() {
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        }

        // The source reports back through this view as its delegate, so all per-document layout
        // happens in the callbacks below.
        setDocumentPickerSource((DocumentPickerSource) new DocumentPickerSource().init());
        documentPickerSource.setDelegate(this);
        documentPickerSource.setContext(this.getContext());
        setScrollView(new ScrollView(this.getContext()));
        // 18: resize with both the width and the height of the parent
        ViewUtils.addSubview(this,scrollView(),new Rect(0,0,this.getWidth(), this.getHeight()), 18);
        scrollView().setBackgroundColor(Color.TRANSPARENT);
        scrollView().setHorizontalScrollBarEnabled(false);
        scrollView().setVerticalScrollBarEnabled(false);

        scrollView().setDelegate(this);
        // Records the size at construction so the first onLayout at a different size triggers a
        // full layout.
        lastLayoutSize = new Size(this.getWidth(), this.getHeight());

        setShouldShowLatestAsHero(true);
        // -1 keeps the hero size unset until onLayout can base it on the real view size.
        setHeroIssueSize(-1f);
        setNumberOfRowsInPortrait(3);
        setNumberOfRowsInLandscape(4);
        setScrollDirection(ScrollDirection.Vertical);
        setGridSpacing(40);
    }

    void itemSelected(Object arg){
        // arg is the clicked view, either the cover container or the download button; both are
        // registered in documentPickerSourceDidAddControlsForDocument.
        Document document = this.documentPickerSource.documentForView((View) arg);
        if (document != null) {
            boolean shouldDownload = false;
            // The tag is only read while the network is reachable, so offline a tap on the
            // download button behaves like a tap on the cover.
            if (NetworkReachability.isNetworkReachable()) {
                int viewTag = ((Number) ((View)arg).getTag()).intValue();
                // tag 4 is the download button
                if (viewTag == 4) {
                    shouldDownload = true;
                }
            }
            primaryDocumentActionFor(document, shouldDownload);
        }
    }

    void primaryDocumentActionFor(Document document, boolean shouldDownload)
    {
        // Cache status is checked first so that state() below reflects the document's current
        // files.
        document.checkCacheStatus();

        boolean cached = document.state() == 5;
        boolean downloaded = document.state() == 1;


        // State 5 always selects the document; state 1 selects it only for a cover tap, so the
        // download button on a state 1 document starts authoriseAndDownload, as does any other
        // state.
        if (cached || (!shouldDownload && downloaded)) {
            this.setSelectedDocument(document);
            // Selection is stored before the event is sent, so registered actions can read
            // selectedDocument().
            this.sendActionsForControlEvents(2);
        } else {
            document.authoriseAndDownload();
        }
    }



    /*  AbstractDocumentPicker interface methods */
    /** The list of documents to be displayed in the document picker */
    public void setDocuments(ArrayList documents){
        // Always refreshes, so an empty or null list replaces the grid with the no-documents view.
        this.documentPickerSource.setDocuments(documents);
        refresh();
    }
    public ArrayList documents(){
        return this.documentPickerSource.documents();
    }

    /* Convenience methods */

    private boolean shouldShowView(View view){
        Rect boundsRect = new Rect(0,0,this.getWidth(), this.getHeight());
        // Grows the visible bounds by a negative inset of twice its width and height, so views
        // near the screen count as visible and are shown before they scroll in.
        Rect extendedVisibleRect = Rect.inset(boundsRect, boundsRect.size.width * -2, boundsRect.size.height * -2);
        Rect activeRect = new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
        // Frames are in scroll content coordinates; subtracting the content offset moves them into
        // this view's coordinates before the intersection test.
        activeRect.origin.x -= scrollView().contentOffset().x;
        activeRect.origin.y -= scrollView().contentOffset().y;

        return (extendedVisibleRect.intersects(activeRect));
    }

    /**
     * Lays out the hero item: in Vertical mode a full-width band with the cover on the left and
     * the label and download button beside it, in Horizontal mode a full-height column with cover,
     * label and button stacked.
     */
    private void formatHeroView(View viewObj){
        // view tags: 1 container, 2 image, 3 label, 4 download button, 5 progress, 6 activity indicator
        FixedAbsoluteLayout container = (FixedAbsoluteLayout)viewObj.findViewWithTag(1);
        ImageView imageView = (ImageView)container.findViewWithTag(2);
        Label label = (Label)viewObj.findViewWithTag(3);
        Button downloadButton = (Button)viewObj.findViewWithTag(4);
        ProgressView progress = (ProgressView)viewObj.findViewWithTag(5);
        ActivityIndicatorView activityIndicator = (ActivityIndicatorView)viewObj.findViewWithTag(6);

        // Hero label and button are always made visible, whatever shouldShowDocumentName and
        // shouldShowDownloadButton say.
        if (label != null) {
            label.setVisibility(VISIBLE);
        }

        if (downloadButton != null) {
            downloadButton.setVisibility(VISIBLE);
        }

        Rect frameSize = null;

        if (scrollDirection == ScrollDirection.Vertical) {
            frameSize = new Rect(0,0,scrollView().getWidth(), heroIssueSize());
            int rowCount = (isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape);
            // Same centring offset as placeView, so the hero cover lines up with the grid's first
            // column; for width 1080, itemWidth 320, spacing 40 and 3 per line, (1080 - 1080 + 40)
            // * 0.5 = 20.
            float xOffset = (scrollView().getWidth() - (itemWidth + gridSpacing) * rowCount + gridSpacing) * 0.5f;
            float controlSize = heroIssueSize - gridSpacing;

            // Cover keeps a 3:4 ratio: with heroIssueSize 720 and spacing 40, controlSize is 680
            // and the cover is 510 by 680 at x 20, y 40.
            Rect scaleViewFrame = new Rect(xOffset, gridSpacing, controlSize * 0.75f, controlSize);
            Rect imageFrame = new Rect(0,0,scaleViewFrame.size.width, scaleViewFrame.size.height);

            float labelHeight = controlSize * 0.1f;
            float downloadButtonHeight = labelHeight;


            // Heights scale with the hero but never drop below 21 for the label or 40 for the
            // button; at controlSize 680 both are 68 and the font is 68 * 0.525 = 35.7 px.
            labelHeight = Math.max(labelHeight, 21);
            downloadButtonHeight = Math.max(downloadButtonHeight,40);

            float buttonFontSize = labelHeight * 0.525f;

            ViewUtils.setViewFrame(viewObj, frameSize);
            ViewUtils.setViewFrame(container, scaleViewFrame);
            ViewUtils.setViewFrame(imageView,imageFrame);
            ViewUtils.setViewFrame(activityIndicator,imageFrame);

            if(progress != null){
                float progressThickness = 10;
                float progressInset = 0.1f;
                float progressWidth = 0.8f*scaleViewFrame.size.width;
                float progressHeight = progressThickness;
                // Bar is 80% of the cover width, centred, 10 px thick, with its bottom edge 10% of
                // the cover height above the cover's bottom.
                Rect progressBarRect = new Rect((scaleViewFrame.size.width - progressWidth) / 2.0f, scaleViewFrame.size.height - progressHeight - (progressInset * scaleViewFrame.size.height), progressWidth, progressHeight);
                ViewUtils.setViewFrame(progress, progressBarRect);
            }

            if (downloadButton != null) {
                downloadButton.setTextSize(0);
                downloadButton.setTypeface(Typeface.DEFAULT_BOLD);
                downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
                downloadButton.setPadding(0, 0, 0, 0);

                // Button sits right of the cover, bottom-aligned with it: with the numbers above x
                // = 510 + 40 + 20 = 570, y = 40 + 680 - 68 = 652, width 255.
                Rect buttonFrame = new Rect(scaleViewFrame.size.width + gridSpacing + xOffset, gridSpacing + controlSize - downloadButtonHeight, scaleViewFrame.size.width * 0.5f, downloadButtonHeight);
                ViewUtils.setViewFrame(downloadButton, buttonFrame);
            }

            if (label != null) {
                label.setFont(new Font("Helvetica", Typeface.BOLD, buttonFontSize));
                // Label height is capped at labelHeight and its width at the space right of the
                // cover; the measured text size then becomes the frame.
                Size maxSize = new Size(frameSize.size.width - scaleViewFrame.size.width - gridSpacing + 2.0F * xOffset, labelHeight);
                Size actualSize = StringUtils.stringSizeWithLabel(label.getText(), label, maxSize);
                Rect labelFrame = new Rect(scaleViewFrame.size.width + gridSpacing + xOffset, gridSpacing, actualSize.width, actualSize.height);
                ViewUtils.setViewFrame(label, labelFrame);
            }

        } else {
            // Horizontal hero spans the full scroll height; its own height then drives margin,
            // label and button sizes below.
            frameSize = new Rect(0,0,heroIssueSize(), scrollView().getHeight());
            ViewUtils.setViewFrame(viewObj, frameSize);

            float margin = viewObj.getHeight() * (1.0f / 80.0f);
            float labelHeight = viewObj.getHeight() * 0.06f;
            float downloadButtonHeight = viewObj.getHeight() * 0.075f;

            labelHeight = Math.max(labelHeight, 21);
            downloadButtonHeight = Math.max(downloadButtonHeight,30);

            float buttonFontSize = labelHeight * 0.525f;

            // For a 1000 px tall hero: margin 12.5, label 60, button 75, so the image gets 1000 -
            // 72.5 - 87.5 = 840 high and 630 wide.
            float imageHeight = viewObj.getHeight() - (labelHeight + margin) - (downloadButtonHeight + margin);
            float imageWidth = 0.75f * imageHeight;

            // If the 3:4 image is wider than the hero minus a spacing on each side, width is
            // clamped and height recomputed at about 4:3 of it.
            if (imageWidth > viewObj.getWidth() - 2.0f * gridSpacing) {
                imageWidth = viewObj.getWidth() - (2.0f * gridSpacing);
                imageHeight = 1.33f * imageWidth;
            }

            float yOffset = 0;

            Rect scaleViewFrame = new Rect((viewObj.getWidth() - imageWidth) * 0.5f, yOffset, imageWidth, imageHeight);
            Rect imageFrame = new Rect(0,0, imageWidth, imageHeight);

            ViewUtils.setViewFrame(container, scaleViewFrame);
            ViewUtils.setViewFrame(imageView,imageFrame);
            ViewUtils.setViewFrame(activityIndicator,imageFrame);

            if(progress != null){
                float progressThickness = 10;
                float progressInset = 0.1f;
                float progressWidth = 0.8f*imageWidth;
                float progressHeight = progressThickness;
                Rect progressBarRect = new Rect((imageWidth - progressWidth) / 2.0f, imageHeight - progressHeight - (progressInset * imageHeight), progressWidth, progressHeight);
                ViewUtils.setViewFrame(progress, progressBarRect);
            }

            // yOffset walks down the column: image, margin, label, margin, then the button.
            yOffset += imageHeight + margin;

            Rect labelFrame = new Rect(0 , yOffset, viewObj.getWidth(), labelHeight);

            yOffset += labelHeight;

            if (label != null) {
                label.setFont(new Font("Helvetica", Typeface.BOLD, buttonFontSize));
                ViewUtils.setViewFrame(label, labelFrame);
            }

            yOffset += margin;

            if (downloadButton != null) {
                Rect buttonFrame = new Rect(viewObj.getWidth() * 0.2f, yOffset, viewObj.getWidth() * 0.6f, downloadButtonHeight);
                downloadButton.setTextSize(0);
                downloadButton.setTypeface(Typeface.DEFAULT_BOLD);
                downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
                downloadButton.setPadding(0,0,0,0);
                ViewUtils.setViewFrame(downloadButton, buttonFrame);
            }
        }
        viewObj.measure((int) frameSize.size.width, (int) frameSize.size.height);
    }

    private void placeView(View view, int itemIndex){

        int rowCount = (isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape);
        int row = itemIndex / rowCount;
        float hero = 0;

        // With a hero the whole grid is pushed along the scroll axis by the hero size to leave
        // room for it.
        if(shouldShowLatestAsHero()){
            hero = heroIssueSize();
        }

        Rect newFrame = null;

        if (scrollDirection() == ScrollDirection.Vertical) {
            float xOffset = (scrollView().getWidth() - (itemWidth + gridSpacing) * rowCount + gridSpacing) / 2.0f;
            // Example with itemWidth 320, spacing 40, xOffset 20: index 4 lands at x = 1 * 360 +
            // 20 = 380 and y = 1 * (itemHeight + 40) + hero + 40.
            newFrame = new Rect(itemIndex % rowCount * (itemWidth + gridSpacing) + xOffset,
                        row * (itemHeight + gridSpacing) + hero + gridSpacing, itemWidth, itemHeight);
        } else {
            newFrame = new Rect(row * (itemWidth + gridSpacing) + gridSpacing + hero,
                        (itemIndex % rowCount) * (itemHeight + gridSpacing), itemWidth, itemHeight);
        }

        ViewUtils.setViewFrame(view,newFrame);
        // The item's frame must be set first, since layoutControlsInView sizes its children from
        // the item's height and width.
        layoutControlsInView(view);
    }

    private void layoutControlsInView(View viewObj){

        FixedAbsoluteLayout container = (FixedAbsoluteLayout)viewObj.findViewWithTag(1);
        ImageView imageView = (ImageView)container.findViewWithTag(2);
        Label label = (Label)viewObj.findViewWithTag(3);
        Button downloadButton = (Button)viewObj.findViewWithTag(4);
        ProgressView progress = (ProgressView)viewObj.findViewWithTag(5);
        ActivityIndicatorView activityIndicator = (ActivityIndicatorView)viewObj.findViewWithTag(6);

        // Starts from the full item height and subtracts padding, label and button sections; what
        // is left is the cover height.
        float imageHeight = viewObj.getHeight();

        if (scrollDirection == ScrollDirection.Vertical) {
            imageHeight -= issuePadding;
        }

        // Margin and section heights are fractions of the remaining height with floors of 21 and
        // 30 px, as in setItemHeightAndWidth.
        float margin = imageHeight * (1.0f / 80.0f);
        float labelHeight = imageHeight * 0.06f;
        float downloadButtonHeight = imageHeight * 0.075f;

        labelHeight = Math.max(labelHeight, 21);
        downloadButtonHeight = Math.max(downloadButtonHeight,30);

        float buttonFontSize = labelHeight * 0.525f;

        if (shouldShowDocumentName) {
            imageHeight -= labelHeight + margin;
        }

        if (shouldShowDownloadButton) {
            // Without a label the button takes two margins above it instead of one, matching the
            // spacing added in setItemHeightAndWidth.
            imageHeight -= (shouldShowDocumentName ? margin : margin * 2) + downloadButtonHeight;
        }

        float imageWidth = 0.75f * imageHeight;
        float yOffset = 0;

        // Cover is centred horizontally at a 3:4 ratio and starts at the top of the item.
        Rect scaleViewFrame = new Rect((viewObj.getWidth() - imageWidth) * 0.5f, yOffset, imageWidth, imageHeight);
        Rect imageFrame = new Rect(0,0, imageWidth, imageHeight);

        ViewUtils.setViewFrame(container,scaleViewFrame);
        ViewUtils.setViewFrame(imageView, imageFrame);
        ViewUtils.setViewFrame(activityIndicator, imageFrame);

        if(progress != null){
            float progressThickness = 10;
            float progressInset = 0.1f;
            float progressWidth = 0.8f*imageWidth;
            float progressHeight = progressThickness;
            Rect progressBarRect = new Rect((imageWidth - progressWidth) / 2.0f, imageHeight - progressHeight - (progressInset * imageHeight), progressWidth, progressHeight);
            ViewUtils.setViewFrame(progress, progressBarRect);
        }

        yOffset += imageHeight;

        // Visibility is set on every layout so toggling the name or button options hides or shows
        // existing views on the next refresh.
        label.setVisibility(shouldShowDocumentName ? VISIBLE : GONE);

        if (shouldShowDocumentName) {
            yOffset += margin;
            Rect labelFrame = new Rect(0, yOffset, viewObj.getWidth(), labelHeight);
            yOffset += labelHeight;
            label.setFont(new Font("Helvetica", Typeface.BOLD, buttonFontSize));
            ViewUtils.setViewFrame(label, labelFrame);
        }

        downloadButton.setVisibility(shouldShowDownloadButton ? VISIBLE : GONE);

        if (shouldShowDownloadButton) {
            yOffset += (!shouldShowDocumentName ? margin * 2.0f : margin);
            Rect buttonFrame = new Rect(viewObj.getWidth() * 0.2f, yOffset, viewObj.getWidth() * 0.6f, downloadButtonHeight);
            downloadButton.setTypeface(Typeface.DEFAULT_BOLD);
            downloadButton.setTextSize(0);
            downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
            downloadButton.setPadding(0,0,0,0);
            ViewUtils.setViewFrame(downloadButton, buttonFrame);
        }
        viewObj.measure(viewObj.getWidth(),viewObj.getHeight());
    }

    private Size contentSizeThatFits(){
        Size retSize;
        int rowCount = (isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape);
        // Items outside the hero are split into lines of rowCount, rounding up: 8 documents with a
        // hero give 7 items, so 2 full lines plus 1 partial, 3 lines.
        int rows = (documents().size() - (shouldShowLatestAsHero ? 1 : 0)) / rowCount;
        rows += ((documents().size() - (shouldShowLatestAsHero ? 1 : 0)) % rowCount) != 0 ? 1 : 0;

        float hero = shouldShowLatestAsHero ? heroIssueSize : 0;

        if (scrollDirection() == ScrollDirection.Vertical) {
            // Content length is each line plus its spacing, plus the hero and one leading spacing;
            // the cross size is the scroll view's own width or height.
            float height = rows * (itemHeight + gridSpacing);
            retSize = new Size(scrollView().getWidth(), height + hero + gridSpacing);
        } else {
            float width = rows * (itemWidth + gridSpacing);
            retSize = new Size(width + hero + gridSpacing, scrollView().getHeight());
        }
        return retSize;
    }

    private void setItemHeightAndWidth(){
        int rowCount = isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape;

        if (scrollDirection == ScrollDirection.Vertical) {
            // Integer division of the scroll width by the per-line count: width 1080 with 3 per
            // line gives 360 - 40 = 320, and height 320 * 1.33 = 425.6.
            itemWidth = scrollView().getWidth() / rowCount - gridSpacing;
            itemHeight = itemWidth * 1.33f;

            float margin = itemHeight * (1.0f / 80.0f);
            float labelHeight = itemHeight * 0.06f;
            float downloadButtonHeight = itemHeight * 0.075f;

            labelHeight = Math.max(labelHeight, 21);
            downloadButtonHeight = Math.max(downloadButtonHeight,30);

            // The item grows to hold its optional parts: with both shown, 425.6 + 25.536 + 5.32 +
            // 31.92 + 5.32 = 493.696 before issuePadding.
            if (shouldShowDocumentName) {
                itemHeight += labelHeight + margin;
            }

            if (shouldShowDownloadButton) {
                itemHeight += downloadButtonHeight + (!shouldShowDocumentName ? margin * 2 : margin);
            }

            itemHeight += issuePadding;
        } else {
            // Horizontal items take their height from the scroll height and a 3:4 width plus
            // padding, without the label or button additions.
            itemHeight = (scrollView().getHeight() / rowCount) - gridSpacing;
            itemWidth = itemHeight * 0.75f + issuePadding;
        }
    }

    /* DocumentPickerSourceDelegate interface methods */

    @Override
    public void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource pickerSource, Document document, View view) {
        // The first document's controls replace any spinner or blank message.
        if (noDocsView != null) {
            ViewGroup noDocsParent = (ViewGroup) noDocsView.getParent();
            noDocsParent.removeView(noDocsView);

            this.setNoDocsView(null);
        }

        scrollView().addView(view);


        FixedAbsoluteLayout container = (FixedAbsoluteLayout)view.findViewWithTag(1);
        Button downloadButton = (Button)view.findViewWithTag(4);

        // Cover and download button both route to itemSelected with the clicked view, which tells
        // them apart by its tag.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemSelected(v);
            }
        });

        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemSelected(v);
            }
        });

        // The delegate is told after listeners are attached, so it sees a fully wired item view.
        if(this.delegate != null){
            this.delegate.documentPickerDidAddControlsForDocument(this,document,view);
        }
    }

    @Override
    public void documentPickerSourceDidRefreshDocument(DocumentPickerSource pickerSource, Document document, View view) {
        // Item sizes are recomputed only when the document at index 0 refreshes; other documents
        // are placed with whatever sizes were last computed.
        int itemIndex = documents().indexOf(document);
        if (itemIndex == 0) {
            setItemHeightAndWidth();
            if (shouldShowLatestAsHero){
                formatHeroView(view);
            } else {
                this.placeView(view, itemIndex);
            }
        } else {
            // With a hero, the second document takes grid slot 0, so grid indices are shifted down
            // by one.
            if(this.shouldShowLatestAsHero){
                itemIndex --;
            }
            this.placeView(view, itemIndex);
        }

        if(this.delegate != null){
            this.delegate.documentPickerDidRefreshDocument(this,document,view);
        }
    }

    @Override
    public void documentPickerSourceWillRenderDocument(DocumentPickerSource pickerSource, Document document, View view) {
        int itemIndex = documents().indexOf(document);
        // Views far outside the visible area are set GONE; this runs on every render, including
        // each scroll.
        view.setVisibility(shouldShowView(view) ? View.VISIBLE : View.GONE);

        if (this.delegate != null) {
            this.delegate.documentPickerWillRenderDocument(this, document, view, 0.0f);
        }

        // Content size is set once the last document in the list renders, when all item sizes are
        // known.
        if (itemIndex == (documents().size() - 1)) {
            this.scrollView.setContentSize(contentSizeThatFits());
        }
    }

    @Override
    public void documentPickerSourceDidRemoveDocument(DocumentPickerSource pickerSource, Document document, View view) {
        boolean shouldRemove = true;

        if (this.delegate != null) {
            // The delegate may veto removal of the view from its parent by returning false.
            shouldRemove = this.delegate.documentPickerDidRemoveDocument(this, document, view);
        }

        if (shouldRemove) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }

        FixedAbsoluteLayout container = (FixedAbsoluteLayout)view.findViewWithTag(1);
        Button downloadButton = (Button)view.findViewWithTag(4);
        // Listeners are cleared whether or not the view was removed.
        container.setOnClickListener(null);
        downloadButton.setOnClickListener(null);
    }

    /* Rendering */
    private void refresh() {
        // A null list counts as zero documents here and in layoutSubviews.
        int count = (this.documents() != null ? this.documents().size() : 0);

        if (count != 0) {
            this.documentPickerSource.renderDocuments();
        } else {
            this.refreshNoDocuments();
        }
    }

    private void refreshNoDocuments() {

        if (noDocsView != null) {
            ViewGroup noDocsParent = (ViewGroup) noDocsView.getParent();
            noDocsParent.removeView(noDocsView);

            this.setNoDocsView(null);
        }

        // A null list shows a spinner filling the picker, while a non-null empty list can show the
        // blank message instead; the two cases never both apply.
        if (this.documents() == null) {
            ActivityIndicatorView spinningView = new ActivityIndicatorView(this.getContext());
            Rect newFrame = new Rect();

            newFrame.size = new Size(this.getWidth(),this.getHeight());
            newFrame.origin.x = (this.getWidth() - newFrame.size.width) / 2.0f;
            newFrame.origin.y = (this.getHeight() - newFrame.size.height) / 2.0f;

            // Spinner style is picked from this view's background colour.
            spinningView.setStyleForColor(ViewUtils.getBackgroundColor(this));
            this.addView(spinningView, new FrameLayout.LayoutParams(
                    (int) newFrame.size.width, (int) newFrame.size.height, Gravity.CENTER));

            this.setNoDocsView(spinningView);
        }

        if (this.documents() != null && this.blankErrorMessage != null && this.blankErrorMessage.length() > 0) {
            float fontSize;
            float height = this.getHeight();
            float maxTextWidth = this.getWidth() * 0.8f;
            float maxTextHeight = height;
            // Text is limited to 80% of the width, or 80% of the height when the height is
            // smaller: at 1000 by 600 the limit is 480 px.
            maxTextWidth = maxTextHeight < maxTextWidth ? maxTextHeight * 0.8f : maxTextWidth;

            // 14 scaled by screen density, so the message keeps the same physical size across
            // screens.
            fontSize = 14 * ViewUtils.screenDensity();
            int bgColor = Color.argb(63, 0, 0, 0);

            Font font = new Font("Helvetica", Typeface.BOLD, fontSize);

            Size textSize = StringUtils.stringSizeWithFont(this.blankErrorMessage, font, new Size(maxTextWidth, maxTextHeight));

            Rect frame;

            /* The rounded background behind the text. */
            frame = new Rect();

            // Background pads the text by one font size on each side and is centred in the picker.
            frame.size.width = textSize.width + fontSize * 2.0f;
            frame.size.height = textSize.height + fontSize * 2.0f;
            frame.origin.x = (this.getWidth() - frame.size.width) / 2.0f;
            frame.origin.y = (this.getHeight() - frame.size.height) / 2.0f;

            FrameLayout textBackground = new FrameLayout(this.getContext());
            textBackground.setLayoutParams(new FrameLayout.LayoutParams(
                    (int) frame.size.width, (int) frame.size.height, Gravity.CENTER));
            this.addView(textBackground);

            textBackground.setBackgroundColor(bgColor);

            ViewUtils.setCornerRadius(textBackground, fontSize * 0.5F);

            /* The view that holds the text. */
            Label textLabel = new Label(this.getContext());
            textBackground.addView(textLabel, new FrameLayout.LayoutParams((int) textSize.width, (int) textSize.height, Gravity.CENTER));
            textLabel.setText(this.blankErrorMessage);
            textLabel.setBackgroundColor(Color.TRANSPARENT);
            textLabel.setTextColor(Color.WHITE);
            textLabel.setShadowLayer(1,1,1,Color.DKGRAY);
            textLabel.setGravity(Gravity.CENTER);
            textLabel.setEllipsize(TextUtils.TruncateAt.END);
            // Long messages wrap to at most 10 lines and are cut with an ellipsis at the end.
            textLabel.setMaxLines(10);
            textLabel.setFont(font);

            this.setNoDocsView(textBackground);
        }

    }

    /* ScrollViewDelegate interface methods*/
    @Override public void scrollViewWillBeginDragging(ScrollView scrollView) {}
    @Override public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {}

    @Override
    public void scrollViewDidScroll(ScrollView scrollView) {
        // Re-rendering on each scroll re-runs the visibility check for every item at the new
        // offset.
        this.documentPickerSource.renderDocuments();
    }

    @Override public void scrollViewWillBeginDecelerating(ScrollView scrollView) {}
    @Override public void scrollViewDidEndDecelerating(ScrollView scrollView) {}

    private boolean isPortrait() {
        // Orientation comes from the parent's size, not the screen; a square parent counts as
        // portrait.
        return (((View)getParent()).getHeight() >= ((View)getParent()).getWidth());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scratchSize.width = this.getWidth();
        scratchSize.height = this.getHeight();
        // Layout work happens only on a size change, not on every layout pass.
        if (!lastLayoutSize.equals(scratchSize)) {
            if (heroIssueSize < 0.0f) {
                // An unset hero size becomes two thirds of the smaller side, e.g. 1080 by 1700
                // gives 720.
                heroIssueSize = Math.min(scratchSize.width, scratchSize.height) * 0.6667F;
            }
            layoutSubviews();
            // Stored after layout, so a layout that throws leaves the old size and is retried on
            // the next pass.
            lastLayoutSize.width = scratchSize.width;
            lastLayoutSize.height = scratchSize.height;
        }
    }

    public void layoutSubviews() {
        int count = (this.documents() != null ? this.documents().size() : 0);
        if(count != 0){
            /* Always refresh the contents, because the size of the frame might have
             * changed.
             */
            this.documentPickerSource.refreshDocuments();
            this.documentPickerSource.renderDocuments();
        } else {
            this.refreshNoDocuments();
        }
    }

    @Override
    public void addActionForControlEvents(Object target, String selectorName, int events) {
        em.addActionForControlEvents(target, selectorName, events);
    }

    @Override
    public void removeActionForControlEvents(Object target, String selectorName, int events) {
        em.removeActionForControlEvents(target, selectorName, events);
    }

    @Override
    public void sendActionsForControlEvents(int events) {
        em.sendActionsForControlEvents(events, this);
    }

    /**
     * Sends with an explicit sender, unlike sendActionsForControlEvents, which always passes this
     * view.
     */
    public void sendActionsForControlEvent(int events, Object sender) {
        em.sendActionsForControlEvents(events, sender);
    }
}
