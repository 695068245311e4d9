/*
 * A RelativeLayout control that shows one document's name, subtitle or issue date, current page
 * title, summary and download size above a centred row of action buttons: buy or download,
 * preview, subscribe, login, archive and cancel. A progress view is laid over the primary button.
 * setCurrentDocument observes the document's state, download progress and data source. Those
 * changes, size changes and auth notifications schedule updateDescriptions, which fills the labels
 * and then runs refreshItems to position them; refreshItems ends in refreshButtons, which decides
 * visibility and lays out the button row. Button taps hand the work to document utilities, the
 * purchases manager or the app delegate, and destroy undoes the observer registrations.
 */
package com.altero.pugpig.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.URLUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * All buttons are thin layers that will callback the delegate for the actual work.
 */


public class PPDocumentActionsView extends RelativeLayout implements Control {
    // Support position...
    private float _bottom;

    // we should be using a dictionary here, but lets keep it simple for the moment
    private ArrayList _buttonTitles;

    // Internal tracking
    private Size lastLayoutSize = new Size(0,0);
    /**
     * Scratch size reused by onLayout for comparison with lastLayoutSize, so no Size is allocated
     * on each layout pass.
     */
    private final Size tempLayoutSize = new Size(0,0);
	/**
	 * Passed to the archive confirmation dialog; stays null until setArchiveDocumentAction is
	 * called.
	 */
	private Runnable _archiveDocumentAction = null;

    /**
     * Tri-state cache: null means not yet computed for the current document; setCurrentDocument
     * resets it to null.
     */
    private Boolean _currentDocumentHasPreview = null;
    /**
     * Shows a state title or a price; the download progress view is given this button's frame so
     * it covers it.
     */
    private Button _primaryActionButton;

    private Button _previewButton;

    Button _subscribeButton;

    Button _loginButton;

    Button _archiveButton;

    /**
     * Its visibility follows only the downloading state, not the hide-all rule used for the other
     * buttons.
     */
    Button _cancelButton;

    /**
     * Observed for the keys state, downloadProgress and dataSource while it is current.
     */
    private Document _currentDocument;

    /** The _current page number. */
    int _currentPageNumber;

    /** The _progress view. */
    private PPProgressView _downloadProgress;
    
    /**
     * Shows the document name and is the label whose font sets the one-line height in
     * refreshItems.
     */
    Label _issueLabel;
    
    /**
     * Shows the subtitle category when present, otherwise the formatted issue date.
     */
    Label _dateLabel;

    Label _titleLabel;

    Label _summaryLabel;

    /**
     * Shows the download size category text; hidden by updateDescriptions once the document is
     * downloaded.
     */
    private Label _downloadSizeLabel;

    /**
     * Supplies page count, page titles and page summaries; only consulted when the document is
     * downloaded.
     */
    private DocumentExtendedDataSource _dataSource;
    /** The _archive button dialog. */
    private AlertDialog activeDialog;
    
    private ImageView _logo;

    /**
     * Holds the target/action registrations for control events that the Control interface methods
     * forward to.
     */
    private final EventManager em;

    /**
     * Instantiates a new document actions view.
     * 
     * @param context the context
     */
    public PPDocumentActionsView(Context context) {
        super(context);
        // Each constructor creates the event manager before initControl, which builds every child
        // view from the current theme.
        em = new EventManager(this);
        initControl();
    }

    /**
     * Instantiates a new document actions view.
     * 
     * @param context the context
     * @param attrs the attrs
     */
    public PPDocumentActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        em = new EventManager(this);
        initControl();
    }
    
    /**
     * Instantiates a new document actions view.
     * 
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public PPDocumentActionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        em = new EventManager(this);
        initControl();
    }
    
    /**
     * Current document.
     * 
     * @return the pPDocument
     */
    private Document currentDocument() {
        return _currentDocument;
    }
    
    /**
     * Sets the current document.
     * 
     * @param doc the new current document
     */
    public void setCurrentDocument(Document doc) {
        // Identity comparison: passing the current document again does nothing, so its labels are
        // not rebuilt.
        if (doc != _currentDocument) {
            // Forces currentDocumentHasPreview to recompute for the new document instead of
            // reusing the old answer.
            _currentDocumentHasPreview = null;
            
            // Detaches from the previous document first so its later changes no longer reach
            // observeValueForKeyPath.
            if (_currentDocument != null) {
                _currentDocument.removeObserver(this, "state");
                _currentDocument.removeObserver(this, "downloadProgress");
                _currentDocument.removeObserver(this, "dataSource");
            }
            
            _currentDocument = doc;
            // These three keys are the cases handled in observeValueForKeyPath.
            _currentDocument.addObserver(this, "state", 0, null);
            _currentDocument.addObserver(this, "downloadProgress", 0, null);
            _currentDocument.addObserver(this, "dataSource", 0, null);
            
            // Only the primary button title is updated immediately; the remaining text and layout
            // wait for the delayed updateDescriptions.
            refreshButton(primaryActionButton(),_currentDocument);
            _issueLabel.setText(doc.name());
        	
            // A subtitle category takes priority over the issue date.
            String subtitle = _currentDocument.categoryWithScheme("http://schema.pugpig.com/subtitle");
            if (subtitle != null) {
            	_dateLabel.setText(subtitle);
            } else {
            	// Day without padding, full month name and four-digit year, with month names in
            	// English from the UK locale.
            	SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.UK);
            	_dateLabel.setText(sdf.format(doc.issueDate()));
            }
            
            String downloadText = _currentDocument.categoryWithScheme("http://schema.pugpig.com/download_size");
            // The category text is shown as is, with no formatting.
            _downloadSizeLabel.setText(downloadText);
            
            // Page title and summary depend on the download state, so they are filled by the
            // delayed update.
            updateDescriptionsAsync();
        }
    }

    /**
     * Sets the current page number.
     * 
     * @param value the new current page number
     */
    public void setCurrentPageNumber (int value) {
        // Compares the raw value before clamping, so a new negative value different from the
        // current one is stored as 0 and still triggers an update.
        if (value != _currentPageNumber) {
            _currentPageNumber = value < 0 ? 0 : value;
            updateDescriptionsAsync();
        }
    }
    
    // layout support
    /**
     * Sets the bottom.
     * 
     * @param value the new bottom
     */
    private void setBottom (float value) {
        // Treated as a fraction of the view height; refreshItems multiplies it by getHeight().
        _bottom = value;
    }

    /**
     * Sets the reserved thumbnail area with top.
     * 
     * @param thumbArea the new reserved thumbnail area with top
     */
    public void setReservedThumbnailAreaWithTop (float thumbArea) {
        // For example, a value of 0.5 on a view 1000 px high puts the thumbnail top at 500 px plus
        // 24 dp in refreshItems.
        setBottom(thumbArea);
    }


    /**
     * Sets the button titles.
     * 
     * @param value the new button titles
     */
    private void setButtonTitles (ArrayList value) {
         _buttonTitles = value;
    }

    /**
     * Sets the primary action button.
     * 
     * @param value the new primary action button
     */
    private void setPrimaryActionButton(Button value) {
        _primaryActionButton = value;;
    }
    
    /**
     * Sets the subscribe button.
     * 
     * @param value the new subscribe button
     */
    private void setSubscribeButton(Button value) {
        _subscribeButton = value;
    }
    
    /**
     * Sets the preview button.
     * 
     * @param value the new preview button
     */
    private void setPreviewButton(Button value) {
        _previewButton = value;
    }
    
    /**
     * Sets the archive button.
     * 
     * @param value the new archive button
     */
    private void setArchiveButton(Button value) {
        _archiveButton = value;
    }

    /**
     * Sets the download progress.
     * 
     * @param value the new download progress
     */
    private void setDownloadProgress(final PPProgressView value) {
        _downloadProgress = value;
    }

    private void setIssueLabel(Label label) {
        _issueLabel = label;
    }
    
    private void setDateLabel(Label label) {
    	_dateLabel = label;
	}
    
    private void setTitleLabel(Label label) {
        _titleLabel = label;
    }

    private void setSummaryLabel(Label label) {
        _summaryLabel = label;
    }
    
    private void setLogo(ImageView image) {
        _logo = image;
    }
    
    
    /**
     * Sets up the action button titles, indexed by document state:
     * new, updated, authorising, downloading, processing, downloaded,
     * clearing and requires authorisation.
     */

    private void setupPrimaryActionButtonTitles() {
        // The list position must equal the document state number; refreshButton also uses position
        // 7 as the fallback when no price string exists.
        setButtonTitles((new ArrayList<String>(Arrays
                .asList(PPStringUtils.get(R.string.pugpig_button_docview_new),
                        PPStringUtils.get(R.string.pugpig_button_docview_updated),
                        PPStringUtils.get(R.string.pugpig_button_docview_authorising),
                        PPStringUtils.get(R.string.pugpig_button_docview_downloading),
                        PPStringUtils.get(R.string.pugpig_button_docview_processing),
                        PPStringUtils.get(R.string.pugpig_button_docview_downloaded),
                        PPStringUtils.get(R.string.pugpig_button_docview_clearing),
                        PPStringUtils.get(R.string.pugpig_button_docview_requiresauthorisation)))))
        ;
    }

    /**
     * Inits the control.
     */
    void initControl() {
        // Uses the theme's document background color for every label and button.
        initControl(PPTheme.currentTheme().colorForKey("Document.BackgroundColor"));
    }
    
	void initControl(int color) {
        // In the layout editor the application is initialised for this view, so the theme lookups
        // below can work.
        if (isInEditMode())
        {
            Application.initialiseInEditModeForView(this);
        }

        PPTheme theme = PPTheme.currentTheme();
        setIssueLabel (theme.labelWithName("Document.TitleLabel", 18, color));
        setDateLabel  (theme.labelWithName("Document.DateLabel",  14, color));
        setTitleLabel (theme.labelWithName("Document.PageTitleLabel", 14, color));
        setSummaryLabel (theme.labelWithName("Document.DescriptionLabel", 14, color));
        setDownloadSizeLabel (theme.labelWithName("Document.DownloadSizeLabel", 13, color));

        _titleLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // This is only the starting value; refreshItems resets the maximum line count on each
        // layout from orientation and device type.
        _summaryLabel.setMaxLines(4);
        _summaryLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        _downloadSizeLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The logo view is created but not added to the layout
        setLogo(new ImageView(getContext()));
        logo().setImageResource(R.drawable.logo);

        addView(_issueLabel);
        addView(_dateLabel);
        addView(_titleLabel);
        addView(_summaryLabel);
        addView(_downloadSizeLabel);

        // Buttons are added after the labels, so they are drawn above them when frames overlap;
        // this call also registers for auth change notifications.
        setupButtons();

        // Before the first layout pass the width and height are normally 0, so the first real size
        // differs and onLayout runs layoutSubviews.
        lastLayoutSize = new Size(getWidth(), getHeight());
    }

    // Prevents multiple redraws in quick succession
    public void updateDescriptionsAsync () {
        // The method is scheduled by its name as a string, so renaming updateDescriptions breaks
        // this call without a compile error.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateDescriptions", null, 0.1f);
    }

    void updateDescriptions() {
        // Page-based text is used only when a data source exists and the document is downloaded;
        // otherwise the document description is used.
        if (dataSource() != null && PPDocumentUtils.isDownloaded(currentDocument())) {
            // Range guard: an out-of-range page number leaves the previous title and summary in
            // place.
            if (_currentPageNumber >= 0 && _currentPageNumber < dataSource().numberOfPages()) {
                _titleLabel.setText(dataSource().titleForPageNumber(_currentPageNumber));
                _summaryLabel.setText(dataSource().summaryForPageNumber(_currentPageNumber));
            }
            _downloadSizeLabel.setVisibility(View.GONE);
        }
        else {
            // Resets to the first page, so page text starts from page 0 the next time the document
            // becomes downloaded.
            _currentPageNumber = 0;
            _titleLabel.setText("");
            _summaryLabel.setText(_currentDocument != null ? _currentDocument.description() : "");
            _downloadSizeLabel.setVisibility(View.VISIBLE);
        }
        // Runs synchronously after the texts change, so refreshItems measures the new text.
        refreshItems();
    }

    /**
     * On layout.
     * 
     * @param changed the changed
     * @param left the left
     * @param top the top
     * @param right the right
     * @param bottom the bottom
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();
        // onLayout also runs for passes caused by refreshItems moving children; the size check
        // limits the work to real size changes.
        if (!lastLayoutSize.equals(tempLayoutSize)) {
            layoutSubviews();
            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
        }
    }

    private void layoutSubviews() {
        // Both run after a delay; updateDescriptions itself ends by calling refreshItems.
        updateDescriptionsAsync();
        refreshItemsAsync();
    }
    
    /**
     * Observe value for key path.
     * 
     * @param keyPath the key path
     * @param object the object
     * @param changeDictionary the change dictionary
     * @param context the context
     */
    public void observeValueForKeyPath(String keyPath, Object object,
                                       Dictionary changeDictionary, Object context) {

        // Switch on the key string; any other key is ignored.
        switch(keyPath) {
        case "state":
            updateDescriptionsAsync();
            break;
        case "downloadProgress":
            // Progress is applied directly, without the delayed description update.
            downloadProgress().setProgress(_currentDocument.downloadProgress());
            break;
        case "dataSource":
            updateDescriptionsAsync();
            break;
        }
    }
    
    private void refreshItemsAsync() {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshItems", null, 0.1f);
    }

    void refreshItems() {
        PPTheme theme = PPTheme.currentTheme();

        // Labels taller than this are moved below the thumbnail area
        float logoWidth = theme.scaleToDisplayDensity(189);
        // Top of the thumbnail area: the fraction in _bottom times the view height, plus 24 dp.
        float thumbsTop = getHeight() * _bottom + theme.scaleToDisplayDensity(24f);
        float width = getWidth() - theme.outerGutter() * 2;
        // Measures a short sample string with no practical height limit to get the height of one
        // line in the issue label's font.
        float height = PPStringUtils.stringSizeWithLabel("Tj", _issueLabel,
                new Size(width, 1000)).height;
        // Adds 10% headroom, for example 20 px becomes 22 px; this height then caps the issue,
        // date, title and download size measurements at one line.
        height = 1.1f * height;

        Size issueSize = PPStringUtils.stringSizeWithLabel(
                _issueLabel.getText(), _issueLabel, new Size(width, height));
        Size dateSize = PPStringUtils.stringSizeWithLabel(
                _dateLabel.getText(), _dateLabel, new Size(width, height));
        Size titleSize = PPStringUtils.stringSizeWithLabel(
                _titleLabel.getText(),_titleLabel,new Size(width, height));
        Size downloadSizeLabelSize = PPStringUtils.stringSizeWithLabel(
                _downloadSizeLabel.getText(), _downloadSizeLabel, new Size(width, height));

        float YPadding = theme.actionsViewSpacing();
        float thumbsAndLabelsBottom = getHeight() - theme.upperGutter();

        Rect logoViewFrame = new Rect();
        // Handle the case when there isn't enough room to display the logo
        if (0 > thumbsAndLabelsBottom) {
            logoViewFrame.size.width = logoViewFrame.size.width * thumbsAndLabelsBottom / 0.0f;
            logoViewFrame.size.height = thumbsAndLabelsBottom;
        }
        logoViewFrame.origin.x = theme.outerGutter();
        // The labels start below this frame: toolbar height plus 8 dp, plus the frame's height and
        // the spacing.
        logoViewFrame.origin.y = theme.toolbarHeight() + theme.scaleToDisplayDensity(8);

        float XOffset = theme.outerGutter();
        float YOffset = logoViewFrame.origin.y + logoViewFrame.size.height + YPadding;

        // Move the labels below the thumbnail area if they take too much room
        if (dateSize.height + YOffset + issueSize.height > logoWidth) {
            YOffset = thumbsTop + 3 * YPadding;
        }

        ViewUtils.setViewFrame(_issueLabel, new Rect(XOffset, YOffset, issueSize.width, issueSize.height));

        // The date label is stacked directly under the issue label by reading the issue label's
        // current top and height.
        YOffset = _issueLabel.getTop() + _issueLabel.getHeight();

        ViewUtils.setViewFrame(_dateLabel, new Rect(XOffset, YOffset, dateSize.width, dateSize.height));

        YOffset = _dateLabel.getTop() + _dateLabel.getHeight();

        // Centres the title; for example, a 1080-wide view and a 400-wide title give x = 340.
        XOffset = getWidth() * 0.5f - titleSize.width *  0.5f;
        // If the labels end above the thumbnail area, the title jumps below it by 2 spacings in
        // landscape or 4 in portrait.
        if (YOffset < thumbsTop) {
            YOffset = thumbsTop + (getWidth() > getHeight() ? 2 : 4) * YPadding;
        }
        YOffset -= theme.documentButtonsSpace();

        // Page title label
        if (_titleLabel.getText() != null && !_titleLabel.getText().equals("")) {
            ViewUtils.setViewFrame(_titleLabel, new Rect(XOffset, YOffset, titleSize.width, titleSize.height));
            YOffset += (float) _titleLabel.getHeight();
        }

        YOffset += theme.scaleToDisplaySize(getWidth() > getHeight() ? 5 : 10);

        // Description text label
        float descMaxLines = 0;
        if (PPTheme.isTablet()) {
            if (getWidth() <= getHeight()) {
                descMaxLines = 6;
            }
            else if (downloadSizeLabelSize.height > 0) {
                descMaxLines = 2;
            }
            else {
                descMaxLines = 3;
            }
        }
        else if (getWidth() > getHeight()) {
            descMaxLines = 1;
        }
        else if (downloadSizeLabelSize.height > 0) {
            descMaxLines  = 3;
        }
        else {
            descMaxLines = 4;
        }
        _summaryLabel.setMaxLines((int) descMaxLines);
        // The summary takes 70% of the width, centred; for example, a 1000-wide view gives 700
        // wide starting at x = 150.
        float descWidth = getWidth() * 0.7f;
        XOffset = getWidth() * 0.5f - descWidth * 0.5f;

        // The height bound is effectively unlimited, so the frame height comes from the text and
        // the maximum line count.
        Size descSize = PPStringUtils.stringSizeWithLabel(_summaryLabel.getText(), _summaryLabel,
                new Size(descWidth, (float) Integer.MAX_VALUE));
        ViewUtils.setViewFrame(_summaryLabel, new Rect(XOffset, YOffset, descWidth, descSize.height));

        // Download size label, above the buttons
        float downloadSizeWidth = downloadSizeLabelSize.width;
        XOffset = getWidth() * 0.5f - 0.5f * downloadSizeWidth;

        // Places the label one and a half label heights above the button area; for example, 1000 -
        // 50 - 20 - 30 = 900 for a 20-px label.
        float downSizeTop = getHeight() - theme.buttonHeight() - theme.documentButtonsSpace() - downloadSizeLabelSize.height*1.5f;
        ViewUtils.setViewFrame(_downloadSizeLabel, new Rect(XOffset, downSizeTop, downloadSizeWidth, downloadSizeLabelSize.height));

        refreshButtons();
    }

    /**
     * Whether the current document has a preview, cached until the document changes.
     */
    private boolean currentDocumentHasPreview() {
        // Computed once per document and reused until setCurrentDocument clears it.
        if (_currentDocumentHasPreview == null) {
            _currentDocumentHasPreview = PPDocumentUtils.hasPreview(_currentDocument);
        }
        return _currentDocumentHasPreview;
    }

    /**
     * Refresh buttons. Document states match the indexes of the button titles.
     */
    private void refreshButtons() {
        // With no document, the primary button and every secondary button stay hidden.
        boolean primaryActionVisible = _currentDocument != null;
        boolean isDownloaded = false;
        boolean secondaryInfoButtonsHidden = true;
        boolean subscribeHidden = true;
        boolean loginHidden = true;
        boolean previewAndArchiveHidden = true;
        boolean cancelHidden = true;
        if (_currentDocument != null) {
            // downloaded or updated
            isDownloaded = _currentDocument.state() == 5 || _currentDocument.state() == 1;
            refreshButton(primaryActionButton(), _currentDocument);
            // Preview is shown only for a document that needs authorisation, has a preview, lacks
            // authorisation, is not purchased, and is not in state 2, 3, 4 or 5.
            secondaryInfoButtonsHidden = !(_currentDocument.requiresAuthorisation() &&
                    currentDocumentHasPreview() &&
                    !_currentDocument.hasAuthorisation() &&
                    !_currentDocument.isPurchased() &&
                    _currentDocument.state() != 5 &&
                    _currentDocument.state() != 3 &&
                    _currentDocument.state() != 2 &&
                    _currentDocument.state() != 4);

            // In the new state the primary button shows if the document is free, already purchased
            // or buyable on its own.
            if (_currentDocument.state() == 0) {
                primaryActionVisible = !_currentDocument.requiresAuthorisation() || _currentDocument.isPurchased() || (PPPurchasesManager.sharedManager().canBuySingleDocument(_currentDocument));
            } else if (_currentDocument.state() == 5) {
                // In the downloaded state the primary button stays only as a buy button for a
                // previewed document that is not purchased and can be bought singly.
                primaryActionVisible = PPDocumentUtils.hasPreview(_currentDocument) && _currentDocument.requiresAuthorisation() && !_currentDocument.isPurchased() && (PPPurchasesManager.sharedManager().canBuySingleDocument(_currentDocument));
            }

            // Cancel appears only while downloading (state 3).
            cancelHidden = _currentDocument.state() != 3;
            previewAndArchiveHidden = !isDownloaded;
            subscribeHidden = !PPPurchasesManager.sharedManager().canBuySubscription();
        }

        // Login requires a document that needs authorisation, is not purchased, and a purchases
        // manager that allows login.
        boolean canLogin = _currentDocument != null && PPPurchasesManager.sharedManager().canLogin() && (_currentDocument.requiresAuthorisation()) && !(_currentDocument.isPurchased());

        // When the document has a preview, login also requires that it lacks authorisation.
        if (PPDocumentUtils.hasPreview(_currentDocument)) {
            loginHidden = !((_currentDocument.requiresAuthorisation() && !(_currentDocument.hasAuthorisation()) && !(_currentDocument.isPurchased())) && canLogin);
        }
        else if (_currentDocument != null)
        {
            loginHidden = !canLogin;
        }

        // hide everything when the document is downloaded and pages can't be zoomed
        boolean shouldHideAll = !PPConfig.sharedConfig().enableCanZoomPages() && isDownloaded;
        // Phones in landscape hide the date and summary always, and the issue and download size
        // labels once downloaded.
        boolean isLandscapePhone = !PPTheme.isTablet() && getWidth() > getHeight();

        _issueLabel.setVisibility(shouldHideAll == false && !(isLandscapePhone && isDownloaded) ? View.VISIBLE : View.GONE);
        _dateLabel.setVisibility(shouldHideAll == false && !isLandscapePhone ? View.VISIBLE : View.GONE);
        _summaryLabel.setVisibility(shouldHideAll == false && !isLandscapePhone ? View.VISIBLE : View.GONE);
        _downloadSizeLabel.setVisibility(shouldHideAll == false && !(isLandscapePhone && isDownloaded) ? View.VISIBLE : View.GONE);
        _titleLabel.setVisibility(shouldHideAll ? View.GONE : View.VISIBLE);

        _previewButton.setVisibility(shouldHideAll == false && !secondaryInfoButtonsHidden ? View.VISIBLE : View.GONE);
        primaryActionButton().setVisibility(shouldHideAll == false && primaryActionVisible ? View.VISIBLE : View.GONE);

        downloadProgress().setVisibility(shouldHideAll == false && !cancelHidden ? View.VISIBLE : View.GONE);
        
		_archiveButton.setVisibility(shouldHideAll == false && !previewAndArchiveHidden ? View.VISIBLE : View.GONE);
        // Follows cancelHidden alone; shouldHideAll needs a downloaded state, so it never overlaps
        // the downloading state anyway.
        _cancelButton.setVisibility(cancelHidden ? View.GONE : View.VISIBLE);
        _subscribeButton.setVisibility(shouldHideAll == false && !subscribeHidden ? View.VISIBLE : View.GONE);
        _loginButton.setVisibility(shouldHideAll == false && !loginHidden ? View.VISIBLE : View.GONE);

        // A visible preview button implies a non-null document, because with no document it stays
        // hidden; in the updated state (1) it shows the updated title.
        if (_previewButton.getVisibility() == View.VISIBLE && _currentDocument.state() == 1) {
        	_previewButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_button_docview_updated));
        } else {
        	_previewButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_button_docview_preview));
        }

        // Centre and space the buttons
        PPTheme theme = PPTheme.currentTheme();

        // The order of the list sets the left-to-right order of the buttons.
        ArrayList<Button> visibleViews = new ArrayList<Button>();
        if (_previewButton.getVisibility() == View.VISIBLE) visibleViews.add(_previewButton);
        if (primaryActionButton().getVisibility() == View.VISIBLE) visibleViews.add(primaryActionButton());
        if (_subscribeButton.getVisibility() == View.VISIBLE) visibleViews.add(_subscribeButton);
        if (_loginButton.getVisibility() == View.VISIBLE) visibleViews.add(_loginButton);
        if (_archiveButton.getVisibility() == View.VISIBLE) visibleViews.add(_archiveButton);
        if (_cancelButton.getVisibility() == View.VISIBLE) visibleViews.add(_cancelButton);

        float buttonWidth = theme.buttonWidth();
        float buttonHeight = theme.buttonHeight();
        int numVisibleViews = visibleViews.size();
        float buttonSpacing = theme.buttonSpacing();
        // For example, 3 buttons 100 wide with spacing 10 give 320, so the row starts at half the
        // width minus 160.
        float totalWidth = buttonWidth * numVisibleViews + Math.max(numVisibleViews - 1, 0) * buttonSpacing;
        float startX = getWidth() * 0.5f - totalWidth * 0.5f;
        // When the row is too wide, it starts one spacing in and the buttons shrink; for example,
        // width 300 with 3 buttons gives floor((300 - 20 - 20) / 3) = 86. With no buttons, startX
        // is half the width, so the division never runs.
        if (startX < 0) {
            startX = buttonSpacing;
            buttonWidth = (float) Math.floor((getWidth() - startX * 2 - (numVisibleViews - 1) * buttonSpacing) / numVisibleViews);
        }

        // Portrait layouts also lift the row above the navigation bar.
        float buttonTop = (getHeight() - theme.documentButtonsSpace() - buttonHeight) - (getWidth() <= getHeight() ? PPWindowUtils.getNavigationBarHeight() : 0);
        Rect buttonFrame = new Rect(startX, buttonTop, buttonWidth, buttonHeight);

        for (Button v : visibleViews) {
            ViewUtils.setViewFrame(v, buttonFrame);
            // The progress view takes the primary button's frame so it covers it; while the
            // primary button is hidden, the progress view keeps its previous frame.
            if (v == primaryActionButton()) {
                ViewUtils.setViewFrame(downloadProgress(), buttonFrame);
            }

            v.invalidate();
            buttonFrame.origin.x += buttonFrame.size.width + theme.buttonSpacing();
        }
    }
    
    /**
     * Setup buttons.
     */
    private void setupButtons() {
        PPTheme theme = PPTheme.currentTheme();
        int defaultColor = theme.colorForKey("Document.BackgroundColor");

        // The method is registered by name; the auth change notification leads to a delayed
        // description and button refresh.
        NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);
        // The titles must exist before index 3 is read below.
        setupPrimaryActionButtonTitles();

        Rect defaultSize = new Rect(0, 0, theme.buttonWidth(), theme.buttonHeight());
        
    	setPrimaryActionButton(theme.buttonWithName("Document.ActionButton", defaultSize, defaultColor));
    	setSubscribeButton(theme.buttonWithName("Document.SubscribeButton", defaultSize, defaultColor));
    	_loginButton = theme.buttonWithName("Document.LoginButton", defaultSize, defaultColor);
    	setPreviewButton(theme.buttonWithName("Document.PreviewButton", defaultSize, defaultColor));
    	setArchiveButton(theme.buttonWithName("Document.ArchiveButton", defaultSize, defaultColor));
    	_cancelButton = theme.buttonWithName("Document.CancelButton", defaultSize, defaultColor);

        setDownloadProgress(new PPProgressView(getContext()));

    	// Index 3 is the downloading title, shown on the progress view.
    	String downloadingText = (String) buttonTitles().get(3);
    	int actionButtonColor = theme.colorForKey("Document.ActionButton.BackgroundColor");

        downloadProgress().setCornerRadius((int) theme.buttonCornerRadius());
        downloadProgress().setTrackImage(PPColorUtils.highlightColorForColor(actionButtonColor));
        downloadProgress().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        downloadProgress().setBackgroundColor(actionButtonColor);
        downloadProgress().setFont(theme.fontForKey("Document.ActionButton.Font"));
        downloadProgress().setAllCaps(theme.booleanForKey("Document.ActionButton.AllCaps", true));
        // Copies the primary button's text color and, below, its elevation (an API 21 property),
        // so the primary button must be created first.
        downloadProgress().setTextColor(primaryActionButton().getTextColors().getDefaultColor());

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            downloadProgress().setElevation(primaryActionButton().getElevation());
        }

    	if (downloadingText != null && !downloadingText.equals("")) {
            downloadProgress().setText(downloadingText);
        }

     	ViewUtils.setViewFrame(downloadProgress(), defaultSize);	
        primaryActionButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				primaryButtonPressed();
			}       	
        });
        
        _subscribeButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_subscribe));
        _subscribeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				subscribeButtonPressed();
			}        	
        });

        _loginButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_login));
        _loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loginButtonPressed();
            }
        });

        _previewButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_preview));
        _previewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previewButtonPressed();
			}       	
        });

        _archiveButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_archive));
        _archiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				archiveButtonPressed();
			}
        });

        _cancelButton.setText(PPStringUtils.get(R.string.pugpig_button_cancel));
        _cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelButtonPressed();
			}        	
        });
        
        // The progress view is added last, so it is drawn above the primary button it overlaps.
        addView(primaryActionButton());
		addView(_subscribeButton);
        addView(_loginButton);
        addView(_previewButton);
        addView(_archiveButton);
        addView(_cancelButton);
        addView(downloadProgress());
    }
    
    /**
     * Refresh button.
     * 
     * @param button the button
     * @param doc the doc
     */
    private void refreshButton(Button button, Document doc) {
        // Stays empty when no branch matches, for example a downloaded document with a preview
        // that is free or purchased; the enabled state is then left as it was.
        String text = "";

        // Busy states 6, 3, 4 and 2 show their title and disable the button.
        if (doc.state() == 6) {
            text = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 3) {
            text = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 4) {
            text = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 2) {
            text = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 5 && !PPDocumentUtils.hasPreview(doc)) {
            text = buttonTitleForState(5);
            button.setEnabled(true);
        } else if (doc.requiresAuthorisation() && !(doc.isPurchased())) {
            // Unpurchased documents that need authorisation show their price, or the
            // requires-authorisation title (index 7) when no price string is available.
            text = PPPurchasesManager.sharedManager().priceStringForDocument(doc);
            if (text == null || text.length() == 0) {
                text = buttonTitleForState(7);
            }
            button.setEnabled(true);
        } else if (doc.state() == 1) {
            text = buttonTitleForState(doc.state());
            button.setEnabled(true);
        } else if (doc.state() == 0) {
            text = buttonTitleForState(doc.state());
            button.setEnabled(true);
        }

        button.setText(text);
        button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }
    
    // Delegate calls       
    private void primaryButtonPressed() {
    	// The primary button always requests a purchase, whatever the document state or title.
    	PPDocumentUtils.purchase(_currentDocument, PPDocumentUtils.RequestedBy.User);
    }

    private void previewButtonPressed() {
    	PPDocumentUtils.download(_currentDocument, PPDocumentUtils.RequestedBy.User);
    }

    private void archiveButtonPressed() {
        // A new confirmation is created only when no dialog exists or the previous one has closed,
        // so repeated taps never stack dialogs.
        if (activeDialog == null || !activeDialog.isShowing()) {
            activeDialog = PPDocumentUtils.confirmArchive(_currentDocument, _archiveDocumentAction);
        }
    }

    private void cancelButtonPressed() {
    	PPDocumentUtils.cancelDownloading(currentDocument());
    }

    private void subscribeButtonPressed() {
    	PPPurchasesManager.sharedManager().buySubscription();
    }
    
    /**
     * Routes an internal login link through the app delegate; the cast requires the delegate to be
     * an AppDelegate.
     */
    private void loginButtonPressed() {
    	((AppDelegate) Application.delegate()).routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
	}

	private String buttonTitleForState(int state) {
        // The state is used directly as a list index, so a state outside 0 to 7 throws
        // IndexOutOfBoundsException.
        return (String) buttonTitles().get(state);
    }

    private void refreshAuthStatus() {
        updateDescriptionsAsync();
    }

    @Override
    public void addActionForControlEvents(Object target, String action,
            int controlEvents) {
        // Registration and sending are all forwarded to the event manager.
        em.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action,
            int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        // Sends with this view as the sender; the overload below lets callers supply another
        // sender.
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void sendActionsForControlEvent(int controlEvent, Object sender) {
        em.sendActionsForControlEvents(controlEvent, sender);
    }

    private ArrayList buttonTitles() {
        return _buttonTitles;
    }
    
    PPProgressView downloadProgress() {
        return _downloadProgress;
    }

    Button primaryActionButton() {
        return _primaryActionButton;
    }

    private ImageView logo() {
        return _logo;
    }

    private DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }

    public void setDataSource(DocumentExtendedDataSource value) {
        // Triggers no refresh; the next updateDescriptions uses the new source.
        _dataSource = value;
    }


    private void setDownloadSizeLabel(Label label) {
        _downloadSizeLabel = label;
    }

    public void setArchiveDocumentAction(Runnable value) {
        _archiveDocumentAction = value;
    }

    /**
     * Removes the document and notification observers.
     */
    public void destroy() {
        // Removes the same three keys registered in setCurrentDocument, then the auth notification
        // registration from setupButtons.
        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "downloadProgress");
            _currentDocument.removeObserver(this, "dataSource");
        }

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }
}
