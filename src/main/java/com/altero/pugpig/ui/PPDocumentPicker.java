/*
 * Shows documents as a scrolling grid of covers, with an optional hero promo, promo slots placed
 * between covers and a promo carousel band, and reports taps on covers and buttons as control
 * events. A DocumentPickerSource owns the document list and one container view per document, and
 * calls the documentPickerSource* methods here as it adds, refreshes, renders and removes those
 * containers. Each refresh formats one container; the refresh of the last document places every
 * view, sizes the scroll content and restores the scroll position. Layout works on two axes:
 * "flex" runs along the scroll direction and "fixt" runs across it, and realignedRectWithRect
 * swaps x and y for vertical scrolling. Document state and download progress are observed so that
 * buttons, status labels and progress views update in place, and the scroll position is kept in a
 * static field that all pickers share.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Acts as the scroll view delegate (carousel hiding and re-rendering on scroll), as the picker
 * source delegate (container lifecycle) and as a Control whose tap events go out through an
 * EventManager.
 */
public class PPDocumentPicker extends RelativeLayout
        implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control
{
    /**
     * Event bit fired when the tapped view is a TextView, which is how buy-button taps are told
     * apart from cover taps; cover taps fire event 2 instead.
     */
    public static final int UIControlEventPrimaryActionTriggered = 1024;

    // theme colour value meaning "pick a text colour from the background"
    private static final int kPPThemeAutomaticColor = ColorUtils.NO_COLOR_PROVIDED;

    /**
     * When true, the document at index 0 is formatted at hero size by formatHeroView, and every
     * container built while cover buttons are on gets a hidden subscribe button. It is read when
     * controls are added, so it must be set before documents arrive.
     */
    public boolean showHero;

    /**
     * Total padding across the scroll axis, split in half on each side. It starts at 100; in
     * vertical layout onLayout recomputes it from Picker.Width, so a width of 1000 with a fraction
     * of 0.9 gives an inset of 100, which is 50 px per side.
     */
    private int contentInset = 100;

    // Size at the last handled layout pass
    private final Size lastLayoutSize = new Size(0, 0);
    // Size of the current layout pass
    private final Size tempLayoutSize = new Size(0, 0);

    /**
     * From Picker.ShowLargeCovers. It forces one column or row in smallCoverSize and gives
     * containers the full available width in vertical layout.
     */
    private boolean _fullSizeCovers;

    // static, so the scroll position is shared between picker instances
    private static Point _storedLocation = new Point(0, 0);

    /**
     * Set once in initControl from Picker.VerticalLayout. Almost every size calculation below
     * branches on it.
     */
    private PPDocumentPickerScrollDirections _scrollDirection;
    /**
     * From Picker.ShowButtons. It chooses between a buy button with a progress overlay (tags 10
     * and 9) and a status label drawn on the cover (tags 7 and 9).
     */
    private boolean _showCoverButtons;
    /**
     * The share of the available width that the hero cover takes in vertical layout; it defaults
     * to 1, the full width.
     */
    private float _heroWidth;

    /**
     * Holds the document list and the container views. controlsManagerViewForDocument pairs a
     * document with the view at the same index in these two lists.
     */
    private DocumentPickerSource _controlsManager;
    /**
     * statusForDocument indexes this list by document state, so its order (new, updated,
     * authorising, downloading, processing, downloaded, clearing, requires authorisation) fixes
     * which title each state number 0 to 7 shows.
     */
    private ArrayList<String> _labelTitles;
    /**
     * The image view of the selected document, set on a cover tap or on refresh and cleared
     * whenever the selection changes. resetScrollPosition does nothing while it is null.
     */
    private ImageView _selectedCover;
    private Document _selectedDocument;
    private ScrollView _scrollView;
    /**
     * Either the loading spinner or the blank-message panel. While it is set, layoutSubviews
     * rebuilds it instead of laying out covers, and the first container that is added removes it.
     */
    private View _noDocsView;
    private String _blankErrorMessage;

    /**
     * Formatted containers in document order. The refresh of index 0 starts a new list and each
     * later index appends to it; placeViews walks this list.
     */
    private ArrayList<View> _documentViews;
    /**
     * Both regions exist only while placeViews runs. findLocation uses the promo region to skip
     * occupied cells, and uses both regions to push the first cell of a new row or column past
     * what has already been placed.
     */
    private Region _promosRegion;
    private Region _coversRegion;
    /**
     * The current cover's size across and along the scroll axis. updateGridDimsWithView sets them
     * for each view, and placeViews resets them to 0 when it finishes.
     */
    private float _gridFixtDim;
    private float _gridFlexDim;

    /**
     * Placed at the very start of the grid, before the first cover, with a size taken from its own
     * layout spans.
     */
    private PromoSlot _heroPromo;
    /**
     * Placed between covers in list order. Each slot's spacing() is the number of covers that must
     * follow the previous promo before this one is placed.
     */
    private ArrayList<PromoSlot> _promoSlots;

    /**
     * Stores the registered target and method pairs for each control event and dispatches them.
     */
    private final EventManager em = new EventManager(this);

    /**
     * Banner strip whose height is 10% of the larger screen side. In vertical layout it slides
     * away while the content is scrolled.
     */
    private PromoCarousel _promoCarousel;

    private DocumentPickerDelegate _delegate;

    /**
     * A long-click listener is attached only to covers that are added while this field is
     * non-null.
     */
    private RunnableWith<Document> coverLongClick=null;


    /**
     * Every constructor goes through initControl, which in the layout editor only initialises the
     * application and builds no views.
     */
    public PPDocumentPicker(Context context) {
        super(context);
        initControl();
    }

    public PPDocumentPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPDocumentPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * The list is handed to the source only when it differs from the current one, and a selected
     * document that is missing from a non-null new list is deselected first. A null or empty list
     * always rebuilds the no-documents view, even when the list is unchanged.
     */
    public void setDocuments(ArrayList documents) {
        if (!PPArrayUtils.arraysAreEqual(documents, _controlsManager.documents())) {
            if (_selectedDocument != null && documents != null && !documents.contains(_selectedDocument)) {
                setSelectedDocument(null);
            }
            _controlsManager.setDocuments(documents);
        }

        if ((documents() != null ? documents().size() : 0) == 0)
            refreshNoDocuments();
    }

    public ArrayList documents() {
        return _controlsManager.documents();
    }

    /**
     * The selection is compared by reference. The cached cover is dropped so that
     * resetScrollPosition waits until the next refresh has found the new cover.
     */
    public void setSelectedDocument(Document document) {
        if (document != _selectedDocument) {
            _selectedDocument = document;
            _selectedCover = null;
        }
    }

    public Document selectedDocument() {
        return _selectedDocument;
    }

    public void setContentOffset(Point offset) {
        _scrollView.setContentOffset(offset);
    }

    public PromoSlot heroPromo() {
        return _heroPromo;
    }

    /**
     * Both the old and the new promo are detached from any current parent before the new one is
     * added, because an Android view can have only one parent.
     */
    public void setHeroPromo(PromoSlot heroPromo) {
        if (heroPromo != _heroPromo) {
            if (_heroPromo != null)
                PPViewUtils.removeFromSuperView(_heroPromo);
            if (heroPromo != null)
                PPViewUtils.removeFromSuperView(heroPromo);
            _heroPromo = heroPromo;
            if (_heroPromo != null)
                _scrollView.addView(_heroPromo);
        }
    }

    public ArrayList<PromoSlot> promoSlots() {
        return _promoSlots;
    }

    /**
     * The old slots are removed from the view tree. The new ones are not added here but by
     * placeViews during the next full refresh. A shallow copy is stored, so later changes to the
     * caller's list do not change the picker.
     */
    public void setPromoSlots(ArrayList<PromoSlot> promoSlots) {
        if (promoSlots != _promoSlots && !PPArrayUtils.arraysAreEqual(promoSlots, _promoSlots)) {
            if (_promoSlots != null) {
                for (View s : _promoSlots)
                    PPViewUtils.removeFromSuperView(s);
            }
            _promoSlots = (promoSlots!=null ? (ArrayList<PromoSlot>)promoSlots.clone() : null);
        }
    }

    public Document documentForView(View view) {
        return _controlsManager.documentForView(view);
    }

    public void setDelegate(DocumentPickerDelegate delegate) {
        _delegate = delegate;
    }

// -----------------------------------------------------------------------------------------------------------------
//       __    __     ______     ______
//      /\ "-./  \   /\  ___\   /\__  _\
//      \ \ \-./\ \  \ \  __\   \/_/\ \/
//       \ \_\ \ \_\  \ \_____\    \ \_\
//        \/_/  \/_/   \/_____/     \/_/
//
// -----------------------------------------------------------------------------------------------------------------

    private void setLabelTitles(ArrayList<String> labels) {
        _labelTitles = labels;
    }

    private void setScrollView(ScrollView view) {
        _scrollView = view;
    }

    private void setControlsManager(DocumentPickerSource controlsManager) {
        _controlsManager = controlsManager;
    }

    private void setScrollDirection(PPDocumentPickerScrollDirections scrollDirection) {
        _scrollDirection = scrollDirection;
    }

    private void setNoDocsView(View noDocsView) {
        _noDocsView = noDocsView;
    }

    /**
     * refreshNoDocuments shows this message in a panel when the list is non-null, no hero promo is
     * set and the message is not empty.
     */
    public void setBlankErrorMessage(String blankErrorMessage) {
        _blankErrorMessage = blankErrorMessage;
    }

    /**
     * Expects a Dictionary built by currentPosition. The location only goes into the shared
     * _storedLocation; resetScrollPosition applies it after the last document refreshes, and only
     * once the selected document's cover has been found.
     */
    public void restorePosition (Object restorationDictionary) {
        if (restorationDictionary == null)
            return;

        Document doc = (Document) ((Dictionary) restorationDictionary).objectForKey("document");
        Point loc = (Point) ((Dictionary) restorationDictionary).objectForKey("location");
        // A missing location resets to the origin.
        _storedLocation = loc != null ? loc : new Point(0, 0);
        setSelectedDocument(doc);
    }

    /**
     * Builds the counterpart of restorePosition, using the keys "document" and "location" with the
     * current scroll offset.
     */
    public Dictionary currentPosition() {
        return Dictionary.withObjectsAndKeys( _selectedDocument, "document", _scrollView.contentOffset(), "location");
    }


// -----------------------------------------------------------------------------------------------------------------
//       __     __   __     ______   ______     __                         ______     ______     __   __       ______     ______
//      /\ \   /\ "-.\ \   /\__  _\ /\  ___\   /\ \                       /\  ___\   /\  __ \   /\ "-.\ \     /\  __ \   /\  == \
//      \ \ \  \ \ \-.  \  \/_/\ \/ \ \___  \  \ \ \____                  \ \ \____  \ \ \/\ \  \ \ \-.  \    \ \  __ \  \ \  __<
//       \ \_\  \ \_\\"\_\    \ \_\  \/\_____\  \ \_____\                  \ \_____\  \ \_____\  \ \_\\"\_\    \ \_\ \_\  \ \_\ \_\
//        \/_/   \/_/ \/_/     \/_/   \/_____/   \/_____/                   \/_____/   \/_____/   \/_/ \/_/     \/_/\/_/   \/_/ /_/
//
// -----------------------------------------------------------------------------------------------------------------

    private void initControl() {
        // In the layout editor none of the views below exist, which is why onLayout also returns
        // early in edit mode.
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
            return;
        }

        setScrollDirection(PPTheme.currentTheme().booleanForKey("Picker.VerticalLayout", true)
                ? PPDocumentPickerScrollDirections.Vertical
                : PPDocumentPickerScrollDirections.Horizontal);
        _fullSizeCovers = PPTheme.currentTheme().booleanForKey("Picker.ShowLargeCovers", false);

        // Seeded with the size at construction, normally 0x0, so the first real layout pass sees a
        // different size and runs layoutSubviews.
        lastLayoutSize.width = getWidth();
        lastLayoutSize.height = getHeight();

        // The order of this list matters: statusForDocument uses a document's state number as the
        // index into it.
        setLabelTitles(new ArrayList<String>(Arrays.asList(
                PPStringUtils.get(R.string.pugpig_label_docpicker_new),
                PPStringUtils.get(R.string.pugpig_label_docpicker_updated),
                PPStringUtils.get(R.string.pugpig_label_docpicker_authorising),
                PPStringUtils.get(R.string.pugpig_label_docpicker_downloading),
                PPStringUtils.get(R.string.pugpig_label_docpicker_processing),
                PPStringUtils.get(R.string.pugpig_label_docpicker_downloaded),
                PPStringUtils.get(R.string.pugpig_label_docpicker_clearing),
                PPStringUtils.get(R.string.pugpig_label_docpicker_requiresauthorisation)
        )));

        setScrollView(new ScrollView(getContext()));
        _scrollView.setId(R.id.documentPickerScrollView);
        _scrollView.setDelegate(this);
        // The scroll view fills the picker, and onLayout later lays it out at the picker's full
        // size.
        ViewUtils.addSubview(this, _scrollView, new Rect(0, 0, -1, -1));
        _scrollView.setBackgroundColor(Color.TRANSPARENT);

        _scrollView.setHorizontalScrollBarEnabled(false);
        _scrollView.setVerticalScrollBarEnabled(false);
        // Padding goes on the axis that does not scroll: top and bottom for horizontal scrolling,
        // left and right for vertical, each half of contentInset.
        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal)
            _scrollView.setPadding(0,contentInset / 2, 0, contentInset / 2);
        else
            _scrollView.setPadding(contentInset / 2, 0, contentInset / 2, 0);

        _showCoverButtons = PPTheme.currentTheme().booleanForKey("Picker.ShowButtons", true);
        _heroWidth = PPTheme.currentTheme().floatForKey("Picker.HeroWidth", 1f);

        // The source reports back through the documentPickerSource* callbacks of this class.
        setControlsManager((DocumentPickerSource) new DocumentPickerSource().init());
        _controlsManager.setDelegate(this);
        _controlsManager.setContext(getContext());

        // Registers the method named "authChangeNotification" for auth change notifications; the
        // method is named by string, so the two names must match.
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);

        _promoCarousel = new PromoCarousel(getContext());
        _promoCarousel.setId(R.id.documentPickerPromoCarousel);
        // The carousel height is 10% of the larger screen side, so it stays the same in both
        // orientations; a 1080x1920 screen gives 192 px.
        int maxSize = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        _promoCarousel.desiredHeight = (int)(maxSize * 0.1f);

        _promoCarousel.setLayoutParams(new RelativeLayout.LayoutParams(-1, _promoCarousel.desiredHeight));

        addView(_promoCarousel);
        resetPromoCarouselVisibility();
    }

    /**
     * Debounces auth changes: each notification cancels any pending refresh and schedules a new
     * one after a 0.2 delay, so a burst of notifications produces a single refresh.
     */
    private void authChangeNotification() {
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "refresh", null);
        Dispatch.performSelectorAfterDelay(this, "refresh", null, 0.2f);
    }

    /**
     * Saves the current offset first, so resetScrollPosition can return to it after the source has
     * re-rendered the covers.
     */
    private void refresh() {
        _storedLocation = _scrollView.contentOffset();
        if ((documents() != null ? documents().size() : 0) == 0)
            refreshNoDocuments();
        else {
            _controlsManager.refreshDocuments();
            _controlsManager.renderDocuments();
        }
    }

    // Called when the user switches orientation
    @Override
    protected void onLayout(boolean changed, int l,int t,int r,int b) {
        // Only a change of size triggers a relayout; later passes at the same size do no work.
        super.onLayout( changed, l, t, r, b);
        if (isInEditMode()) return;

        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();

        if (!lastLayoutSize.equals(tempLayoutSize)) {
            _scrollView.layout(0, 0, getWidth(), getHeight());

            if (_scrollDirection == PPDocumentPickerScrollDirections.Vertical) {
                float margin;
                // Picker.Width is the share of the width that covers may use, and the rest becomes
                // the inset. On a phone 1080 px wide with the default 0.8, the inset is floor(1080
                // - 864) = 216, which is 108 px per side.
                margin = PPTheme.currentTheme().floatForKey("Picker.Width", PPTheme.isPhone() ? 0.8f : 0.9f);
                int inset = (int)Math.floor(tempLayoutSize.width - (tempLayoutSize.width * margin));

                if (inset != contentInset) {
                    contentInset = inset;
                    _scrollView.setPadding(contentInset / 2, 0, contentInset / 2, 0);
                }
            }

            // layoutSubviews and the posted resize read availableWidth, so the padding has to be
            // updated before it runs.
            layoutSubviews();

            // The size is stored only after the layout work, so a later pass at this same size is
            // skipped.
            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
        }
    }

    // resizing and refreshing the documents is posted so it runs after the current layout pass
    private void layoutSubviews() {
        // style our container
        resetPromoCarouselVisibility();

        // While a placeholder exists, it is rebuilt for the new size instead of laying out covers.
        if (_noDocsView != null)
            refreshNoDocuments();
        else {
            // futher position our elements
            Handler h = new Handler();
            // refreshDocuments re-formats every container through
            // documentPickerSourceDidRefreshDocument, whose last call places the views.
            // resizeContent runs first with the current subview frames.
            h.post (new Runnable() {
                public void run(){
                    resizeContent();
                    _controlsManager.refreshDocuments();
                }
            });
        }
    }

    /**
     * Returns the length of one cover cell across the scroll axis: the available space minus the
     * gutters between cells, divided by the number of cells. Horizontal layout uses the height
     * below the carousel with at most 2 rows; vertical layout uses the width with up to 3 columns.
     * For example, width 920, 3 columns and gutter 10 give (920 - 20) / 3 = 300.
     */
    private float smallCoverSize(boolean largeCovers) {
        int columns;
        int available;

        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
            int carouselHeight = _promoCarousel.isHidden() ? 0 : _promoCarousel.desiredHeight;
            available = availableHeight() - carouselHeight;
            // Horizontal layout drops to a single row only when the height is below
            // cover_width_limit or large covers are on.
            columns = available < PPTheme.dimenResourceValueInPixels(R.dimen.cover_width_limit) || largeCovers ? 1 : 2;
        }
        else {
            available = availableWidth();
            if (available < PPTheme.dimenResourceValueInPixels(R.dimen.cover_height_limit) || largeCovers)
                columns = 1;
            else if (available < PPTheme.dimenResourceValueInPixels(R.dimen.cover_height_limit_large))
                columns = 2;
            else
                columns = 3;
        }
        return (available - ((columns - 1) * PPTheme.currentTheme().gridGutter())) / columns;
    }

    /**
     * Formats the first document at size 1 using the whole cross-axis length, and then, once the
     * view has been laid out, places the buy and subscribe buttons under the cover.
     */
    private void formatHeroView( final View view) {
        float dim;
        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
            int carouselHeight = _promoCarousel.isHidden() ? 0 : _promoCarousel.desiredHeight;
            dim = availableHeight() - carouselHeight;
        }
        else {
            dim = availableWidth();
        }

        formatView(view, dim, 1);

        if (_showCoverButtons && showHero) {
            // Posted because the widths of the cover and the buy button are known only after the
            // frames set by formatView take effect.
            view.post(new Runnable() {
                @Override
                public void run() {
                    PPTheme theme = PPTheme.currentTheme();
                    View coverView = view.findViewWithTag(1);
                    View buyButton = view.findViewWithTag(10);
                    View subButton = view.findViewWithTag(11);

                    if (coverView == null || buyButton == null || subButton == null)
                        return;

                    // The subscribe button is shown only in vertical layout and only when a
                    // subscription can be bought.
                    boolean showSubscribeButton = _scrollDirection == PPDocumentPickerScrollDirections.Vertical && PPPurchasesManager.sharedManager().canBuySubscription();
                    subButton.setVisibility(showSubscribeButton ? VISIBLE : GONE);

                    // With two buttons, each may take half the cover width less the scaled 16 gap:
                    // a 300 px cover with a 32 px scaled gap gives (300 - 32) / 2 = 134.
                    int maxWidth = (int)(showSubscribeButton
                                ? (coverView.getWidth() - theme.scaleToDisplayDensity(16f)) / 2f
                                : coverView.getWidth());

                    int buttonWidth = Math.min(buyButton.getWidth(), maxWidth);
                    int x;

                    // The subscribe button goes flush right and the buy button flush left. Without
                    // a subscribe button, the buy button keeps the frame that formatView gave it.
                    if (showSubscribeButton) {
                        x = coverView.getRight() - buttonWidth;
                        PPViewUtils.setViewFrame(subButton, new Rect(x, buyButton.getTop(), buttonWidth, buyButton.getHeight()));

                        x = coverView.getLeft();
                        PPViewUtils.setViewFrame(buyButton, new Rect(x, buyButton.getTop(), buttonWidth, buyButton.getHeight()));
                    }
                }
            });
        }
    }

    /**
     * Grid cells use size 2 and the hero uses size 1. The size only selects the hero width, the
     * hero status colours and a full-width container frame.
     */
    private void formatView (View view) {
        formatView(view, smallCoverSize(_fullSizeCovers), 2);
    }

    /**
     * Sets the frames of the container and its tagged children from dim, the cross-axis length.
     * Horizontally, dim is the container height: the image gets dim less the label and button
     * rows, and is three quarters as wide as it is tall. Vertically, the width comes from dim, the
     * image is width / 0.75 tall, cust centres the cover, and dim becomes the container height.
     * Returns the container's length along the scroll axis.
     */
    private float formatView (final View view, float dim, int size) {
        PPTheme theme = PPTheme.currentTheme();
        View coverContainer = view.findViewWithTag(1);
        ImageView imageView = (ImageView) coverContainer.findViewWithTag(2);
        View processingButton = view.findViewWithTag(6);
        Label editionLabel = (Label) view.findViewWithTag(3);
        PPProgressView statusLabel = (PPProgressView) view.findViewWithTag(9);

        float isize;
        float height = (int) theme.documentNameLabelHeight();
        float width;
        int gap = PPTheme.dimenResourceValueInPixels(R.dimen.cover_button_gap);
        int space = _showCoverButtons ? gap : 0;
        int buttonHeight = _showCoverButtons ? PPTheme.dimenResourceValueInPixels(R.dimen.cover_button_height) : 0;
        // height taken below the cover image by the label and the button
        float extra = gap + height + space + buttonHeight;
        float cust;
        int border = (int) theme.scaleToDisplayDensity(1f);

        // For example, dim 600 with extra 100 gives an image 500 tall and 375 wide, with no
        // centring offset.
        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
            isize = dim - extra;
            width = isize * 0.75f;
            cust = 0f;
        }
        else {
            // For example, a grid cell with dim 300 and a cover_width_limit of 250 gives width
            // 250, image height 333.33 and a centring offset of 25.
            if (size == 1)
                width = _heroWidth * dim;
            else
                width = Math.min(dim, PPTheme.dimenResourceValueInPixels(R.dimen.cover_width_limit));
            isize = width / 0.75f;
            cust = (dim - width) / 2f;
            dim = extra + isize;
        }

        // The button width is a theme dimension, or on phones the small-cover width. It is then
        // always capped to the cover width less one border on each side.
        int buttonWidth = 0;
        if (_showCoverButtons) {
            buttonWidth = PPTheme.dimenResourceValueInPixels(_scrollDirection == PPDocumentPickerScrollDirections.Horizontal ? R.dimen.cover_button_width_a : R.dimen.cover_button_width_b);
            if (PPTheme.isPhone()) {
                float coverSize = smallCoverSize(false);
                if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal)
                    buttonWidth = (int)((coverSize - extra) * 0.75f);
                else
                    buttonWidth = (int)Math.min(coverSize, PPTheme.dimenResourceValueInPixels(R.dimen.cover_width_limit));
            }
            buttonWidth = Math.min(buttonWidth, (int)width - border * 2);
        }

        // Style Edition Label.Cover
        editionLabel.setFont( theme.fontForKey("Picker.EditionLabel.Font", 14f) );
        // The automatic theme colour picks a text colour that contrasts with the picker
        // background.
        int editionTextColor = theme.colorForKey("Picker.EditionLabel.TextColor");
        editionLabel.setTextColor( editionTextColor == kPPThemeAutomaticColor ? PPColorUtils.textColorForBackgroundColor (theme.colorForKey("Picker.BackgroundColor")) : editionTextColor );

        // In vertical layout, the hero and large covers get the full available width; every other
        // container is exactly as wide as its cover.
        int newWidth = (_scrollDirection == PPDocumentPickerScrollDirections.Vertical && (_fullSizeCovers || size==1) ? availableWidth() : (int)width);
        
        ViewUtils.setViewFrame(view, new Rect(0, 0, newWidth, dim));
        ViewUtils.setViewFrame(coverContainer, new Rect(cust, 0, width, isize));
        ViewUtils.setViewFrame(imageView, new Rect(0, 0, width, isize));
        float pw = theme.scaleToDisplayDensity(24f);
        // The processing indicator is a square of side 2 * pw, centred in the container.
        ViewUtils.setViewFrame(processingButton, new Rect(width/2f-pw, dim/2f-pw, pw*2, pw*2));
        ViewUtils.setViewFrame(editionLabel, new Rect(cust , gap + isize, width, height));

        int bgc = theme.colorForKey(size == 1 ? "Picker.HeroStatusLabel.BackgroundColor" : "Picker.EditionStatusLabel.BackgroundColor" );
        int textColor = theme.colorForKey(size == 1 ? "Picker.HeroStatusLabel.TextColor" : "Picker.EditionStatusLabel.TextColor");
        textColor = textColor == kPPThemeAutomaticColor ? PPColorUtils.textColorForBackgroundColor(bgc) : textColor;
        // The document is looked up through the source, so the container must already be
        // registered there.
        Document doc = _controlsManager.documentForView(view);
        String statusLabelText = statusForDocument(doc);

        statusLabel.setCornerRadius( (int) theme.buttonCornerRadius() );
        statusLabel.setBackgroundColor(bgc);
        statusLabel.setTrackImage(PPColorUtils.highlightColorForColor(bgc));
        statusLabel.setTextColor(textColor);

        if (_showCoverButtons) {
            Button buyButton = (Button) view.findViewWithTag(10);
            // The buy button sits under the edition label, inset by the border.
            // updatePrimaryButton then copies its frame onto the progress view.
            PPViewUtils.setViewFrame(buyButton, new Rect(cust + border, isize + height + space - border*2, buttonWidth, buttonHeight));
            updatePrimaryButton(buyButton, doc, statusLabel);
        }
        else {
            // STATUS LABEL :pp-statuslabel:
            Label statusLabelView = (Label) view.findViewWithTag(7);
            statusLabelView.setText(statusLabelText);
            formatPrice(statusLabelView, statusLabel, width, isize);

            statusLabelView.setBackgroundColor(bgc);
            statusLabelView.setTextColor(textColor);
            int pad = (int)theme.scaleToDisplaySize(5f);
            statusLabelView.setPadding(pad, pad, pad, pad);

            ((Label)view.findViewWithTag(8)).setVisibility(INVISIBLE);
        }

        // move it now we know the answer
        view.measure(view.getWidth(), view.getHeight());
        // Centres the container across the scroll view's height by adding half the spare height to
        // its top; a scroll view 800 tall and a view 600 tall give 100.
        float y = ((float)_scrollView.getHeight() - view.getHeight()) * 0.5f;
        PPViewUtils.setViewFrame(view, new Rect(view.getLeft(), y + view.getTop(), view.getWidth(), view.getHeight()));
        return _scrollDirection != PPDocumentPickerScrollDirections.Horizontal ? dim : width;
    }

    /**
     * Sizes the label to its text, with the height limited to one line (the size of "jP" laid out
     * unbounded) and the width limited to the container less three spaces. The label and the
     * progress view then get the same frame near the bottom-right of the cover. With space 10 and
     * text 80x20, the frame is 100x30 at x = containerWidth - 99 and y = containerHeight - 45.
     */
    private void formatPrice(Label label, PPProgressView progress, float containerWidth, float containerHeight) {
        float space = PPTheme.currentTheme().scaleToDisplaySize(10f);
        Size r = PPStringUtils.stringSizeWithLabel(label.getText(), label, new Size(
                containerWidth - (space * 3), PPStringUtils.stringSizeWithLabel("jP", label, new Size(Float.MAX_VALUE, Float.MAX_VALUE)).height) );

        Rect frm = new Rect(
                containerWidth - (r.width+(space*2)) + 1f,
                containerHeight - (r.height + space) * 1.5f,
                r.width + (space * 2),
                r.height + space );

        ViewUtils.setViewFrame(label, frm);
        ViewUtils.setViewFrame(progress, frm);
    }

    /**
     * The content size is the union of all scroll subviews plus the outer gutter along the scroll
     * axis, and never less than the available size; across the axis it equals the available size.
     * For example, subviews spanning 2000 with gutter 20 and available width 1000 give 2020. The
     * closing render then re-evaluates cover visibility against the new extent.
     */
    private void resizeContent(){
        PPTheme theme = PPTheme.currentTheme();
        Rect box = new Rect();
        int subviewCount = _scrollView.numberOfSubviews();
        for (int i = 0; i < subviewCount; i++) {
            View v = _scrollView.subviewAtIndex(i);
            Rect vr = new Rect(v.getX(), v.getY(), v.getWidth(), v.getHeight());
            box = PPViewUtils.rectUnion(box, vr);
        }
        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal)
            _scrollView.setContentSize( new Size(Math.max((box.size.width + theme.outerGutter()),
                    availableWidth()), availableHeight()) );
        else
            _scrollView.setContentSize( new Size( availableWidth(), Math.max((box.size.height + theme.outerGutter()),
                    availableHeight())) );

        // redisplay once positioned
        _controlsManager.renderDocuments();
    }

    /**
     * The visible rect is given negative insets of twice the picker's width and height, so covers
     * somewhat outside the viewport count as visible and are kept rendered.
     */
    private boolean shouldShowView(View view) {
        Rect r = new Rect(0, 0, getWidth(), getHeight());
        Rect extendedVisibleRect = PPViewUtils.rectInset(r, r.size.width * -2f, r.size.height * -2f);
        Rect viewRect = PPViewUtils.convertRect(this, new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()), _scrollView);
        return PPViewUtils.rectIntersectsRect( extendedVisibleRect, viewRect );
    }

    // This methods handles the positioning of elements in our grid [promos and covers]
    private void placeViews() {
        // Remove all our promos from our scroll view, we will readd when placing the current ones
        if (promoSlots() != null)
            for (PromoSlot slot : promoSlots())
                PPViewUtils.removeFromSuperView(slot);

        PPTheme theme = PPTheme.currentTheme();
        FloatRef flexOffset = new FloatRef();
        FloatRef fixtOffset = new FloatRef();

        // New regions are made for every pass. In vertical layout, the carousel band at the top is
        // counted as covered, so the hero and first row start below it.
        setPromosRegion(new Region());
        setCoversRegion(new Region());

        if (!_promoCarousel.isHidden() && _scrollDirection == PPDocumentPickerScrollDirections.Vertical) {
            coversRegion().addRect(new Rect(0, 0, availableWidth(), _promoCarousel.desiredHeight));
        }

        if (documentViews() != null) {
            // flexStep is the last cover's length along the scroll axis, and is how far the offset
            // advances when a row or column wraps.
            float flexStep = 0f;

            // countPos counts the covers placed so far, promoPos indexes the next promo slot, and
            // bannerSpace records countPos at the moment the last promo was placed.
            int countPos = 0;
            int promoPos = 0;
            int bannerSpace = 0;

            for (View v : documentViews()) {

                // measure our pubView, keep track of orientation and content dimensions
                updateGridDimsWithView(v);

                // place banner
                if (heroPromo() != null && v == documentViews().get(0)) {
                    // gridFixtDim and gridFlexDim come from the first cover here, so grid-based
                    // hero spans use its size. The hero starts one outer gutter past the covered
                    // region at cross offset 0, and its area is added to both regions, so later
                    // cells avoid it and start after it.
                    float heroFixtDim = fixtDimForPromo(heroPromo());
                    float heroFlexDim = flexDimForPromo(heroPromo(), heroFixtDim);
                    ViewUtils.setViewFrame(heroPromo(), realignedRectWithRect(new Rect(coversRegion().getMaxY() + theme.outerGutter(), 0f, heroFlexDim, heroFixtDim)) );

                    promosRegion().addRect(new Rect(heroPromo().getLeft(),heroPromo().getTop(),heroPromo().getWidth(),heroPromo().getHeight()));
                    coversRegion().addRect(new Rect(heroPromo().getLeft(), heroPromo().getTop(), heroPromo().getWidth(), heroPromo().getHeight()));
                }

                // --- BEGIN EDITION PLACEMENT --
                // place any promos that are due, then place this cover once
                boolean retryCoverAfterPromo = true;
                // Each pass places at most one promo that is due and loops again; once no promo is
                // due, the cover is placed and the loop ends. With spacings 2 and 3, the first
                // promo goes before cover 3 and the second before cover 6. Promos that are not yet
                // due after the last cover are not placed, and no promo goes before the first
                // cover.
                while (retryCoverAfterPromo) {
                    retryCoverAfterPromo = false;
                    if (promoSlots() != null && countPos != 0 && promoPos < promoSlots().size()) {
                        PromoSlot promo = promoSlots().get(promoPos);

                        if (promo.spacing() <= countPos - bannerSpace) {
                            // Were here, our spacing is ready and we have a banner to use
                            float fixtDim = fixtDimForPromo(promo);
                            float flexDim = flexDimForPromo(promo, fixtDim);
                            // A promo that would overflow the cross axis starts a new row or
                            // column, advanced by the last cover's length plus a gutter.
                            if ((fixtOffset.value + fixtDim) > maxFixtDim()) {
                                fixtOffset.value = 0f;
                                flexOffset.value += theme.gridGutter() + flexStep;
                            }

                            Rect location = findLocation(flexOffset, fixtOffset, flexDim, fixtDim);

                            promosRegion().addRect(location);
                            scrollView().addView(promo);

                            ViewUtils.setViewFrame(promo, location);

                            // Spacing for the next promo is counted from this point.
                            bannerSpace = countPos;
                            promoPos ++;

                            retryCoverAfterPromo = true;
                            // Goes back round to check whether the next promo is also due before
                            // the cover is placed.
                            continue;
                        }
                    }

                    // NO BANNER CASE:

                    // this view has a new position
                    if ((fixtOffset.value + gridFixtDim()) > maxFixtDim()) {
                        fixtOffset.value = 0f;
                        flexOffset.value += flexStep + theme.gridGutter();
                    }

                    Rect location = findLocation(flexOffset, fixtOffset, gridFlexDim(), gridFixtDim());
                    coversRegion().addRect(location);

                    ViewUtils.setViewFrame(v, location);

                    // Covers fill the cross axis and then wrap. With available width 920, covers
                    // 300 wide and gutter 10, offsets 0, 310 and 620 fit; the fourth would start
                    // at 930, and 930 + 300 > 920, so it wraps.
                    fixtOffset.value += gridFixtDim() + theme.gridGutter();
                    flexStep = gridFlexDim();
                    countPos ++;

                    // -- END EDITION PLACEMENT
                }
            }
        }

        // Cleared when the pass ends, so findLocation, which reads both regions, is only
        // meaningful inside placeViews.
        setPromosRegion(null);
        setCoversRegion(null);
        setGridFixtDim(0f);
        setGridFlexDim(0f);
    }

    /**
     * Reads the view's current frame, so it must run after formatView has sized the view. Flex is
     * the length along the scroll axis and fixt is the length across it.
     */
    private void updateGridDimsWithView(View v) {
        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
            setGridFlexDim(v.getWidth());
            setGridFixtDim(v.getHeight());
        }
        else {
            setGridFlexDim(v.getHeight());
            setGridFixtDim(v.getWidth());
        }
    }

    /**
     * Returns the frame at the given offsets after stepping past any promo it overlaps, and
     * updates both offsets in place through their FloatRefs so that placeViews continues from the
     * new position.
     */
    private Rect findLocation(FloatRef flex, FloatRef fixt, float flexSize, float fixtSize) {
        float margin;
        PPTheme theme = PPTheme.currentTheme();
        Rect frame = realignedRectWithRect(new Rect(flex.value, fixt.value, flexSize, fixtSize));

        // Check if position is conflicted with banner
        while (promosRegion().intersectsWithRect(frame)) {
            // Each step moves one cover cell across the axis and wraps when the next cell would
            // overflow. The loop ends once the frame clears every promo.
            fixt.value += gridFixtDim() + theme.gridGutter();
            if ((fixt.value + gridFixtDim()) > maxFixtDim()) {
                fixt.value = 0f;
                flex.value += gridFlexDim() + theme.gridGutter();
            }
            frame = realignedRectWithRect(new Rect(flex.value, fixt.value, flexSize, fixtSize));
        }

        margin = theme.gridGutter();

        // At the start of a row or column, the flex offset is capped to one gutter past the
        // promos, then raised to at least one gutter past the covers and at least the outer
        // gutter. With flex 620, promos ending at 400, covers ending at 600 and gutter 10:
        // min(620, 410) = 410, then max(410, 610) = 610.
        if (fixt.value == 0f) {
            if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
                flex.value = Math.min(flex.value, promosRegion().getMaxX() + margin);
                flex.value = Math.max(flex.value, coversRegion().getMaxX() + margin);
                flex.value = Math.max(flex.value, theme.outerGutter());
                frame.origin.x = flex.value;
            }
            else {
                flex.value = Math.min(flex.value, promosRegion().getMaxY() + margin);
                flex.value = Math.max(flex.value, coversRegion().getMaxY() + margin);
                flex.value = Math.max(flex.value, theme.outerGutter());
                frame.origin.y = flex.value;
            }
        }

        return frame;
    }

    /**
     * The available length across the scroll axis. It limits each row or column and caps promo
     * sizes.
     */
    private float maxFixtDim() {
        return scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ? availableHeight() : availableWidth();
    }

    /**
     * A layout span of 0 fills the whole cross axis; otherwise the promo takes n cells plus n - 1
     * gutters, capped at the cross axis. Two cells of 300 with gutter 10 give 610.
     */
    private int fixtDimForPromo(PromoSlot promo) {
        PPTheme theme = PPTheme.currentTheme();
        int layoutSize = scrollDirection() == PPDocumentPickerScrollDirections.Horizontal
                ? promo.layoutHeight()
                : promo.layoutWidth();
        float h = layoutSize == 0
                ? maxFixtDim()
                : (layoutSize * gridFixtDim()) + (layoutSize - 1) * theme.gridGutter();
        return (int)((h > maxFixtDim()) ? maxFixtDim() : h);
    }

    /**
     * A layout span of 0 keeps the promo's own aspect ratio for the given cross size; otherwise
     * the promo takes n cover lengths plus n - 1 gutters along the axis.
     */
    private int flexDimForPromo(PromoSlot promo, float fixtDimForPromo) {
        PPTheme theme = PPTheme.currentTheme();
        int layoutSize = scrollDirection() == PPDocumentPickerScrollDirections.Horizontal
            ? promo.layoutWidth()
            : promo.layoutHeight();
        float h = layoutSize == 0
            ? ((scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) ? promo.promoWidthForHeight(fixtDimForPromo) : promo.promoHeightForWidth(fixtDimForPromo))
            : (layoutSize * gridFlexDim()) + (layoutSize - 1) * theme.gridGutter();
        return (int)h;
    }

    /**
     * Layout is computed as if scrolling horizontally (x along the axis, y across it), and for
     * vertical scrolling the axes are swapped: (100, 20, 300, 400) becomes (20, 100, 400, 300).
     */
    private Rect realignedRectWithRect(Rect frame) {
        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal)
            return frame;
        else
            return new Rect(frame.origin.y, frame.origin.x, frame.size.height, frame.size.width);
    }


// -----------------------------------------------------------------------------------------------------------------
//       ______     ______     __   __     ______     ______     ______     ______     ______
//      /\  __ \   /\  ___\   /\ \ / /    /\  == \   /\  ___\   /\  == \   /\  ___\   /\  ___\
//      \ \ \/\ \  \ \ \____  \ \ \-./\   \ \  __<   \ \  __\   \ \  __<   \ \  __\   \ \___  \
//       \ \_____\  \ \_____\  \ \_\ \ \_\  \ \_\ \_\  \ \_____\  \ \_\ \_\  \ \_____\  \/\_____\
//        \/_____/   \/_____/   \/_/  \/_/   \/_/ /_/   \/_____/   \/_/ /_/   \/_____/   \/_____/
//
// -----------------------------------------------------------------------------------------------------------------

    public void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource pickerSource, Document document, View container) {
        // Called once for each container the source creates. It observes the document, adds the
        // container to the scroll view and builds its controls by tag: a buy button (10) and an
        // optional subscribe button (11), or a status label (7) and a description (8), plus a
        // progress view (9) that replaces tag 5. The first call also removes the placeholder. The
        // delegate is told last, after the tags it might look up exist.
        if (_noDocsView != null) {
            ((ViewGroup)(_noDocsView.getParent())).removeView(_noDocsView);
            setNoDocsView(null);
        }

        PPTheme theme = PPTheme.currentTheme();

        // These observers pair with the removals in documentPickerSourceDidRemoveDocument, and
        // their changes arrive in observeValueForKeyPath.
        document.addObserver(this, "state", 0, null);
        document.addObserver(this, "downloadProgress", 0, null);

        _scrollView.addView(container);

        // STYLE the inital progress
        View processingButton = container.findViewWithTag(6);
        PPViewUtils.replaceViewWithParams(processingButton, new PPProgressBar(getContext()));

        container.setBackgroundColor(Color.TRANSPARENT);

        // IMAGE on cover
        ViewGroup coverView = (ViewGroup) container.findViewWithTag(1);
        coverView.setBackgroundColor(Color.TRANSPARENT);
        // The cover and the buy button share coverTapped, which tells them apart by whether the
        // tapped view is a TextView.
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coverTapped(v);
            }
        });
        if (coverLongClick!=null) {
            coverView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return coverLongClick(v);
                }
            });
        }
        ImageView imageView = (ImageView) container.findViewWithTag(2);

        // from API level 21, swap the cover image for one with a ripple foreground
        if (Build.VERSION.SDK_INT>=21) {
            ViewGroup replacer = (ViewGroup)imageView.getParent();
            int i = replacer.indexOfChild(imageView);
            RippleImageView replacementTarget = new RippleImageView(getContext());
            // The replacement keeps tag 2, so formatView, coverTapped and the refresh callback
            // still find the image.
            replacementTarget.setTag(2);
            replacementTarget.setLayoutParams(imageView.getLayoutParams());
            replacementTarget.setForegroundResource(R.drawable.ripple_image);
            replacer.removeView(imageView);
            replacer.addView(replacementTarget, i);
            imageView = replacementTarget;
        }
        imageView.setBackgroundColor(Color.TRANSPARENT);

        // STYLE the "edition label" meta
        Label editionLabel = (Label) container.findViewWithTag(3);
        editionLabel.setGravity(Gravity.START);
        editionLabel.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);

        // The image's accessibility description is the edition label text.
        imageView.setContentDescription( editionLabel.getText() );
        
        Font fnt = theme.fontForKey("Picker.EditionStatusLabel.Font");

        if (_showCoverButtons) {
            // The initial 120 wide frame is a placeholder; formatView resizes the button on every
            // refresh.
            Button buyButton = theme.buttonWithName("Picker.ActionButton", new Rect(0, 0, theme.scaleToDisplayDensity(120f), theme.buttonHeight()), theme.colorForKey("Picker.BackgroundColor"));
            buyButton.setTag(10);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    coverTapped(v);
                }
            });
            ((ViewGroup)container).addView(buyButton);

            // Added to the container but left GONE; only formatHeroView, which runs for index 0,
            // may show it.
            if (showHero) {
                Button subButton = theme.buttonWithName("Picker.SubscribeButton", new Rect(0, 0, theme.scaleToDisplayDensity(120f), theme.buttonHeight()), theme.colorForKey("Picker.BackgroundColor"));
                subButton.setTag(11);
                subButton.setText(PPStringUtils.get(R.string.pugpig_button_docpicker_subscribe));
                subButton.setVisibility(View.GONE);
                subButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subscribeTapped();
                    }
                });
                ((ViewGroup)container).addView(subButton);
            }
            // In this branch the progress view goes in the container, while the status-label
            // branch puts it inside the cover.
            createProgressBar(container, (ViewGroup)container, fnt);
        }
        else {
            // status label
            Label statusLabel = new Label(getContext());
            statusLabel.setFont(fnt);
            statusLabel.setGravity(Gravity.CENTER);
            statusLabel.setTag(7);
            statusLabel.setMaxLines(1);
            statusLabel.setEllipsize(TextUtils.TruncateAt.END);
            // Placeholder frame; formatPrice sizes and places the label whenever the container is
            // formatted or the state changes.
            ViewUtils.addSubview(coverView, statusLabel, new Rect(0,0,100,100));

            createProgressBar(container, coverView, fnt);

            Label purchaseInfo = theme.labelWithName("Picker.Description", 12f, theme.colorForKey("Picker.BackgroundColor"));
            purchaseInfo.setMaxLines(0);
            purchaseInfo.setGravity(Gravity.START);
            purchaseInfo.setBackgroundColor(Color.TRANSPARENT);
            purchaseInfo.setTag(8);
            ((ViewGroup) container).addView(purchaseInfo);

            purchaseInfo.setText(document.description());
            purchaseInfo.setVisibility(View.GONE);
        }

        // COVER Stale download button - remove
        Button updateButton = (Button) container.findViewWithTag(4);
        // The template's tag 4 view is removed when present.
        if (updateButton != null)
            ((ViewGroup)updateButton.getParent()).removeView(updateButton);

        if (_delegate != null)
            _delegate.documentPickerDidAddControlsForDocument(this, document, container);
    }

    /**
     * Removes the tag 5 view and adds a hidden PPProgressView, tagged 9, showing title index 3
     * (downloading). refreshProgressForDocument shows it while the document's state is 3.
     */
    private void createProgressBar(View container, ViewGroup coverView, Font fnt) {
        View button = container.findViewWithTag(5);
        PPViewUtils.removeFromSuperView(button);

        PPProgressView pg = new PPProgressView(getContext());
        pg.setTag(9);
        pg.setFont(fnt);
        pg.setText(_labelTitles.get(3));
        pg.setGravity(Gravity.CENTER);
        ViewUtils.addSubview(coverView, pg, new Rect(0,0,100,100));

        pg.setVisibility(GONE);
    }

    /**
     * Called for each document, in list order, during a refresh. Index 0 starts a new
     * documentViews list, dropping the views of the previous pass; the last index triggers
     * placement, content sizing and the scroll restore. This relies on index 0 being refreshed
     * first in each pass.
     */
    public void documentPickerSourceDidRefreshDocument(DocumentPickerSource pickerSource, Document document, View container) {
        int index = _controlsManager.documents().indexOf(document);
        if (index == 0) {
            if (showHero)
                formatHeroView(container);
            else
                formatView(container);
            setDocumentViews(new ArrayList<View>(Collections.singletonList(container)));
        }
        else {
            formatView(container);
            documentViews().add(container);
        }

        // this restricts rendering to only the visible elements
        container.setVisibility( !shouldShowView(container)
            ? GONE
            : VISIBLE );

        // last item, we've formatted all the views
        if (index == _controlsManager.documents().size() - 1) {
            placeViews();
            resizeContent();
        }

        // The selected cover is found here, so resetScrollPosition, which runs below for the last
        // document, has a cover to work with.
        if (document == _selectedDocument) {
            _selectedCover = (ImageView) container.findViewWithTag(2);
            _selectedCover.setImageBitmap(_selectedDocument.coverImage());
        }

        // Something outside has asked to keep updated, fire off the event
        if (_delegate != null)
            _delegate.documentPickerDidRefreshDocument(this, document, container);

        // Runs after placeViews and resizeContent, so the content size it clamps against is
        // current.
        if (index == _controlsManager.documents().size() - 1)
            resetScrollPosition();
    }

    private void resetScrollPosition() {
        // now we simply move it to the meta location where _selectedCover is.
        // we reset our actual scrollview location, to how it would be had it been restored
        if (_selectedCover != null) {
            Rect sb = PPViewUtils.bounds(_scrollView);
            sb.origin.x = _scrollView.contentOffset().x;
            sb.origin.y = _scrollView.contentOffset().y;

            // make it so:
            Point position = new Point(_selectedCover.getLeft() + _selectedCover.getWidth() * 0.5f, _selectedCover.getTop() - _selectedCover.getHeight() * 0.5f);
            // Only the stored offset along the scroll axis is used, and it is clamped so it cannot
            // pass the end of the content: a stored y of 5000, content height 3000 and view height
            // 800 give 2200.
            if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
                position.y = 0 ;
                position.x = _storedLocation.x;
                position.x = Math.min(position.x, _scrollView.contentSize().width - PPViewUtils.bounds(_scrollView).size.width);
            }
            else {
                position.x = 0;
                position.y = _storedLocation.y;
                position.y = Math.min(position.y, _scrollView.contentSize().height - PPViewUtils.bounds(_scrollView).size.height);
            }

            // now we ask the _scrollView to move to the desired place
            _scrollView.setContentOffset(position);
            // Stores the offset the scroll view actually accepted.
            _storedLocation = _scrollView.contentOffset();
        }
    }

    /**
     * Visibility is re-evaluated before each render, for example after scrolling, so covers far
     * outside the viewport stay GONE. The delegate is given 0 as its last argument.
     */
    public void documentPickerSourceWillRenderDocument(DocumentPickerSource pickerSource, Document document, View container) {
        // this restricts rendering to only the visible elements
        container.setVisibility( !shouldShowView(container)
            ? GONE
            : VISIBLE );
        if (_delegate != null)
            _delegate.documentPickerWillRenderDocument(this, document, container, 0f);
    }

    /**
     * Undoes the observers and click listeners set when the controls were added. Without a
     * delegate the view is always removed; a delegate keeps it by returning false.
     */
    public void documentPickerSourceDidRemoveDocument(DocumentPickerSource pickerSource, Document document, View container) {
        document.removeObserver(this, "state");
        document.removeObserver(this, "downloadProgress");

        View coverView = container.findViewWithTag(1);
        coverView.setOnClickListener(null);
        if (_showCoverButtons) {
            Button buyButton = (Button) container.findViewWithTag(10);
            if (buyButton != null)
                buyButton.setOnClickListener(null);
            if (showHero) {
                Button subButton = (Button) container.findViewWithTag(11);
                if (subButton != null)
                    subButton.setOnClickListener(null);
            }
        }

        // the delegate decides whether the view is removed; without a delegate it always is
        boolean remove = _delegate == null || _delegate.documentPickerDidRemoveDocument(this, document, container);
        // removeViewInLayout removes the child without requesting a new layout pass.
        if (remove)
            _scrollView.removeViewInLayout(container);
    }

// -----------------------------------------------------------------------------------------------------------------
//       ______     ______   ______     __  __     ______   ______     ______     ______
//      /\  __ \   /\__  _\ /\  __ \   /\ \_\ \   /\  == \ /\  ___\   /\  == \   /\  ___\
//      \ \ \/\ \  \/_/\ \/ \ \  __ \  \ \____ \  \ \  _-/ \ \  __\   \ \  __<   \ \___  \
//       \ \_____\    \ \_\  \ \_\ \_\  \/\_____\  \ \_\    \ \_____\  \ \_\ \_\  \/\_____\
//        \/_____/     \/_/   \/_/\/_/   \/_____/   \/_/     \/_____/   \/_/ /_/   \/_____/
//
// -----------------------------------------------------------------------------------------------------------------

    public void observeValueForKeyPath(String keyPath, Object obj, Dictionary change, Object context) {
        // "state" updates the button or status label of the matching container, "downloadProgress"
        // updates its progress view, and any other key triggers a full refresh.
        Document document = (Document) obj;

        if (keyPath.equals("state")) {
            // Need to be sure about which doc we are updating, and adjust the price label
            View view = controlsManagerViewForDocument(document);
            // There is no view when the document is not currently in the source's lists.
            if (view != null) {
                PPProgressView statusLabel = (PPProgressView) view.findViewWithTag(9);

                if (_showCoverButtons) {
                    Button b = (Button) view.findViewWithTag(10);
                    updatePrimaryButton(b, document, statusLabel);
                }
                else {
                    Size coverSize = new Size(view.findViewWithTag(1).getWidth(), view.findViewWithTag(1).getHeight());
                    Label statusLabelView = (Label) view.findViewWithTag(7);
                    statusLabelView.setText(statusForDocument(document));
                    formatPrice(statusLabelView, statusLabel, coverSize.width, coverSize.height);
                    // The progress view is shown only in state 3, whose title is "downloading".
                    statusLabel.setVisibility(document.state() == 3 ? View.VISIBLE : View.GONE);
                }
            }
        }
        else if (keyPath.equals("downloadProgress")) {
            refreshProgressForDocument(document);
        }
        else
            refresh();
    }

    /**
     * In states 2, 3, 4 and 6 (authorising, downloading, processing and clearing, by the title
     * list) the button is hidden and the progress view shows the status in capitals; in every
     * other state the button shows the text.
     */
    private void updatePrimaryButton(Button buyButton, Document document, PPProgressView statusLabel) {
        String text = statusForDocument(document);
        if (document.state() == 3
                || document.state() == 2
                || document.state() == 4
                || document.state() == 6) {
            buyButton.setVisibility(View.GONE);
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText(text);
            statusLabel.setAllCaps(true);
        }
        else {
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setText(text);
            statusLabel.setVisibility(View.GONE);
        }
        // The frame is copied even when the button is hidden, so the button and the progress view
        // always occupy the same spot.
        PPViewUtils.setViewFrame(statusLabel, PPViewUtils.getViewFrame(buyButton));
    }

    /**
     * Runs on every progress change. Visibility follows the state, so the progress view hides once
     * the document leaves state 3.
     */
    private void refreshProgressForDocument(Document document) {
        View view = controlsManagerViewForDocument(document);
        if (view != null) {
            PPProgressView progressView = (PPProgressView) view.findViewWithTag(9);
            if (progressView != null) {
                progressView.setVisibility(document.state() == 3 ? View.VISIBLE : View.GONE);
                progressView.setProgress(document.downloadProgress());
            }
        }
    }

    /**
     * Finds the document by reference in documents() and returns the view at the same index, or
     * null when it is not found or there are no views.
     */
    private View controlsManagerViewForDocument(Document document) {
        ArrayList<View> views = _controlsManager.views();
        ArrayList<Document> docs = (ArrayList) _controlsManager.documents();

        // align index
        if (views != null) {
            for (int i = 0; i < docs.size(); i++) {
                if (document == docs.get(i))
                    return views.get(i);
            }
        }

        return null;
    }

    /**
     * In button mode, the text is the price when the document is not a draft, needs authorisation,
     * is not purchased and can be bought singly. Otherwise it is the draft text, "downloaded" for
     * states 1 and 5, or "get".
     */
    private String statusForDocument(Document document) {
        int state = document.state();

        if (_showCoverButtons) {
            boolean showPrice = !document.isDraft()
                    && document.requiresAuthorisation()
                    && !document.isPurchased()
                    & PPPurchasesManager.sharedManager().canBuySingleDocument(document);

            return showPrice
                    ? PPPurchasesManager.sharedManager().priceStringForDocument(document)
                    : document.isDraft()
                    ? PPStringUtils.get(R.string.pugpig_label_docpicker_isdraft)
                    : (state == 5 || state == 1)
                    ? PPStringUtils.get(R.string.pugpig_label_docpicker_downloaded)
                    : PPStringUtils.get(R.string.pugpig_label_docpicker_get);
        }
        else {
            // In label mode, a description is built only for drafts in state 0 or 5 and for
            // unauthorised documents in state 0. In every other case, or when the description is
            // empty, the title for the state is used.
            String description = null;

            if (document.isDraft() && (document.state() == 0 || document.state() == 5)) {
                description = PPStringUtils.get(R.string.pugpig_label_docpicker_isdraft);
            }
            else if (document.state() == 0 && document.requiresAuthorisation()) {
                if (document.isPurchased())
                    description = PPStringUtils.get(R.string.pugpig_label_docpicker_isauthorised);
                else if (PPDocumentUtils.hasPreview(document))
                    description = PPStringUtils.get(R.string.pugpig_label_docpicker_preview);
                else {
                    if (!PPPurchasesManager.sharedManager().canBuySingleDocument((document)) && PPPurchasesManager.sharedManager().canLogin())
                        description = PPStringUtils.get(R.string.pugpig_label_docpicker_login);
                    else {
                        description = PPPurchasesManager.sharedManager().priceStringForDocument(document);
                        // Index 7 is the "requires authorisation" title, and it appears only when
                        // the price string comes back empty.
                        state = 7; //show 'requires auth'
                    }
                }
            }

            // The state indexes the eight titles, so only states 0 to 7 have a label here.
            if (description == null || description.trim().equals(""))
                description = _labelTitles.get(state);

            return description;
        }
    }

    /**
     * Both kinds of tap select the document. A buy-button tap (a TextView) fires event 1024; a
     * cover tap first stores the cover's image for the scroll restore and then fires event 2.
     */
    private void coverTapped(View view) {
        setSelectedDocument(_controlsManager.documentForView(view));

        if (view instanceof TextView)
            sendActionsForControlEvents(UIControlEventPrimaryActionTriggered);
        else {
            _selectedCover = (ImageView) view.findViewWithTag(2);
            // touch up inside
            sendActionsForControlEvents(2);
        }
    }

    private void subscribeTapped() {
        PPPurchasesManager.sharedManager().buySubscription();
    }

    /**
     * Always reports the long click as consumed.
     */
    private boolean coverLongClick(Object viewObject) {
        View view=(View)viewObject;
        coverLongClick.run(_controlsManager.documentForView(view));
        return true;
    }

// -----------------------------------------------------------------------------------------------------------------
//       ______   ______     ______     ______   ______     __         ______
//      /\__  _\ /\  ___\   /\  __ \   /\__  _\ /\  ___\   /\ \       /\  ___\
//      \/_/\ \/ \ \  __\   \ \  __ \  \/_/\ \/ \ \  __\   \ \ \____  \ \___  \
//         \ \_\  \ \_____\  \ \_\ \_\    \ \_\  \ \_____\  \ \_____\  \/\_____\
//          \/_/   \/_____/   \/_/\/_/     \/_/   \/_____/   \/_____/   \/_____/
//
// -----------------------------------------------------------------------------------------------------------------

    // a document picker may be setup with no documents -> fill content with a loading container
    private void refreshNoDocuments() {
        // Rebuilds the placeholder. A null list gets a centred spinner 40 scaled units square; a
        // non-null list with no hero promo and a non-empty message gets a rounded translucent
        // panel. If neither case applies, no placeholder remains.
        PPTheme theme = PPTheme.currentTheme();
        if (_noDocsView != null) {
            ((ViewGroup)_noDocsView.getParent()).removeView(_noDocsView);
            setNoDocsView(null);
        }

        if (documents() == null) {
            // no document list yet, show a progress spinner
            PPProgressBar view = new PPProgressBar(getContext());
            view.setId(R.id.documentPickerNoDocsProgress);

            Rect r = new Rect();
            r.size = new Size(
                    PPTheme.currentTheme().scaleToDisplayDensity(40f),
                    PPTheme.currentTheme().scaleToDisplayDensity(40f));
            r.origin.x = (getWidth() - r.size.width) / 2f;
            r.origin.y = (getHeight() - r.size.height) / 2f;
            ViewUtils.addSubview(this, view, r, 45);

            setNoDocsView(view);
        }

        if (_heroPromo == null && documents() != null && _blankErrorMessage != null && _blankErrorMessage.length() > 0) {
            Rect sz = new Rect(0, 0, getWidth(), getHeight());
            float maxHeight = sz.size.height ;
            float maxWidth = sz.size.width * 0.8f;
            // Black at alpha 63 out of 255, about a quarter opacity.
            int backgroundColor = Color.argb(63, 0, 0, 0);
            Font font = theme.fontForKey("Picker.NoDocumentsMessage.Font", 22f);
            String message = _blankErrorMessage;

            // The padding is 3.2% of the height but at least 14; a height of 800 gives 25.6.
            float gutter = Math.max(0.032f * maxHeight, 14f);

            Size textSize = StringUtils.stringSizeWithFont(message, font, new Size(
                    maxWidth,
                    maxHeight));

            // The panel is the text size plus one padding on each side, centred in the picker.
            Rect r = new Rect();
            r.size.width = textSize.width + gutter * 2;
            r.size.height = textSize.height + gutter * 2;
            r.origin.x = (sz.size.width - r.size.width) / 2f;
            r.origin.y = (sz.size.height - r.size.height) / 2f;

            RelativeLayout baseView = new RelativeLayout(getContext());
            baseView.setId(R.id.documentPickerErrorBackground);
            ViewUtils.setViewFrame(baseView, r);

            ViewUtils.addSubview(this, baseView, r, 45);

            baseView.setBackgroundColor(backgroundColor);
            baseView.setGravity(Gravity.CENTER);

            ViewUtils.setCornerRadius(baseView, gutter / 2f);

            Label label = new Label(getContext());
            ViewUtils.setViewFrame(label, new Rect(gutter,gutter,textSize.width,textSize.height));
            baseView.addView(label);
            label.setText(message);
            label.setBackgroundColor(Color.TRANSPARENT);
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setMaxLines(0);
            label.setFont(font);

            setNoDocsView(baseView);
        }

        // The content size is recomputed because the scroll view's children may have changed.
        resizeContent();
    }

// -----------------------------------------------------------------------------------------------------------------
//       ______     ______     ______     __     ______
//      /\  == \   /\  __ \   /\  ___\   /\ \   /\  ___\
//      \ \  __<   \ \  __ \  \ \___  \  \ \ \  \ \___  \
//       \ \_____\  \ \_\ \_\  \/\_____\  \ \_\  \/\_____\
//        \/_____/   \/_/\/_/   \/_____/   \/_/   \/_____/
//
// -----------------------------------------------------------------------------------------------------------------

    public void setBannerPromos(ArrayList<PromoSlot> promos) {
        _promoCarousel.setPromos(promos);
        resetPromoCarouselVisibility();
    }

    /**
     * Only horizontal layout changes here: the carousel is hidden on phones in landscape, and
     * otherwise the top padding grows by its height. Vertical layout keeps the carousel and
     * reserves its band in placeViews instead.
     */
    private void resetPromoCarouselVisibility() {
        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
            _promoCarousel.setIsHidden(PPTheme.isPhone() && getWidth() > getHeight());
            int carouselHeight = _promoCarousel.isHidden() ? 0 : _promoCarousel.desiredHeight;
            // With a carousel 192 tall and an inset of 100, the top padding becomes 242 and the
            // bottom 50.
            _scrollView.setPadding(0, carouselHeight + contentInset / 2, 0, contentInset / 2);
        }
    }

// -----------------------------------------------------------------------------------------------------------------
//        ______     ______     ______     ______   ______     ______
//       /\  == \   /\  == \   /\  __ \   /\__  _\ /\  ___\   /\  ___\
//       \ \  _-/   \ \  __<   \ \ \/\ \  \/_/\ \/ \ \  __\   \ \___  \
//        \ \_\      \ \_\ \_\  \ \_____\    \ \_\  \ \_____\  \/\_____\
//         \/_/       \/_/ /_/   \/_____/     \/_/   \/_____/   \/_____/
//
// -----------------------------------------------------------------------------------------------------------------

    private ArrayList<View> documentViews() {
        return _documentViews;
    }
    private void setDocumentViews(ArrayList<View> documentViews) {
        _documentViews = documentViews;
    }

    private Region promosRegion() { return _promosRegion; }
    private void setPromosRegion(Region promosRegion) {
        _promosRegion = promosRegion;
    }

    private Region coversRegion() { return _coversRegion; }
    private void setCoversRegion(Region coversRegion) {
        _coversRegion = coversRegion;
    }

    private ScrollView scrollView() { return _scrollView; }

    private float gridFixtDim() { return _gridFixtDim; }
    private void setGridFixtDim(float gridFixtDim) {
        _gridFixtDim = gridFixtDim;
    }

    private float gridFlexDim() { return _gridFlexDim; }
    private void setGridFlexDim(float gridFlexDim) {
        _gridFlexDim = gridFlexDim;
    }

    private PPDocumentPickerScrollDirections scrollDirection() { return _scrollDirection; }

    /**
     * The scroll view's size less its padding, which is the area the grid may use. It is zero
     * before the first layout.
     */
    protected int availableWidth() {
        return _scrollView.getWidth() - _scrollView.getPaddingLeft() - _scrollView.getPaddingRight();
    }
    protected int availableHeight() {
        return _scrollView.getHeight() - _scrollView.getPaddingBottom() - _scrollView.getPaddingTop();
    }

    // -----------------------------------------------------------------------------------------------------------------
//        ______   ______   ______     ______     ______     __         ______     ______
//       /\  ___\ /\  ___\ /\  == \   /\  ___\   /\  ___\   /\ \       /\  ___\   /\  == \
//       \ \___  \\ \___  \\ \  __<   \ \___  \  \ \___  \  \ \ \____  \ \  __\   \ \  __<
//        \/\_____\\/\_____\\ \_\ \_\  \/\_____\  \/\_____\  \ \_____\  \ \_____\  \ \_\ \_\
//         \/_____/ \/_____/ \/_/ /_/   \/_____/   \/_____/   \/_____/   \/_____/   \/_/ /_/
//
//
//      _____      ______     __      ______   ______     ______     ______     _____     ______
//     /\  __-.   /\  ___\   /\ \    /\  ___\ /\  ___\   /\  ___\   /\  __ \   /\  __-.  /\  ___\
//     \ \ \/\ \  \ \  __\   \ \ \   \ \  __\ \ \  __\   \ \ \____  \ \  __ \  \ \ \/\ \ \ \___  \
//      \ \____-   \ \_____\  \ \_\   \ \_____\\ \_____\  \ \_____\  \ \_\ \_\  \ \____-  \/\_____\
//       \/____/    \/_____/   \/_/    \/_____/ \/_____/   \/_____/   \/_/\/_/   \/____/   \/_____/
// -----------------------------------------------------------------------------------------------------------------

    @Override
    public void scrollViewWillBeginDragging(ScrollView scrollView) {/* NOP */}
    @Override
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {/* NOP */ }
    @Override
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {/* NOP */}
    @Override
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerating) { /* NOP */}

    @Override
    public void scrollViewDidScroll(ScrollView scrollView) {
        // Slides the carousel up by its own height once the content leaves the top, and back when
        // the scroll returns to 0. The translation checks stop each animation from restarting on
        // every scroll event.
        if (_scrollDirection == PPDocumentPickerScrollDirections.Vertical) {
            if (_scrollView.getScrollY()>0 && _promoCarousel.getTranslationY() == 0)
                _promoCarousel.animate().translationY(_promoCarousel.getHeight() * -1).start();
            else if (_scrollView.getScrollY() == 0 && _promoCarousel.getTranslationY() != 0)
                _promoCarousel.animate().translationY(0f).start();
        }
            
        // Every scroll schedules a render, which re-evaluates cover visibility through
        // documentPickerSourceWillRenderDocument.
        Dispatch.performSelectorAfterDelay(_controlsManager, "renderDocuments", null, 0);
    }

// -----------------------------------------------------------------------------------------------------------------
//       ______     ______     ______     __   __     ______     __         ______     __   __     ______     ______
//      /\  ___\   /\  __ \   /\  ___\   /\ \ / /    /\  ___\   /\ \       /\  ___\   /\ \ / /    /\  ___\   /\  ___\
//      \ \ \____  \ \ \/\ \  \ \___  \  \ \ \-./\   \ \ \____  \ \ \____  \ \___  \  \ \ \-./\   \ \  __\   \ \___  \
//       \ \_____\  \ \_____\  \/\_____\  \ \_\ \ \_\  \ \_____\  \ \_____\  \/\_____\  \ \_\ \ \_\  \ \_____\  \/\_____\
//        \/_____/   \/_____/   \/_____/   \/_/  \/_/   \/_____/   \/_____/   \/_____/   \/_/  \/_/   \/_____/   \/_____/
//
// -----------------------------------------------------------------------------------------------------------------
    @Override
    public void addActionForControlEvents(Object target, String method, int events) {
        em.addActionForControlEvents(target, method, events);
    }

    @Override
    public void removeActionForControlEvents(Object target, String method, int events) {
        em.removeActionForControlEvents(target, method, events);
    }

    @Override
    public void sendActionsForControlEvents(int events) {
        em.sendActionsForControlEvents(events, this);
    }

    /**
     * Like sendActionsForControlEvents, but passes the given object to the actions instead of the
     * picker.
     */
    public void sendActionsForControlEvent(int events, Object object) {
        em.sendActionsForControlEvents(events, object);
    }

    /**
     * Clears the source's documents and stops the source and the picker observing notifications,
     * then detaches the promos and clears the selection. The static _storedLocation keeps its
     * value.
     */
    public void destroy() {
        if (_controlsManager!=null){
            _controlsManager.setDocuments(null);

            NetworkReachability.removeObserver(_controlsManager);
            NotificationCenter.removeObserver(_controlsManager, "KGAuthChangeNotification", null);
        }

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        
        setHeroPromo(null);
        setPromoSlots(null);
        
        if (_selectedDocument != null){
            setSelectedDocument(null);
        }
    }

    /**
     * A mutable float holder, so findLocation can move the offsets that placeViews holds.
     */
    private static class FloatRef {
        public float value = 0;
    }

    /**
     * The listener is attached only to covers added afterwards, so it should be set before
     * documents are added.
     */
    public void setCoverLongClick(RunnableWith<Document> coverLongClick) {
        this.coverLongClick = coverLongClick;
    }
}
