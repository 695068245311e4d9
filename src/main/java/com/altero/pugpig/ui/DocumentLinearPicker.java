/*
 * Shows a row of document covers in a horizontal scroll view. A DocumentPickerSource renders them
 * and reports back as each view is added, refreshed, about to render or removed, and this class
 * lays out, positions and wires up each view in response. The focused index is derived from the
 * scroll offset. The focused document is observed for "state" and "downloadProgress", so the
 * externally supplied download button, progress bar and label follow it. Ending a drag or a
 * deceleration snaps to the nearest cover when snapping is on, and its unique name is saved to
 * user defaults so that refresh and relayout can restore it. Taps either snap to a cover or run
 * the primary action, which opens the document (firing control event 2) or authorises and
 * downloads it.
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
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

/*
 Linear Document Picker

 Displays documents in a linear (horizontal) ordering.
 Supports showing the name and a download button for each document.
 */
public class DocumentLinearPicker extends FrameLayout implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control
{
	/**
	 * Optional controls placed outside the picker that mirror the focused document; each may be
	 * null and every use checks for that.
	 */
	protected Button                 delegateDownloadButton;
	protected ProgressView           delegateProgressBar;
	protected Label                  delegateLabel;
	protected DocumentPickerDelegate delegate;
	protected String                 blankErrorMessage;

	protected ScrollView           scrollView;
	protected DocumentPickerSource documentPickerSource;
	protected Document             selectedDocument;
	protected View                 noDocsView;

	/**
	 * The stride itemWidth + interItemGap drives every conversion between scroll offset and
	 * document index; both are recomputed from the view height in layoutControlsInView.
	 */
	protected float      interItemGap;
	protected float      itemWidth;
	protected float      coverSpacing;
	/**
	 * Starts as the size at construction, which is normally 0 by 0 because the view is not yet
	 * laid out, so the first real onLayout always triggers layoutSubviews.
	 */
	protected Size       lastLayoutSize;
	/**
	 * -1 means no focused document; any other value outside the documents range is ignored by the
	 * code that reads it.
	 */
	protected int        focusedIdx;
	/**
	 * Number of consecutive documents around the focused one whose views are kept visible.
	 */
	protected int        coverImageCacheSize;
	protected boolean    shouldShowDocumentName;
	protected boolean    shouldShowDownloadButton;
	protected boolean    shouldSnap;
	/**
	 * When false, array order is reversed on screen, so the last document in the array sits at
	 * content offset 0.
	 */
	protected boolean    mostRecentDocumentFirst;

	/**
	 * Holds the target and action registrations that the Control methods at the end forward to.
	 */
	private  EventManager em = new EventManager(this);

	/**
	 * Each constructor runs initControl after super, so setup is the same whichever way the view
	 * is created.
	 */
	public DocumentLinearPicker(Context context)
	{
		super(context);
		initControl();
	}

	public DocumentLinearPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initControl();
	}

	public DocumentLinearPicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initControl();
	}

	public void setDelegate(DocumentPickerDelegate inDelegate) { delegate = inDelegate; }

	public DocumentPickerDelegate delegate() { return delegate; }

	/**
	 * The early return avoids attaching a second listener and running a redundant refresh when the
	 * same button is set again.
	 */
	public void setDelegateDownloadButton(Button newButton)
    {
	    if (delegateDownloadButton == newButton) {
		    return;
	    }

	    // The old button's listener is cleared so it can no longer trigger downloads for this
	    // picker.
	    if (delegateDownloadButton != null) {
		    delegateDownloadButton.setOnClickListener(null);
	    }
	    delegateDownloadButton = newButton;
	    if (delegateDownloadButton != null) {
		    delegateDownloadButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View view) {
				    delegateButtonPressed(view);
			    }
		    });
	    }

	    // refresh shows or hides the new button depending on whether there are any documents.
	    refresh();
    }

	public Button delegateDownloadButton() { return delegateDownloadButton; }

	/**
	 * Unlike setDelegateDownloadButton these setters do not refresh; the label gets its text only
	 * when the focused index next changes.
	 */
	public void setDelegateLabel(Label newLabel) { delegateLabel = newLabel; }

	public Label delegateLabel() { return delegateLabel; }

	public void setDelegateProgressBar(ProgressView newProgressBar) { delegateProgressBar = newProgressBar; }

	public ProgressView delegateProgressBar() { return delegateProgressBar; }

	// Select a specific issue (set the focused document to this issue)
	public void setSelectedDocument(Document inSelectedDocument)
    {
        // Compared by reference; if the document is not in the list, selectedDocument still
        // changes but the scroll position does not.
        if (inSelectedDocument == selectedDocument) {
	        return;
        }

        selectedDocument = inSelectedDocument;

        for (int i = 0; i < documents().size(); i++) {
	        if (documents().get(i) == selectedDocument) {
		        // Not animated, so snapToIssue renders at once and the target views are on screen
		        // immediately.
		        snapToIssue(i, false);
		        break;
	        }
        }

    }

	// Retrieve the selected issue
	public Document selectedDocument() { return selectedDocument;  }

	// If true, the most recent document is shown first
	// Default is false
	public void setMostRecentDocumentFirst(boolean inMostRecentDocumentFirst)
    {
        if (mostRecentDocumentFirst == inMostRecentDocumentFirst) {
	        return;
        }

	    mostRecentDocumentFirst = inMostRecentDocumentFirst;
        // Only refreshes when there is something to redraw; refresh restores the saved document,
        // so the same document stays focused after the order flips.
        if ((documents() != null) && (documents().size() != 0)) {
	        refresh();
        }
    }

	public boolean mostRecentDocumentFirst() { return mostRecentDocumentFirst; }

	// If YES, shows issue name
	public void setShouldShowDocumentName(boolean inShouldShowDocumentName)
    {
        if (shouldShowDocumentName == inShouldShowDocumentName) {
	        return;
        }

        shouldShowDocumentName = inShouldShowDocumentName;

        if ((documents() != null) && (documents().size() != 0)) {
	        refresh();
        }
    }

	public boolean shouldShowDocumentName() { return shouldShowDocumentName; }

	// If YES, shows download button on each cover
	public void setShouldShowDownloadButton(boolean inShouldShowDownloadButton)
    {
        if (shouldShowDownloadButton == inShouldShowDownloadButton) {
	        return;
        }

        shouldShowDownloadButton = inShouldShowDownloadButton;

	    if ((documents() != null) && (documents().size() != 0)) {
		    refresh();
	    }
    }

	public boolean shouldShowDownloadButton() { return shouldShowDownloadButton; }

	// If YES, snaps on scrolling.
	public void setShouldSnap(boolean inShouldSnap)
    {
        if (shouldSnap == inShouldSnap) {
	        return;
        }

	    shouldSnap = inShouldSnap;

	    if ((documents() != null) && (documents().size() != 0)) {
	        refresh();
        }
    }

	public boolean shouldSnap() { return shouldSnap; }

	// Percentage of the cover image to use as space between covers
	// Default is 0.05f
	public void setCoverSpacing(float inCoverSpacing) { coverSpacing = inCoverSpacing; }

	public float coverSpacing() { return coverSpacing; }

	// Set an error message to display if there are no documents.
	// Set to null for no message.
	public void setBlankErrorMessage(String inBlankErrorMessage) { blankErrorMessage = inBlankErrorMessage; }

	public String blankErrorMessage() { return blankErrorMessage; }

	// Private properties
	void setScrollView(ScrollView v) { scrollView = v; }

	ScrollView scrollView() { return scrollView; }

	void setDocumentPickerSource(DocumentPickerSource v) { documentPickerSource = v; }

	DocumentPickerSource documentPickerSource() { return documentPickerSource; }

	void setNoDocsView(View v) { noDocsView = v; }

	View noDocsView() { return noDocsView; }

	void setItemWidth(float w) { itemWidth = w; }

	float itemWidth() { return itemWidth; }

	void setInterItemGap(float g) { interItemGap = g; }

	float interItemGap() { return interItemGap; }

	void setLastLayoutSize(Size inLastLayoutSize) { lastLayoutSize = inLastLayoutSize; }

	Size lastLayoutSize() { return lastLayoutSize; }

	void setFocusedIdx(int newFocusedIdx)
    {
        // Guards against adding the same observers twice to one document.
        if (newFocusedIdx == focusedIdx) {
	        return;
        }

	    // Observers must come off the old document before focusedIdx is overwritten, because the
	    // index is the only way to find it.
	    if ((documents() != null) && (focusedIdx >= 0) && (focusedIdx < documents().size())) {
		    Document oldDocument = (Document)documents().get(focusedIdx);
		    oldDocument.removeObserver(this, "state");
		    oldDocument.removeObserver(this, "downloadProgress");
	    }

	    focusedIdx = newFocusedIdx;

	    if ((documents() != null) && (focusedIdx >= 0) && (focusedIdx < documents().size())) {
		    Document newDocument = (Document)documents().get(focusedIdx);
		    newDocument.addObserver(this, "state", 0, null);
		    newDocument.addObserver(this, "downloadProgress", 0, null);

		    if (delegateDownloadButton != null) {
			    documentPickerSource.refreshButton(delegateDownloadButton, newDocument);
		    }

		    if (delegateProgressBar != null) {
			    int state = newDocument.state();
			    // The progress bar is visible only while the focused document is in state 3 or 4.
			    delegateProgressBar.setVisibility(((state == 3) || (state == 4)) ? VISIBLE : INVISIBLE);
			    delegateProgressBar.setProgress(newDocument.downloadProgress());
		    }

		    if (delegateLabel != null) {
			    delegateLabel.setText(newDocument.name());
		    }

		    // Tells the source which document currently has focus.
		    documentPickerSource.setPriorityDocument(newDocument);
	    }

    }

	int focusedIdx() { return focusedIdx; }

	void setCoverImageCacheSize(int s) { coverImageCacheSize = s; }

	int coverImageCacheSize() { return coverImageCacheSize; }

	// Public methods
	public Document documentForView(View view) { return documentPickerSource.documentForView(view); }

	// Private methods
	void initControl()
    {
	    // Design-tool previews need the application set up before anything below runs.
	    if (this.isInEditMode()) {
		    Application.initialiseInEditModeForView(this);
	    }

        // A window of 11 means the focused cover plus up to 5 on each side are kept visible.
        setCoverImageCacheSize(11);
        setCoverSpacing(0.05f);

	    // The source and its delegate are set up before the scroll view because later calls such
	    // as documents() go through the source.
	    setDocumentPickerSource((DocumentPickerSource)new DocumentPickerSource().init());
        documentPickerSource.setDelegate(this);
	    documentPickerSource.setContext(getContext());
	    setLastLayoutSize(new Size((float) getWidth(), (float) getHeight()));

	    setScrollView(new ScrollView(getContext()));

	    // 18: flexible width and flexible height
	    ViewUtils.addSubview(this, scrollView, new Rect(0, 0, getWidth(), getHeight()), 18);

	    scrollView.setBackgroundColor(Color.TRANSPARENT);
	    scrollView.setHorizontalScrollBarEnabled(false);
	    scrollView.setVerticalScrollBarEnabled(false);
	    scrollView.setDelegate(this);

	    // focusedIdx starts at its default of 0, so this passes the equality guard and leaves the
	    // picker with no focused document.
	    setFocusedIdx(-1);
	    // Both registrations name refreshDelegateButton as a string, so that string has to stay in
	    // step with the method's name.
	    NotificationCenter.addObserver(this, "refreshDelegateButton", "KGAuthChangeNotification", null);
	    NetworkReachability.addObserver(this, "refreshDelegateButton");
    }

	void delegateButtonPressed(Object sender)
    {
        // A download is allowed only when the network is reachable; otherwise a state 1 document
        // is opened instead.
        boolean isNetworkReachable = NetworkReachability.isNetworkReachable();
        primaryDocumentActionFor((Document)documents().get(focusedIdx), isNetworkReachable);
    }

	void itemSelected(Object sender)
    {
        // The sender is the cover container view, which the source maps back to its document.
        Document document = documentPickerSource.documentForView((View)sender);
        if (document != null) {

            int docIndex = documents().indexOf(document);

            // If the item selected is not the currently focused one then snap to it.
            if (shouldSnap && docIndex != focusedIdx) {
                snapToIssue(docIndex, true);
            } else {
                // canTriggerDownload is false here, so a tap opens documents in state 1 or 5 and
                // calls authoriseAndDownload for any other state.
                primaryDocumentActionFor(document, false);
            }
        }
    }

	void downloadClicked(Object sender)
    {
        // The sender is the per-cover download button, tag 4.
        Document document = documentPickerSource.documentForView((View)sender);
        if (document != null) {
            boolean isNetworkReachable = NetworkReachability.isNetworkReachable();
            primaryDocumentActionFor(document, isNetworkReachable);
        }
    }


	void primaryDocumentActionFor(Document document, boolean canTriggerDownload)
    {
	    // Refreshes the document's cache status first so the state read next is current.
	    document.checkCacheStatus();

        int state = document.state();
        // Worked case: state 5 always opens; state 1 opens when canTriggerDownload is false and
        // downloads when it is true; every other state downloads.
        boolean openDocument = (state == 5);
        // Without a download allowed, a document in state 1 is opened instead
        if (!canTriggerDownload && (state == 1)) {
	        openDocument = true;
        }

	    if (openDocument) {
            setSelectedDocument(document);
            // selectedDocument is set before the event fires, so targets can read
            // selectedDocument() in their handlers.
            sendActionsForControlEvents(2);
        } else {
            document.authoriseAndDownload();
        }
    }

	// Saves the current position for the given document index
	void savePosition(int index)
    {
        // Out-of-range indices, including -1 for no focus, are ignored so nothing is overwritten.
        if ((documents() == null) || (documents().size() == 0) || (index < 0) || (index >= documents().size())) {
	        return;
        }

        Document document = (Document)documents().get(index);

        String uniqueName = document.uniqueName();
        if (uniqueName != null) {
            UserDefaults userDefaults = new UserDefaults();
            // Stores the unique name rather than the index, so the position survives documents
            // being added or reordered.
            userDefaults.setObject(uniqueName, "KGDocumentPickerSelectedDocument");
            userDefaults.synchronize();
        }
    }

	// Restores the last saved position
	void restorePosition()
    {
        if ((documents() == null) || (documents().size() == 0)) {
	        return;
        }

        UserDefaults userDefaults = new UserDefaults();
        // If nothing was saved, or the saved name is not in the list, the loop matches nothing and
        // index stays 0.
        String savedUniqueName = userDefaults.stringForKey("KGDocumentPickerSelectedDocument");

        ArrayList list = documents();
        int index = 0;                      // Default to showing the first in the array
	    for (int i = 0; i < list.size(); i++) {
            Document document = (Document)list.get(i);
		    String name = document.uniqueName();
		    // Documents with a null uniqueName are skipped here, as savePosition skips such
		    // documents too.
		    if ((name != null) && name.equals(savedUniqueName)) {
			    index = i;
			    break;
		    }
        }

        // Focus is set before snapping so observers and delegate controls update even when the
        // scroll offset does not change.
        setFocusedIdx(index);
        snapToIssue(index, false);
    }

	// Snap to the closest issue
	void snapToClosestIssue()
    {
        // With snapping off, a drag ends wherever the user lets go and no position is saved.
        if (!shouldSnap || (documents() == null) || (documents().size() == 0)) {
	        return;
        }

        float x = scrollView().contentOffset().x;
        // For example, with a stride of 315 and an offset of 500, the index works out to document
        // 7 of 10 when the order is reversed.
        int closestIdx = contentOffsetToDocumentIndex(x);
	    savePosition(closestIdx);
	    snapToIssue(closestIdx, true);
    }

	// Snap to a specific issue
	void snapToIssue(int idx, boolean animated)
    {
        // Clamps to the valid range; with an empty list the index first becomes -1 and is then
        // clamped to 0.
        if (idx >= documents().size()) {
	        idx = documents().size()-1;
        }

        if (idx < 0) {
	        idx = 0;
        }

        float x = documentIndexToContentOffset(idx);
        // If the view is already there, an animation would never run, so it is treated as an
        // unanimated move and renders below.
        if (x == scrollView().contentOffset().x) {
	        animated = false;
        }

	    scrollView().setContentOffset(new Point(x, 0.0f), animated);

        // When not animated, render documents immediately so the views needed get added to the screen.
        if (!animated) {
	        // An animated move renders through scrollViewDidScroll as it goes, so only the
	        // unanimated path renders here.
	        documentPickerSource.renderDocuments();
        }
    }

	// Find the document index for a given content offset
	private int contentOffsetToDocumentIndex(float xOffset)
    {
        // Make sure we've not dragged past the end of the scroll view.
	    float maxScrollPos = scrollView().contentSize().width - scrollView.getWidth();
	    // The upper clamp runs first, so when the content is narrower than the view and the
	    // maximum is negative, the lower clamp wins and the result is 0.
	    if (xOffset > maxScrollPos) {
		    xOffset = maxScrollPos;
	    }
	    if (xOffset < 0.0f) {
		    xOffset = 0.0f;
	    }
	    // Worked example: itemWidth 300 and gap 15 give a stride of 315; offset 500 gives 1.587,
	    // which rounds to 2. With the reversed order and 10 documents, that is index 9 - 2 = 7.
	    float idx = xOffset / (itemWidth + interItemGap);
	    if (mostRecentDocumentFirst) {
		    return Math.round(idx);
	    } else {
		    return (documents().size() -1) - Math.round(idx);
	    }
    }

	// Find the content offset for a given document index
	private float documentIndexToContentOffset(int idx)
    {
	    // This is the inverse of contentOffsetToDocumentIndex: index 7 of 10 reverses to 2, giving
	    // an offset of 630 with a stride of 315.
	    if (!mostRecentDocumentFirst) {
		    idx = (documents().size() -1) - idx;
	    }

	    return (itemWidth + interItemGap) * idx;
    }

	private Size contentSizeThatFits()
    {
        // The last cover has no trailing gap; 3 covers 300 wide with gap 15 give 945 - 15 = 930.
        float w = documents().size() * (itemWidth + interItemGap) - interItemGap;
        return new Size(w, (float)scrollView.getHeight());
    }

    /**
     * keyPath is ignored: any change to the focused document's state or progress refreshes both
     * delegate controls.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        refreshDelegateProgress();
    }

	@Override
	public void setDocuments(ArrayList newDocuments)
    {
        // Reset focusedIdx if the documents array has changed.
	    if (documents() != newDocuments) {
		    // Runs before the source gets the new list, so focusedIdx still indexes the old list
		    // and the old document's observers are removed.
		    setFocusedIdx(-1);
            documentPickerSource.setDocuments(newDocuments);
            refresh();
        }
    }

	@Override
	public ArrayList documents() { return documentPickerSource.documents(); }

	// Lays out the cover, name label, progress bar and download button within a document view.
	private void layoutControlsInView(View view)
    {
        // Tags 1 to 6 identify the container, image, label, download button, progress bar and
        // activity view inside each document view.
        ViewGroup container = (FixedAbsoluteLayout)view.findViewWithTag(1);
        ImageView imageView = (ImageView)container.findViewWithTag(2);
        Label label = (Label)view.findViewWithTag(3);
        Button downloadButton = (Button)view.findViewWithTag(4);
        ProgressView progressBar = (ProgressView)view.findViewWithTag(5);
        ActivityIndicatorView activityView = (ActivityIndicatorView)view.findViewWithTag(6);

        // Worked example at height 800 with both name and button shown: padding 10, label 48,
        // button 60 and font 25.2. The image is 800 - 58 - 70 = 672, the width 504 and the gap
        // 25.2.
        float viewHeight = (float)getHeight();
        float topBottomPadding = 0.0125f * viewHeight;
        float labelHeight = 0.06f * viewHeight;             // labelHeight is 6% of our height
        // The minimum applies below a height of 350.
        labelHeight = Math.max(labelHeight, 21.0f);                  // But it should always be at least 21 pixels high
        float downloadButtonHeight = 0.075f * viewHeight;   // downloadButtonHeight should be 7.5% of the controls height
        // The minimum applies below a height of 400.
        downloadButtonHeight = Math.max(downloadButtonHeight, 30.0f); // But it should always be at least 30 pixels high

	    float fontSize = labelHeight * 0.525f;         // Set the font size to 52.5% of the label height.

        float imageHeight;
        if (shouldShowDocumentName) {
	        imageHeight = viewHeight - (labelHeight + topBottomPadding);
        } else {
	        imageHeight = viewHeight;
        }

        if (shouldShowDownloadButton) {
	        // Without the name label there is no padding above the button from the label, so the
	        // padding is doubled instead.
	        float downloadButtonYPos = shouldShowDocumentName ? topBottomPadding : topBottomPadding * 2.0f;
	        imageHeight -= (downloadButtonHeight + downloadButtonYPos);
        }

	    // Covers use a 3:4 width-to-height ratio.
	    this.itemWidth = imageHeight * 0.75f;

	    // These fields are shared by every document view and by the scroll math, so each layout
	    // overwrites them with the same values for the same height.
	    this.interItemGap = this.itemWidth * this.coverSpacing;

        float primaryAxisOffset = 0.0f;

        // Primary container
        ViewUtils.setViewFrame(view, new Rect(0.0f, 0.0f, this.itemWidth, viewHeight));

	    Rect imageFrame = new Rect(0.0f, 0.0f, this.itemWidth, imageHeight);
	    ViewUtils.setViewFrame(container, imageFrame);
	    ViewUtils.setViewFrame(imageView, imageFrame);
	    ViewUtils.setViewFrame(activityView, imageFrame);

        if (progressBar != null) {
	        float progressBarWidth = itemWidth * 0.8f;
	        // The bar is 80% of the cover width, centred and 10 high, with its bottom 10% of the
	        // image height above the image's bottom edge; for an image height of 672, y is 594.8.
	        ViewUtils.setViewFrame(progressBar, new Rect((itemWidth - progressBarWidth) / 2.0f, imageHeight - 10.0f - imageHeight * 0.1f, progressBarWidth, 10.0f));
        }

	    // primaryAxisOffset tracks the running y position as each control is stacked below the
	    // image.
	    primaryAxisOffset += imageHeight;

	    // GONE rather than INVISIBLE, so a hidden label takes no space.
	    label.setVisibility(shouldShowDocumentName ? VISIBLE : GONE);
        if (shouldShowDocumentName) {
	        float labelYPos = primaryAxisOffset + topBottomPadding;
	        Rect labelRect = new Rect(0.0f, labelYPos, itemWidth, labelHeight);
	        primaryAxisOffset = labelYPos + labelHeight;
            label.setFont(new Font("Helvetica", Typeface.BOLD, fontSize));
	        ViewUtils.setViewFrame(label, labelRect);
        }

	    downloadButton.setVisibility(shouldShowDownloadButton ? VISIBLE : GONE);
	    if (shouldShowDownloadButton) {
		    float H = downloadButtonHeight;         // H is just a shorter way of refering to variable as it saves on line lengths using it in calculations
		    float P = topBottomPadding;
		    float downloadButtonYPos = primaryAxisOffset + (shouldShowDocumentName ? P : P * 2.0f);
	        // The button spans the middle 60% of the cover width.
	        Rect downloadButtonRect = new Rect(itemWidth * 0.2f, downloadButtonYPos, itemWidth * 0.6f, H);

            downloadButton.setTextSize(0.0f);
	        downloadButton.setTypeface(Typeface.DEFAULT_BOLD);
            downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            // No padding on the button.
	        downloadButton.setPadding(0, 0, 0, 0);

            ViewUtils.setViewFrame(downloadButton, downloadButtonRect);
        }

	    view.measure((int)itemWidth, (int)viewHeight);
    }

	@Override
    public void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource documentPickerSource, Document document, View view)
    {
        // Make sure the no documents view is removed
	    if (noDocsView != null) {
            ViewGroup parent = (ViewGroup)noDocsView.getParent();
		    parent.removeView(noDocsView);
		    setNoDocsView(null);
        }

        FixedAbsoluteLayout containerView = (FixedAbsoluteLayout)view.findViewWithTag(1);
	    Button downloadButton = (Button)view.findViewWithTag(4);

		// Tapping the cover selects the item
		containerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemSelected(v);
			}
		});

	    downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadClicked(v);
			}
		});

	    // The delegate can customise the view before it is added to the scroll view.
	    if (delegate != null) {
		    delegate.documentPickerDidAddControlsForDocument(this, document, view);
	    }

	    scrollView().addView(view);
    }

	@Override
    public void documentPickerSourceDidRefreshDocument(DocumentPickerSource documentPickerSource, Document document, View view)
    {
        // Update controls now this document has changed.
	    layoutControlsInView(view);

	    int docIdx = documents().indexOf(document);

	    // Now position the view correctly in the scroll view.
	    float offset = (scrollView.getWidth() - itemWidth) / 2.0f;
        Rect viewFrame = new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
	    viewFrame.origin.x = offset + documentIndexToContentOffset(docIdx);
	    ViewUtils.setViewFrame(view, viewFrame);

	    // Only the last document's refresh sets the content size; the extra 2 * offset lets the
	    // first and last covers both scroll to the centre.
	    if (docIdx == (documents().size() -1)) {
		    Size size = contentSizeThatFits();
            size.width += 2.0f * offset;
            scrollView().setContentSize(size);
        }

        if (delegate != null) {
	        delegate.documentPickerDidRefreshDocument(this, document, view);
        }
    }

	@Override
    public void documentPickerSourceWillRenderDocument(DocumentPickerSource documentPickerSource, Document document, View view)
    {
	    int idx = documents().indexOf(document);

        // When rendering the first document, recompute the focused index from the scroll position.
        if (idx == 0) {
	        setFocusedIdx(contentOffsetToDocumentIndex(scrollView().contentOffset().x));
        }

	    // Views outside the cover window are hidden so only coverImageCacheSize covers show.
	    view.setVisibility(shouldLoadCoverImageForDocument(document) ? VISIBLE : GONE);

        if (delegate != null) {
            Point contentOffset = scrollView().contentOffset();
            // The delegate gets a signed fractional distance from the current position. With a
            // stride of 315 and an offset of 472.5, the position is 1.5, so document 2 gets 0.5;
            // with the reversed order and 10 documents the position is 7.5, so document 7 gets
            // -0.5.
            float documentIdxOffset = contentOffset.x / (itemWidth + interItemGap);

	        if (!mostRecentDocumentFirst) {
		        documentIdxOffset = (documents().size() -1) - documentIdxOffset;
	        }

	        delegate.documentPickerWillRenderDocument(this, document, view, idx - documentIdxOffset);
        }
    }

	@Override
    public void documentPickerSourceDidRemoveDocument(DocumentPickerSource documentPickerSource, Document document, View view)
    {
	    // With no delegate the view is always removed.
	    boolean removeFromView = true;
	    if (delegate != null) {
		    removeFromView = delegate.documentPickerDidRemoveDocument(this, document, view);
	    }

        // The delegate may leave the view in place.
        // Clear the click listeners either way so we don't get broken events.
	    if (removeFromView) {
		    ViewGroup parent = (ViewGroup)view.getParent();
            parent.removeView(view);
        }

        FixedAbsoluteLayout containerView = (FixedAbsoluteLayout)view.findViewWithTag(1);
	    Button button = (Button)view.findViewWithTag(4);

	    containerView.setOnClickListener(null);
	    button.setOnClickListener(null);
    }

	// Returns true if the document is one that we should load the cover image for.
	private boolean shouldLoadCoverImageForDocument(Document document)
    {
        // Only covers within coverImageCacheSize documents around the focused one are loaded.
        // If the focused idx is near the start or end of the documents array, skew the extent window until the focusedIdx does fit in the middle

	    int windowSize = coverImageCacheSize;
	    int halfExtent = windowSize / 2;            // Round down to get the extent before and after the focusedIdx
	    int start;
	    int end;

        // The window always spans windowSize consecutive indices, clamped to the ends. Example:
        // with windowSize 11, halfExtent 5 and 20 documents, focus 3 gives 0 to 10, focus 17 gives
        // 9 to 19, and focus 8 gives 3 to 13.
        if (focusedIdx <= halfExtent) {             // Near to start of the sequence
            start = 0;
            end = 0 + (windowSize - 1);
	    } else if (focusedIdx >= documents().size() - halfExtent - 1) {    // Near the end of the sequence
		    // With fewer than windowSize documents this start goes negative, which still includes
		    // every document.
		    start = documents().size() - (windowSize);
		    end = documents().size() - 1;
        } else {
            start = focusedIdx - halfExtent;
            end = focusedIdx + halfExtent;
        }

	    // indexOf returns -1 for a document not in the list, which falls outside every window, so
	    // it is not shown.
	    int docIdx = documents().indexOf(document);
	    return (start <= docIdx && docIdx <= end);
    }

	private void refresh()
    {
        // A null list counts as zero documents here, but refreshNoDocuments still tells null and
        // empty apart.
        int docCount = (documents() != null) ? documents().size() : 0;

	    if (docCount == 0) {
		    if (delegateDownloadButton != null) {
			    delegateDownloadButton.setVisibility(GONE);
		    }
		    if (delegateLabel != null) {
			    delegateLabel.setVisibility(GONE);
		    }

		    refreshNoDocuments();

	    } else {
		    if (delegateDownloadButton != null) {
			    delegateDownloadButton.setVisibility(VISIBLE);
		    }
		    if (delegateLabel != null) {
			    delegateLabel.setVisibility(VISIBLE);
		    }

		    // Restores the saved document before rendering so the first render happens at the
		    // right offset.
		    restorePosition();
		    documentPickerSource.renderDocuments();
        }

	    if (delegateProgressBar != null) {
		    // This runs after restorePosition, so the bar stays hidden until the focused
		    // document's state or progress next changes or the focus moves.
		    delegateProgressBar.setVisibility(INVISIBLE);
	    }
    }

	@Override
    public void setBackgroundColor(int backgroundColor)
    {
        // Overriding setBackgroundColor as we need to make sure we refresh the no docs view when it changes.
	    super.setBackgroundColor(backgroundColor);

	    // Only the spinner depends on the background colour, and it exists only while the list is
	    // null.
	    if (documents() == null) {
		    refreshNoDocuments();
        }
    }

    // Display an error message when there are no documents for display.
	private void refreshNoDocuments()
    {
        // Remove any existing no documents view.
	    if (noDocsView != null) {
            ViewGroup parent = (ViewGroup)noDocsView.getParent();
		    parent.removeView(noDocsView);
		    setNoDocsView(null);
        }

        // If there is no documents array yet, show an activity indicator.
	    if (documents() == null) {
		    // The spinner fills the whole picker; its origin works out to 0 and Gravity.CENTER
		    // places it.
		    ActivityIndicatorView spinner = new ActivityIndicatorView(getContext());
		    Rect spinnerFrame = new Rect();
		    spinnerFrame.size = new Size(getWidth(), getHeight());
		    spinnerFrame.origin.x = (getWidth() - spinnerFrame.size.width) / 2.0f;
		    spinnerFrame.origin.y = (getHeight() - spinnerFrame.size.height) / 2.0f;
		    spinner.setStyleForColor(ViewUtils.getBackgroundColor(this));
		    addView(spinner, new LayoutParams((int)spinnerFrame.size.width, (int)spinnerFrame.size.height, Gravity.CENTER));
		    setNoDocsView(spinner);
        }

	    // A spinner and a message never appear together; an empty list with no message shows
	    // nothing.
	    if (documents() != null && (blankErrorMessage != null) && (blankErrorMessage.length() > 0)) {
		    float pickerHeight = (float) getHeight();
		    float viewWidth = (float) getWidth();
		    float maxWidthOfMessage = viewWidth * 0.8f;
		    // The message width is 80% of the smaller of the height and the width; 1000 by 400
		    // gives 320.
		    float messageWidth = pickerHeight < maxWidthOfMessage ? pickerHeight * 0.8f : maxWidthOfMessage;
		    // 14 is scaled by screen density to get pixels.
		    float fontSize = ViewUtils.screenDensity() * 14.0f;

		    // Alpha 63 out of 255 gives a light dark tint behind the white text.
		    int tintColor = Color.argb(63, 0, 0, 0);
		    Font font = new Font("Helvetica", Typeface.BOLD, fontSize);

		    Size maxSizeOfMessage = new Size(messageWidth, pickerHeight);
		    Size textSize = StringUtils.stringSizeWithFont(blankErrorMessage, font, maxSizeOfMessage);

		    Rect viewFrame = new Rect();
		    viewFrame.size.width = textSize.width + fontSize * 2.0f;  // Pad by one font size to the left and right.
		    viewFrame.size.height = textSize.height + fontSize * 2.0f;  // Pad by one font size above and below
		    viewFrame.origin.x = (getWidth() - viewFrame.size.width) / 2.0f;
		    viewFrame.origin.y = (getHeight() - viewFrame.size.height) / 2.0f;

		    FrameLayout tintView = new FrameLayout(getContext());
		    tintView.setLayoutParams(new LayoutParams((int)viewFrame.size.width, (int)viewFrame.size.height, Gravity.CENTER));
		    addView(tintView);
		    tintView.setBackgroundColor(tintColor);
		    // The corner radius is half the font size.
		    ViewUtils.setCornerRadius(tintView, fontSize / 2.0f);

		    Label messageView = new Label(getContext());
		    tintView.addView(messageView, new LayoutParams((int)textSize.width, (int)textSize.height, Gravity.CENTER));
		    messageView.setText(blankErrorMessage);
		    messageView.setBackgroundColor(Color.TRANSPARENT);
		    messageView.setTextColor(Color.WHITE);
		    messageView.setShadowLayer(1.0f, 1.0f, 1.0f, Color.DKGRAY);
		    messageView.setGravity(Gravity.CENTER);
		    messageView.setEllipsize(TextUtils.TruncateAt.END);
		    // Long messages are capped at 10 lines and end in an ellipsis.
		    messageView.setMaxLines(10);
		    messageView.setFont(font);

		    setNoDocsView(tintView);
	    }
    }

	private void refreshDelegateButton()
    {
        if (delegateDownloadButton == null) {
	        return;
        }

	    // Skips when there is no focus or the index is stale.
	    if ((focusedIdx < 0) || (focusedIdx >= documents().size())) {
		    return;
	    }

	    Document document = (Document)documents().get(focusedIdx);
	    documentPickerSource.refreshButton(delegateDownloadButton, document);
    }

	private void refreshDelegateProgress()
    {
        // Runs if either control is present; each one is updated below only when it exists.
        if (delegateDownloadButton == null && delegateProgressBar == null) {
	        return;
        }

	    if ((focusedIdx < 0) || (focusedIdx >= documents().size())) {
		    return;
	    }

	    Document document = (Document)documents().get(focusedIdx);

	    if (delegateProgressBar != null) {
		    int state = document.state();
		    delegateProgressBar.setVisibility(((state == 3) || (state == 4)) ? VISIBLE : INVISIBLE);
		    delegateProgressBar.setProgress(document.downloadProgress());
	    }

	    if (delegateDownloadButton != null) {
		    documentPickerSource.refreshButton(delegateDownloadButton, document);
	    }
    }

	public void scrollViewWillBeginDragging(ScrollView scrollView)
	{}

	public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate)
	{
		// When the scroll will keep moving, snapping waits for scrollViewDidEndDecelerating
		// instead.
		if (!willDecelerate) {
			this.snapToClosestIssue();
		}
	}

	public void scrollViewDidScroll(ScrollView scrollView)
	{
		// Each scroll step re-renders, which recomputes focus, moves the cover window and gives
		// the delegate new offsets.
		documentPickerSource.renderDocuments();
	}

	public void scrollViewWillBeginDecelerating(ScrollView scrollView)
	{}

	public void scrollViewDidEndDecelerating(ScrollView scrollView)
	{
		this.snapToClosestIssue();
	}

	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Size newSize = new Size((float) getWidth(), (float) getHeight());
        // Relayout only when the size changes, because the cover size and all positions derive
        // from the height and width.
        if (!lastLayoutSize.equals(newSize)) {
            layoutSubviews();
            lastLayoutSize = newSize;
        }
    }

	public void layoutSubviews()
    {
        // Saved before refreshDocuments changes the stride, so restorePosition can bring the same
        // document back into focus under the new geometry.
        savePosition(focusedIdx);

        int docCount = (documents() != null) ? documents().size() : 0;
	    if (docCount != 0) {
            documentPickerSource.refreshDocuments();
            documentPickerSource.renderDocuments();
        } else {
	        refreshNoDocuments();
        }

        // Runs even with no documents; restorePosition returns early in that case.
        restorePosition();
	}

	@Override
	public void addActionForControlEvents(Object target, String action, int forEventTypes) {
		// All control event registration and dispatch goes through em.
		em.addActionForControlEvents(target, action, forEventTypes);
	}

	@Override
	public void removeActionForControlEvents(Object target, String action, int forEventTypes) {
		em.removeActionForControlEvents(target, action, forEventTypes);
	}

	@Override
	public void sendActionsForControlEvents(int forEventTypes)
    {
		// Sends with this picker as the sender; sendActionsForControlEvent below lets the caller
		// pass a different sender.
		em.sendActionsForControlEvents(forEventTypes, this);
	}

	public void sendActionsForControlEvent(int controlEvent, Object sender) {
        em.sendActionsForControlEvents(controlEvent, sender);
    }
}
