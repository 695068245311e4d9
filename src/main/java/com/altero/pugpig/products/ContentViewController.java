/*
 * Runs the reading screen for one document. It holds a paged document control inside a container,
 * a top toolbar, a sliding table-of-contents drawer, right-hand popovers for search and audio, and
 * actions for scrapbooking, sharing and night mode. viewDidLoad builds and wires the views, then
 * registers notification, key-value and control-event observers whose callbacks keep the toolbar,
 * drawer selection and icons in step with the current page. Toolbar icon taps arrive through
 * handleIconClick, which dispatches to the matching toggle or action. Many callbacks are named as
 * strings in observer and dispatch calls, so those methods must keep their names and parameter
 * types. viewDidUnload removes the observers before the page control, web view and sound player
 * are destroyed.
 */
package com.altero.pugpig.products;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.jsbridge.JavascriptBridge;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.sharing.EmailSharing;
import com.altero.pugpig.sharing.FacebookSharing;
import com.altero.pugpig.sharing.GenericSharing;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.TwitterSharing;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.ui.Animation;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPPagedDocControlWithCover;
import com.altero.pugpig.ui.PPPagedDocControlWithSynopsis;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPPopoverWishlist;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTableOfContentsContainer;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlDelegate;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.ResizeTextFragment;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

// --------------------------------------------------

public class ContentViewController extends AppCompatViewController implements PagedDocControlDelegate, PPContentViewTableOfContentsInterface, SoundPlayerControl.TrackPermissionsProvider, PPToolbarDelegate, PromoSlotsManagerDelegate, PPPopoverLauncher, AppCompatViewController.OnBackPressedHandler
{
    /**
     * Uses the default document layout, which must contain every view id that viewDidLoad looks up
     * and casts, such as the containers, the drawer and the toolbars.
     */
    public ContentViewController()
    {
        super(R.layout.documentview);
    }

    /**
     * Lets a subclass supply its own layout; it must still provide every id viewDidLoad finds and
     * casts, or those casts and the calls after them fail.
     */
    public ContentViewController(int layoutResourceId)
    {
        super(layoutResourceId);
    }

    @Override
    public void init()
    {
        // Base initialisation runs first, then setup reads the configuration flags that
        // viewDidLoad depends on, so they are set before any view is built.
        super.init();
        setup();
    }

    /**
     * Reads the three static flags from the shared config again on every init, so a value forced
     * on by setTableOfContentsForDocument for one document is reset when the next controller is
     * initialised. canZoomPages can only be true when the picker is enabled. The controller
     * registers itself as its own back-press handler, so hasHandledBackPress decides each back
     * press.
     */
    private void setup()
    {
        shouldAutomaticallyOpenTOC = PPConfig.sharedConfig().enableAutoOpenToC();
        hasPicker = PPConfig.sharedConfig().enableDocPicker();
        canZoomPages = hasPicker && PPConfig.sharedConfig().enableCanZoomPages();

        setAppDelegate((AppDelegate) Application.delegate());

        setOnBackPressedHandler(this);
    }
    
    // UI Components
    private PPTableOfContentsContainer _tableOfContentsContainer;
    /**
     * Created only when the document picker is enabled and null otherwise, so every use checks for
     * null.
     */
    protected PPDocumentActionsView _documentActionsView;
    private PPToolbar _tableOfContentsToolbar;
    private PPToolbar _toolbar;
    private FrameLayout _containerView;
    private DrawerLayout _drawerContainer;
    private ImageView _backgroundImage;
    /**
     * Created only without the picker; it becomes the navigator of the inner page control and
     * stays hidden until the thumbnails icon toggles it.
     */
    private PagedDocThumbnailControl _thumbnailControl = null;
    SearchControl _searchControl;
    SoundPlayerControl _audioControl;
    private RelativeLayout _audioPopoverView;
    private RelativeLayout _searchPopoverView;
    private PPPagedDocControl _pageControl;
    /**
     * Hidden whenever search, audio or sharing opens.
     */
    View _addToLayout;
    private boolean wasFullMode = true;
    /**
     * Placed over the content below the toolbar; while it is visible, double-tap zoom is ignored
     * and scroll handling always shows the toolbar.
     */
    PaywallView _paywall;
    Document _currentDocument;
    private URL _currentPageURL;
    /**
     * Web view of the page currently shown, set by setObserversOnWebview when the inner page
     * control fires its control event. It is null until then, and the zoom and scroll checks allow
     * for that.
     */
    private WebView _currentWebView;
    private PPToolbar _soundsToolbar;
    private PPSearchToolbar _searchToolbar;
    private AppDelegate _appDelegate;
    /**
     * Captured from the toolbar once viewDidLoad has set it up; updateToolbarForPageNumber falls
     * back to it whenever a page's header style gives no usable background colour.
     */
    private int _defaultToolbarColor;
    int trackedPageShuffleGap;
    URL trackedShuffleUrl;
    /**
     * Cached copy of the KGNightMode user default; nightModeChange compares against it, so the
     * body class and page colour change only when the stored value really flips.
     */
    private boolean _nightModeEnabled;

    // Actions
    private final Runnable _archiveAction = new Runnable() {
        @Override
        public void run() {
            archiveCurrentDocument();
        }
    };

    // State
    protected int activeOrientation;
    /**
     * True only while the current page's header style has hidden a toolbar that was visible. It
     * stops scroll-driven toolbar changes and forces the toolbar hidden on full page mode changes,
     * and it marks that a later page without that style must show the toolbar again.
     */
    private boolean hiddenToolbarForPage = false;
    /**
     * Logical toolbar state, set by hideToolbar before any animation starts, so repeated calls and
     * the animation callbacks see the target state rather than what is on screen.
     */
    private boolean toolbarIsHidden = false;

    /**
     * Static cache shared by all instances: -1 means the theme has not been asked yet, 0 means the
     * theme has no toolbar logo, any other value is a drawable resource id.
     */
    private static int defaultToolbarLogoResource = -1;

    protected String themePrefix;

    /**
     * Static, so every instance shares them; setup overwrites them on each init.
     */
    static boolean hasPicker;
    static boolean canZoomPages;
    static boolean shouldAutomaticallyOpenTOC;

    /**
     * When true, contents selection and the grouping of pages for scrapbooking also follow a
     * page's alternate/landscape and alternate/portrait links.
     */
    protected boolean spreadMode;

    /**
     * Built lazily by buildNoticeOverlay and reused for every notice; showNoticeOverlay reattaches
     * it and hideNoticeOverlay only detaches it.
     */
    private View noticeOverlay = null;

    // Popovers
    private PPPopoverManager popoverManager;

    /**
     * Builds the screen in a fixed order: popover manager, drawer, page control and its companion
     * views, toolbar and paywall, the page control's look and body classes, then the search and
     * sound popovers, the gesture listener, the observers and finally the toolbar delegate.
     * addObservers needs both the page control and the search control, so it must stay after they
     * are created.
     */
    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();

        final PPTheme theme = PPTheme.currentTheme();

        popoverManager = new PPPopoverManager(this, (ViewGroup)findViewById(R.id.popoversContainer));

        // Looked up only once per process; later instances reuse the cached id.
        if (defaultToolbarLogoResource == -1) {
            defaultToolbarLogoResource = theme.imageForResourceName("toolbarlogo");
        }

        _addToLayout = findViewById(R.id.addtolayout);

        setTableOfContentsContainer((PPTableOfContentsContainer) findViewById(R.id.tableOfContentsContainer));
        tableOfContentsContainer().viewDidLoad();

        // Registers this controller for promo-slot callbacks; cleanUpAllReferences pops it again,
        // so the two calls must stay paired.
        PromoSlotsManager.sharedInstance().pushDelegate(this);

        // The drawer layout is taken to be the direct parent of the contents container, so the
        // layout file must keep that nesting. The shadow is a 20 pixel wide gradient on the start
        // edge.
        _drawerContainer = (DrawerLayout) tableOfContentsContainer().getParent();
        GradientDrawable shadowDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0x20000000, 0x06000000});
        shadowDrawable.setSize(20, 1);
        _drawerContainer.setDrawerShadow(shadowDrawable, Gravity.START);
        // Only the opened and closed events are used, to record contents visibility in analytics.
        _drawerContainer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(false);
            }

            @Override
            public void onDrawerClosed(View view) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(true);
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        setContainerView((FrameLayout) findViewById(R.id.containerView));
        setBackgroundImage((ImageView) findViewById(R.id.backgroundImage));
        _tableOfContentsToolbar = (PPToolbar)findViewById(R.id.tableOfContentsToolbar);
        _tableOfContentsToolbar.setDelegate(this);

        // With the picker, a synopsis-style page control and a document actions overlay are used.
        // Without it, a cover-style page control is used with a 150 dp thumbnail strip at the top,
        // and the contents refresh label is handed to the app delegate. Frames use the container
        // size as measured at this moment.
        if (hasPicker) {
            _documentActionsView = new PPDocumentActionsView(getContext());
            PPViewUtils.addSubview(containerView(), _documentActionsView, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);
            // The overlay's archive button runs the same action as a confirmed toolbar archive.
            _documentActionsView.setArchiveDocumentAction(_archiveAction);

            PPPagedDocControlWithSynopsis pageControl = new PPPagedDocControlWithSynopsis(getContext());
            setPageControl(pageControl);
            // The synopsis is shown only when zooming pages is enabled.
            pageControl.setShowSynopsis(canZoomPages);
            PPViewUtils.addSubview(containerView(), pageControl, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);
        } else {
            PPPagedDocControlWithCover pageControl = new PPPagedDocControlWithCover(getContext());
            setPageControl(pageControl);
            PPViewUtils.addSubview(containerView(), pageControl, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);

            _thumbnailControl = new PagedDocThumbnailControl(getContext());
            _thumbnailControl.setBackgroundColor(PPColorUtils.colorFromString("#64181818"));
            _thumbnailControl.setVisibility(View.GONE);
            PPViewUtils.addSubview(containerView(), _thumbnailControl, new Rect(0, 0, containerView().getWidth(), theme.scaleToDisplayDensity(150)), 10);

            _thumbnailControl.setPageSeparation(10);
            // computeThumbSize returns a landscape-shaped size, so portrait thumbnails swap width
            // and height; 384 by 216 gives portrait 216 by 384.
            Size thumbSize = computeThumbSize();
            _thumbnailControl.setPortraitSize(new Size(thumbSize.height, thumbSize.width));
            _thumbnailControl.setLandscapeSize(new Size(thumbSize.width, thumbSize.height));

            AppDelegate appDelegate = (AppDelegate) Application.delegate();
            // The refresh label is loaded before it is handed over, so updateRefreshedAgoLabel has
            // a view to write into.
            tableOfContentsContainer().loadTableOfContentsRefresh();
            appDelegate.refreshedAgoLabel = tableOfContentsContainer().tableOfContentsRefresh();
            appDelegate.updateRefreshedAgoLabel();
        }

        // A contents logo from the theme takes priority; the localised header title is used only
        // when the theme returns 0.
        int resId = theme.imageForResourceName("tableofcontentslogo");
        if (resId != 0) {
            _tableOfContentsToolbar.setLogo(resId);
        } else {
            _tableOfContentsToolbar.setTitle(PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));
        }

        setToolbar((PPToolbar)findViewById(R.id.documentToolbar));

        _paywall = new PaywallView(getContext());

        // Before Lollipop the paywall also gets a top margin of the toolbar height, on top of its
        // frame starting below the toolbar.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            _paywall.setMarginTop(toolbar().getHeight());
        }

        // The paywall frame starts below the toolbar and is shortened by the toolbar height, using
        // the sizes measured at this moment.
        PPViewUtils.addSubview(containerView(), _paywall,
                new Rect(0, toolbar().getHeight(), containerView().getWidth(),
                        containerView().getHeight() - toolbar().getHeight()), 10);
        pageControl().setPaywall(_paywall);

        // A cached 0 means the theme has no logo, so the toolbar keeps its layout default.
        if (defaultToolbarLogoResource != 0) {
            toolbar().setLogo(defaultToolbarLogoResource);
        }

        _defaultToolbarColor = toolbar().backgroundColor();

        tableOfContentsContainer().setBackgroundColor(theme.colorForKey("TableOfContents.BackgroundColor"));
        containerView().setBackgroundColor(theme.colorForKey("Document.BackgroundColor"));

        int bgImageId = theme.imageForKey("Document.BackgroundImage");
        if (bgImageId != 0) {
            backgroundImage().setImageResource(bgImageId);
        }

        // All panes are shown only with variable pane partitioning, and scrolling is enabled
        // further down only with single pane partitioning; both judge the pane manager the control
        // holds now.
        pageControl().setShowAllPanes(pageControl().paneManager() instanceof VariablePanePartitioning);
        pageControl().setShowReflection(false);
        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));

        if (_documentActionsView != null) {
            _documentActionsView.setReservedThumbnailAreaWithTop(0.725f);
        }
        pageControl().setThumbnailPositionWithTop(0.275f, 0.725f);
        // Layout is forced after the thumbnail positions change so they take effect at once.
        pageControl().layoutSubviews();

        pageControl().setDelegate(this);

        pageControl().setImageViewingEnabled(true);
        // Page update monitoring is switched on only if a data source is already set when the view
        // loads.
        pageControl().setMonitorPageUpdates(pageControl().dataSource() != null);
        pageControl().setScrollEnabled(pageControl().paneManager() instanceof SinglePanePartitioning);
        pageControl().initFontSizeFromUserDefaults();

        UserDefaults defaults = new UserDefaults();
        _nightModeEnabled = defaults.boolForKey("KGNightMode");
        // The background colour follows the cached night mode before the body class is added;
        // nightModeChange keeps both in step afterwards.
        updatePageControlColour();

        if (_nightModeEnabled) {
            pageControl().addBodyClass("pp-is-nightmode");
        }

        // A configured Body Class replaces the default pp-is-android, then a device class and a
        // subscriber class are added. Example: on a phone with no configured class and no
        // subscription the classes are pp-is-android and pp-is-phone, plus pp-is-nightmode when
        // night mode is on.
        String bodyClass = PPConfig.sharedConfig().stringForKey("Body Class");
        if (bodyClass != null && bodyClass.length() > 0) {
            pageControl().addBodyClass(bodyClass);
        } else {
            pageControl().addBodyClass("pp-is-android");
        }

        pageControl().addBodyClass(PPTheme.isPhone() ? "pp-is-phone" : "pp-is-tablet");

        if (PPPurchasesManager.sharedManager().isSubscriber()) {
            pageControl().addBodyClass("pp-is-subscribed");
        }

        // The custom data dictionary is read, given the purchase manager's user info under
        // ppUserInfo when there is any, and written back to the page control.
        Dictionary d = pageControl().customDataDictionary();
        Dictionary pp = PPPurchasesManager.sharedManager().userInfo();
        if (pp != null) {
            d.setObject(pp.map(), "ppUserInfo");
        }
        pageControl().setCustomDataDictionary(d);

        // Links the thumbnail strip to the inner page control as its navigator; this happens only
        // without the picker, since only then does the strip exist.
        if (_thumbnailControl != null) {
            pageControl().innerPagedDocControlEx().setNavigator(_thumbnailControl);
        }

        // Search
        _searchControl = new SearchControl(getContext());
        // The search control serves only as a result list: its own search bar and navigation
        // buttons are off and queries come from the search toolbar. Each page yields at most one
        // listed result.
        _searchControl.maxResultsPerPage = 1;
        _searchControl.setPlaceholder(PPStringUtils.get(R.string.pugpig_search_placeholder));
        _searchControl.setShowSearchBar(false);
        _searchControl.setShowNavigationButtons(false);
        _searchControl.setShowResultList(true);
        theme.styleSearchControl(_searchControl, themePrefix);
        // createPopover wraps the control so a tap on the outer layer calls closeSearch by name;
        // the popover fills the container and starts hidden.
        _searchPopoverView = createPopover(_searchControl, "closeSearch");
        containerView().addView(_searchPopoverView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
        _searchPopoverView.setVisibility(View.GONE);

        _searchToolbar = (PPSearchToolbar)findViewById(R.id.searchToolbar);
        // Submitting runs a search, while each text change only stores the new term.
        _searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
            @Override
            public void startSearch(String searchText) {
                searchControl().searchText(searchText);
            }

            @Override
            public void searchTextChanged(String searchText) {
                searchControl().setSearchTerm(searchText);
            }
        });
        // The search toolbar handles only its back icon, which closes search; any other icon
        // returns false as unhandled.
        _searchToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                switch (iconName) {
                    case "back":
                        closeSearch();
                        return true;
                }
                return false;
            }
        });

        // Sounds
        _soundsToolbar = (PPToolbar)findViewById(R.id.soundsToolbar);
        // The sounds toolbar forwards the transport icons to the audio control and closes the
        // player on back.
        _soundsToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                switch (iconName) {
                    case "back":
                        closeAudioPlayer();
                        return true;
                    case "medianext":
                        _audioControl.nextButtonClick();
                        return true;
                    case "mediaprevious":
                        _audioControl.prevButtonClick();
                        return true;
                    case "mediaplay":
                        _audioControl.playButtonClick();
                        return true;
                }
                return false;
            }
        });
        initSoundPlayerControl();

        // Read once when the view loads, so the scroll handler below keeps this value even if the
        // configured visibility changes later.
        final boolean toolbarAlwaysVisible = (PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.Always);

        pageControl().innerPagedDocControlEx().addGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {

                // Zoom applies only to a zoomable page in full page mode with the paywall gone. A
                // zoom scale above 1 resets to 1, otherwise the page zooms to 5 around the tap
                // point. Returning false leaves the event unconsumed by this listener.
                if (_currentWebView != null && pageControl() != null && pageControl().isZoomable()
                        && _paywall.getVisibility() == View.GONE && pageControl().isFullPageMode()) {
                    float deltaScale = _currentWebView.zoomScale() > 1.0f ? 1.0f : 5.0f;
                    _currentWebView.zoomToScale(deltaScale, e.getX(), e.getY());
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolls become toolbar updates unless the toolbar is always shown or the page
                // hid it. The update is dispatched by the name updateToolbarForScrollChange with
                // the vertical distance as a Float, so that method's name and parameter type must
                // not change.
                if (!toolbarAlwaysVisible && !hiddenToolbarForPage) {
                    PPDispatchUtils.performNewSelectorAfterDelay(ContentViewController.this,
                            "updateToolbarForScrollChange", distanceY, 0);
                }
                return false;
            }
        });

        addObservers();

        toolbar().setDelegate(this);

        // Brought to the front last so the search popover draws above the audio popover and other
        // views added to the container after it.
        _searchPopoverView.bringToFront();
    }

    /**
     * Opens the drawer half a second later through a Handler on the calling thread's looper, and
     * only when auto open is on. hideTableOfContents(false) still keeps the drawer closed if the
     * document is not downloaded by then.
     */
    private void autoOpenTableOfContents() {
        if (shouldAutomaticallyOpenTOC) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    hideTableOfContents(false);
                }
            }, 500);
        }
    }

    /**
     * Does nothing while an audio control exists, so it can be called again on each document state
     * change. It binds the control to the inner page control, makes this controller its permission
     * provider, observes playing for observeValueForKeyPath, and builds the hidden audio popover
     * with rows at least 50 dp high.
     */
    private void initSoundPlayerControl() {
        if (_audioControl == null) {
            _audioControl = new SoundPlayerControl(getContext());
            _audioControl.initWithPageControl(pageControl().innerPagedDocControlEx());
            _audioControl.setPermissionsProvider(this);

            int rowHeight = (int) PPTheme.currentTheme().scaleToDisplayDensity(50);
            _audioControl.setMinRowHeight(rowHeight);
            _audioControl.setShowMediaButtons(false);

            _audioControl.addObserver(this, "playing", 3, null);

            PPTheme.currentTheme().styleSoundPlayer(_audioControl, themePrefix);
            _audioPopoverView = createPopover(_audioControl, "closeAudioPlayer");
            containerView().addView(_audioPopoverView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
            _audioPopoverView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the popover first, then stops playback and removes the playing observer before
     * release, so no playing change arrives from a released control. A second call only closes the
     * popover, because the control is then null.
     */
    private void destroySoundPlayerControl() {
        closeAudioPlayer();

        if (_audioControl != null) {
            _audioControl.setPlaying(false);
            _audioControl.removeObserver(this, "playing");
            _audioControl.release();
            _audioControl = null;
        }
    }

    /**
     * Builds a popover: a transparent full-size layer whose click runs the named close method,
     * holding a right-aligned panel of width popover_width placed below the toolbar height. The
     * content's background must be a ColorDrawable, since its colour is copied to the panel and
     * any other drawable type fails the cast.
     */
    private RelativeLayout createPopover(View content, final String closeSelectorName) {
        PPTheme theme = PPTheme.currentTheme();

        RelativeLayout popover = new RelativeLayout(getContext());    // to cover the screen

        popover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the outer layer runs the method named by closeSelectorName, such as
                // closeSearch or closeAudioPlayer.
                Dispatch.performSelectorAfterDelay(ContentViewController.this, closeSelectorName, null, 0);
            }
        });

        int paddingWidth = Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width);

        FrameLayout contentView = new FrameLayout(getContext());
        contentView.setBackgroundColor(((ColorDrawable) content.getBackground()).getColor());
        // The fixed id lets the pre-Lollipop shadow be placed LEFT_OF the panel.
        contentView.setId(R.id.documentPaddedContainer);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        content.setLayoutParams(params);
        contentView.addView(content);

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(paddingWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A 30 pixel left margin applies only on Lollipop and later with a non-zero width, where
        // the panel is lifted with elevation instead of a shadow view.
        int statusMargin = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && paddingWidth > 0) ? 30 : 0;
        contentParams.setMargins(statusMargin, (int) theme.toolbarHeight(), 0, 0);

        contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        contentView.setLayoutParams(contentParams);

        if (paddingWidth > 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                contentView.setClipToPadding(false);
                DeprecatedUtils.setOutlineProviderBounds(contentView);
                contentView.setElevation(theme.scaleToDisplayDensity(50));
            } else {
                // Gradient shadow to the left of the popover content
                RelativeLayout shadow = new RelativeLayout(getContext());
                shadow.setBackgroundColor(Color.TRANSPARENT);
                shadow.setBackground(new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.TRANSPARENT, 0x33000000}));
                RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(60, RelativeLayout.LayoutParams.MATCH_PARENT);
                shadowParams.addRule(RelativeLayout.LEFT_OF, contentView.getId());
                shadow.setLayoutParams(shadowParams);
                popover.addView(shadow);
            }
        }

        popover.addView(contentView);

        return popover;
    }

    // --------------------------------------------------

    void refreshToolbarIcons()
    {
        // Sets which toolbar icons exist for the current state, then their states, then rebuilds
        // the icons. Navigation shows the contents icon for a downloaded document, back for a
        // scrapbook view opened while a document view is running, and home otherwise.
        if (toolbar() != null) {
            if (currentDocumentIsDownloaded()) {
                toolbar().setNavigationIcon("tableofcontents");
            } else if (this instanceof ScrapbookingViewController && appDelegate().runningActivityOfType(DocumentViewController.class) != null) {
                toolbar().setNavigationIcon("back");
            } else {
                toolbar().setNavigationIcon("home");
            }

            // True here makes the scrapbook icons valid, and it also enables
            // search, thumbnails, text resize and night mode for pages that are not downloaded.
            boolean scrapbookIconsValid = false;
            if(this instanceof ScrapbookingViewController) {
                scrapbookIconsValid = ((ScrapbookingViewController)this).showScrapbookIcon();
            } else {
                // Outside the scrapbook view, validity depends on whether the page control's data
                // source implements entry lookup by page number.
                scrapbookIconsValid = PPDataSourceUtils.implementsEntryForPageNumber(pageControl().dataSource());
            }

            toolbar().setIconValidity("share", PPDataSourceUtils.hasShareableContent(pageControl().dataSource()));
            toolbar().setIconValidity("scrapbooktoggle", scrapbookIconsValid);
            toolbar().setIconValidity("scrapbookdirecttoggle", scrapbookIconsValid);
            toolbar().setIconValidity("audio", currentDocumentIsDownloaded() && _audioControl != null && _audioControl.hasTracks());
            toolbar().setIconValidity("search", scrapbookIconsValid || currentDocumentIsDownloaded());
            toolbar().setIconValidity("thumbnails", scrapbookIconsValid || currentDocumentIsDownloaded());
            toolbar().setIconValidity("tableofcontents", currentDocumentIsDownloaded());
            // update is offered only for a downloaded document in state 1; audio also needs an
            // audio control that has tracks.
            toolbar().setIconValidity("update", currentDocumentIsDownloaded() && _currentDocument.state() == 1);
            toolbar().setIconValidity("archive", currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresize", scrapbookIconsValid || currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresizedynamic", scrapbookIconsValid || currentDocumentIsDownloaded());
            toolbar().setIconValidity("nightmodetoggle", scrapbookIconsValid || currentDocumentIsDownloaded());

            // States are set before resetIcons so the rebuilt icons show the current selected and
            // enabled states.
            refreshToolbarIconStates();
            toolbar().resetIcons();
        }
    }

    void refreshToolbarIconStates()
    {
        // Updates per-page states: share, the direct scrapbook toggle, the add or remove look,
        // night mode selection and the audio icon, then hands the inner page control and the
        // currently reading document to the toolbar's context-driven icons. Page number -1 means
        // no page, so share is off.
        if (toolbar() != null) {
            PPPagedDocControl pageControl = pageControl();

            boolean canShare = pageControl != null && pageControl().pageNumber() > -1 && pageNumberIsFree(pageControl().pageNumber()) &&
                    PPDataSourceUtils.canShareForPageNumber(pageControl().dataSource(), pageControl().pageNumber());
            toolbar().setIconEnabledState("share", canShare);

            toolbar().setIconEnabledState("scrapbookdirecttoggle", canScrapbookPage(pageControl().pageNumber()));
            if (this instanceof ScrapbookingViewController) {
                scrapbookToggleShowRemove();
            } else {
                // The page counts as scrapbooked when its URL, looked up in the document's own
                // data source, gives a page number the scrapbook holds for this document;
                // scrapbook entries are keyed by those document page numbers, not the page
                // control's. Any missing piece or an out-of-range page gives false and the add
                // state.
                boolean hasPage = appDelegate().scrapbook() != null && pageControl() != null && pageControl().dataSource() != null &&
                        (pageControl().pageNumber() > -1 && pageControl().pageNumber() < pageControl().numberOfPages()) &&
                        _currentDocument != null && _currentDocument.dataSource() != null &&
                        appDelegate().scrapbook().indexForPageNumber(_currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber())), _currentDocument) != -1;

                if (hasPage)
                    scrapbookToggleShowRemove();
                else
                    scrapbookToggleShowAdd();
            }

            toolbar().setIconSelectedState("nightmodetoggle", _nightModeEnabled);

            updateAudioIcon();

            // Keys are added only when their values exist, so toolbar handlers must allow either
            // key to be absent.
            HashMap<String, Object> context = new HashMap<>();
            if (_pageControl != null && _pageControl.innerPagedDocControlEx() != null) {
                context.put("KGPagedDocControl", _pageControl.innerPagedDocControlEx());
            }
            Document currentDoc = DocumentManager.sharedManager().currentlyReadingDocument();
            if (currentDoc != null) {
                context.put("KGDocument", currentDoc);
            }
            _toolbar.updateToolbarIconsWithContext(context);
        }
    }

    // --------------------------------------------------

    @Override
    public void viewDidUnload()
    {
        // References are cleaned up before the base unload runs, while the views that cleanup
        // touches are still present.
        cleanUpAllReferences();
        super.viewDidUnload();
    }

    // --------------------------------------------------

    @Override
    public void viewWillAppear()
    {
        super.viewWillAppear();

        // Each appearance refreshes the promo slot, the icons and the per-page toolbar, tells
        // analytics which screen is showing, resumes snapshotting when a document is open and
        // keeps the soft keyboard hidden; viewWillDisappear stops snapshotting again.
        promoSlotsChanged();

        refreshToolbarIcons();

        if (pageControl() != null) {
            updateToolbarForPageNumber(pageControl().pageNumber());
        }

        becomeScreen();

        if (pageControl() != null && pageControl().dataSource() != null) {
            pageControl().startSnapshotting();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // --------------------------------------------------

    protected void becomeScreen()
    {
        // Reports one of three screens: a page view in full page mode, the document navigator when
        // a data source is open but not in full page mode, or the synopsis when none is open.
        if (pageControl() != null && pageControl().dataSource() != null) {
            if (pageControl().isFullPageMode()) {
                KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
            } else {
                KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
            }
        } else {
            KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
        }
    }

    // --------------------------------------------------

    @Override
    public void viewWillDisappear()
    {
        super.viewWillDisappear();

        if (pageControl() != null) {
            pageControl().stopSnapshotting();
        }
    }

    // --------------------------------------------------

    @Override
    public void didReceiveMemoryWarning()
    {
        super.didReceiveMemoryWarning();

        if (pageControl() != null) {
            pageControl().releaseMemory();
        }
    }

    // --------------------------------------------------

    void addObservers()
    {
        // Each notification calls the method named in the string: updateFontSize, nightModeChange,
        // searchQueryChange or refreshProducts. removeObservers must remove the same set, and
        // renaming a method means renaming it here too.
        NotificationCenter.addObserver(this, "updateFontSize", "PPTextSizeChangeNotification", null);
        NotificationCenter.addObserver(this, "nightModeChange", "PPNightModeChangeNotification", null);
        NotificationCenter.addObserver(this, "searchQueryChange", "PPSearchQueryChanged", null);
        NotificationCenter.addObserver(this, "refreshProducts", Application.DidBecomeActiveNotification, null);

        // For this control event the inner page control calls setObserversOnWebview with a web
        // view, which keeps _currentWebView current.
        pageControl().innerPagedDocControlEx().addActionForControlEvents(this, "setObserversOnWebview", 33554432);

        // Changes to these page control keys arrive in observeValueForKeyPath.
        pageControl().addObserver(this, "fullPageMode", 1, null);
        pageControl().addObserver(this, "thumbPageNumber", 0, null);
        pageControl().addObserver(this, "pageNumber", 0, null);

        // Selecting a result in the search control calls searchSelectionChanged.
        _searchControl.addActionForControlEvents(this, "searchSelectionChanged", 2);
    }

    // --------------------------------------------------

    void removeObservers()
    {
        // Mirrors addObservers with null checks, because it also runs during teardown when parts
        // may already be gone. The document's state and coverImage observers are removed here as
        // well.
        NotificationCenter.removeObserver(this, "PPTextSizeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPNightModeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPSearchQueryChanged", null);
        NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);

        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "coverImage");
        }

        if (pageControl() != null) {

            if (pageControl().innerPagedDocControlEx() != null) {
                pageControl().innerPagedDocControlEx().removeActionForControlEvents(this, "setObserversOnWebview", 33554432);
            }

            pageControl().removeObserver(this, "fullPageMode");
            pageControl().removeObserver(this, "thumbPageNumber");
            pageControl().removeObserver(this, "pageNumber");

            pageControl().unregisterLoadEvent();
        }

        if (_searchControl != null) {
            _searchControl.removeActionForControlEvents(this, "searchSelectionChanged", 2);
        }
    }

    /**
     * Reached by name from the control event; the web view becomes the target for double-tap zoom
     * and for the scroll position checks.
     */
    private void setObserversOnWebview(WebView webView)
    {
        setCurrentWebview(webView);
    }

    /**
     * This method updates the tableOfContentsView to reflect the page currently onscreen. It is called by observeValueForKeyPath in response to a change in the pagedControl's pageNumber
     */
    private void updateTableOfContentsSelection(int pageNumber)
    {
        // Does nothing until the page control has a data source and the container has a provider.
        // The token identifies the page in a way that can be matched in the contents data source.
        if (pageControl() != null && pageControl().dataSource() != null && tableOfContentsProvider() != null) {
            PPUniquePageToken uniqueToken = PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, pageControl().dataSource());

            if (spreadMode) {
                DocumentExtendedDataSource activeDataSource = tableOfContentsProvider().dataSource();

                // First see if we have a good match with the uniqueToken
                int activePageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniqueToken, activeDataSource);
                if (activePageNumber == -1) {
                    // If that doesn't work out, try with the alternate link for the active orientation instead
                    String promotedRelation = StringUtils.machineFormat("alternate/%s", stringFromOrientation(_pageControl.activeOrientation()));
                    // The relation follows the page control's active orientation: 1 gives
                    // alternate/landscape, any other value alternate/portrait.
                    activePageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniqueToken, promotedRelation, activeDataSource);

                    // Then construct a new token
                    uniqueToken = PPUniquePageToken.uniquePageTokenForPageNumber(activePageNumber, activeDataSource);
                }
            }

            tableOfContentsProvider().updateContentsSelectionForPageWithToken(uniqueToken);
        }
    }

    /**
     * This method is called when users touch a link in the TableOfContents
     */
    public void selectPageWithToken(PPUniquePageToken token)
    {
        // Null tokens and choices made before a data source is open are ignored; navigation is
        // animated and the drawer closes afterwards.
        if (token != null && pageControl() != null && pageControl().dataSource() != null) {
            KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();

            goToPageForUniqueToken(token, true);
            hideTableOfContents(true);
        }
    }

    /**
     * A pageNumber change shows the toolbar in full page mode unless visibility is Auto, then
     * updates contents selection and the toolbar. A fullPageMode change recomputes toolbar
     * visibility and hides the actions overlay from accessibility in full page mode. Document
     * state 5 sets the drawer lock, may auto open the contents and recreates the sound player;
     * state 6 only sets the lock. A playing change updates icons and analytics.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        PPToolbarVisibility visibility = PPConfig.sharedConfig().toolbarVisibility();
        if (object == pageControl()) {
            if (keyPath.equals("pageNumber")) {
                if (visibility != PPToolbarVisibility.Auto && pageControl().isFullPageMode()) {
                    hideToolbar(false, true);
                }

                updateTableOfContentsSelection(pageControl().pageNumber());
                updateToolbar();
            } else if (keyPath.equals("fullPageMode")) {
                boolean fullMode = pageControl().isFullPageMode();

                // Example: leaving full page mode gives true; in full page mode it is true only
                // for AutoTop with the page at the top, or for Always, so Auto gives false. A page
                // that hid the toolbar forces false in every case.
                boolean bottomVisible = !hiddenToolbarForPage &&
                        (!fullMode || (visibility == PPToolbarVisibility.AutoTop && isPageAtTop()) || (visibility == PPToolbarVisibility.Always));

                showToolbar(bottomVisible, true);

                if (_documentActionsView != null) {
                    int d_importance = View.IMPORTANT_FOR_ACCESSIBILITY_YES;

                    // The hide-descendants value is used only from KitKat on; earlier versions
                    // keep the overlay important for accessibility.
                    if (fullMode && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        d_importance = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
                    }

                    _documentActionsView.setImportantForAccessibility(d_importance);
                }
            }
        } else if (object == currentDocument() && keyPath.equals("state")) {
            if (currentDocument().state() == 5) {
                setTableOfContentsLockMode();
                autoOpenTableOfContents();
                initSoundPlayerControl();
            } else if (currentDocument().state() == 6) {
                setTableOfContentsLockMode();
            }
        } else if (keyPath.equals("playing")) {
            // Only a change between the old and new values updates the toolbar and is recorded.
            // The analytics title joins track number and title, e.g. 3 - Intro.
            if (change.objectForKey("old") != change.objectForKey("new")) {
                updateToolbar();

                String title = StringUtils.machineFormat("%d - %s", _audioControl.trackNumber(), _audioControl.currentTrackTitle());
                if (_audioControl.playing()) {
                    KGAnalyticsManager.sharedInstance().trackSoundStarted(title);
                } else {
                    KGAnalyticsManager.sharedInstance().trackSoundStopped(title);
                }
            }
        }
    }

    /**
     * Refreshes the page-dependent toolbar content first, then the icon states.
     */
    private void updateToolbar()
    {
        if (pageControl() != null) {
            updateToolbarForPageNumber(pageControl().pageNumber());
        }
        refreshToolbarIconStates();

        updateAudioIcon();
    }

    /**
     * Applies a page's header style to the toolbar. The first value of that property is parsed
     * into a dictionary: display none hides the toolbar for the page, hide_toc removes the
     * navigation icon, other display values pick logo or title, and backgroundcolor sets the bar
     * colour. With no data source or no property the defaults apply: the default logo if any, else
     * the localised toolbar title or the page's section, and the default colour.
     */
    private void updateToolbarForPageNumber(int pageNumber)
    {
        Dictionary headerStyle = null;
        ArrayList props;
        DocumentExtendedDataSource source = null;

        source = (DocumentExtendedDataSource) pageControl().dataSource();

        if (source != null) {
            props = null;

            // Properties are read only for a page in range, so -1 or a page past the end gives the
            // defaults.
            if (pageNumber > -1 && pageNumber < source.numberOfPages()) {
                props = source.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/header_style");
            }

            if (props != null && props.size() > 0) {
                String headerStyleString = (String) props.get(0);
                headerStyle = PPStringUtils.dictionaryFromPugpigPropertyString(headerStyleString);
            }
            boolean hideTableOfContentsItem = (headerStyle != null) && (headerStyle.objectForKey("hide_toc") != null);

            if (toolbar() != null) {
                if (headerStyle != null && "none".equalsIgnoreCase((String) headerStyle.objectForKey("display"))) {
                    // Marks that this page hid a visible toolbar; if the toolbar was already
                    // hidden the flag stays false, so leaving the page does not show a toolbar
                    // that was hidden for another reason.
                    hiddenToolbarForPage = !toolbarIsHidden;

                    hideToolbar(true, true);
                } else if (hiddenToolbarForPage) {
                    hiddenToolbarForPage = false;
                    showToolbar(true, true);
                }

                // The navigation icon is removed only if present and restored as the contents icon
                // only if missing, so repeated calls for the same page leave it alone.
                if (hideTableOfContentsItem && toolbar().getNavigationIcon() != null) {
                    toolbar().setNavigationIcon((String)null);
                } else if (!(hideTableOfContentsItem) && toolbar().getNavigationIcon() == null) {
                    toolbar().setNavigationIcon("tableofcontents");
                }
            }
        }

        int toolbarColour = _defaultToolbarColor;
        int toolbarLogo = defaultToolbarLogoResource;
        String toolbarTitle = PPStringUtils.get(R.string.pugpig_title_toolbar);

        // An empty localised title counts as none, which lets the page section fill in further
        // down.
        if (TextUtils.isEmpty(toolbarTitle)) {
            toolbarTitle = null;
        }

        String displaySetting = null;
        if (headerStyle != null) {
            displaySetting = (String)headerStyle.objectForKey("display");
        }

        if (displaySetting != null) {
            String lowercaseDisplaySetting = displaySetting.toLowerCase(Locale.getDefault());
            // Matching ignores case but the name is cut from the original string. Example:
            // image(Logo Big.png) gives Logo Big.png, then Logo_Big.png after characters other
            // than letters, digits, underscore and dot are replaced, then Logo_Big as the resource
            // name looked up in the theme.
            if (lowercaseDisplaySetting.startsWith("image(") && lowercaseDisplaySetting.endsWith(")")) {
                String imageName = displaySetting.substring(6, lowercaseDisplaySetting.length() - 1);
                imageName = imageName.replaceAll("[^a-zA-Z0-9_.]", "_");
                toolbarLogo = PPTheme.currentTheme().imageForResourceName(PPStringUtils.stringByRemovingFileExtension(imageName));
            } else if (lowercaseDisplaySetting.equals("image")) {
                // A plain image setting keeps the default logo, or uses the built-in logo drawable
                // when the default is 0.
                if (toolbarLogo == 0) {
                    toolbarLogo = R.drawable.logo;
                }
            } else if (lowercaseDisplaySetting.equals("section")) {
                // section clears the title so the page section fills in below; title uses the
                // page's title; text(Hello) shows Hello.
                toolbarTitle = null;
            } else if (lowercaseDisplaySetting.equals("title")) {
                toolbarTitle = source.titleForPageNumber(pageNumber);
            } else if (lowercaseDisplaySetting.startsWith("text(") && lowercaseDisplaySetting.endsWith(")")) {
                toolbarTitle = displaySetting.substring(5, lowercaseDisplaySetting.length() - 1);
            }
        }

        // A title still missing falls back to the section name of an in-range page.
        if (toolbarTitle == null && source != null && pageNumber > -1 && pageNumber < source.numberOfPages()) {
            toolbarTitle = source.sectionForPageNumber(pageNumber);
        }

        // A positive logo id wins and clears the title; otherwise the logo is cleared and the
        // title shown, which may be null. A default of -1 also takes the title path.
        if (toolbarLogo > 0) {
            toolbar().setLogo(toolbarLogo);
            toolbar().setTitle((String) null);
        } else {
            toolbar().setLogo(0);
            toolbar().setTitle(toolbarTitle);
        }

        String backgroundColourString = null;

        if (headerStyle != null) {
            backgroundColourString = (String)headerStyle.objectForKey("backgroundcolor");
        }

        if (backgroundColourString != null) {
            int newToolbarColour = PPColorUtils.colorFromString(backgroundColourString);
            // ColorUtils.NO_COLOR_PROVIDED is treated as "no colour"
            if (newToolbarColour != ColorUtils.NO_COLOR_PROVIDED) {
                toolbarColour = newToolbarColour;
            }
        }

        // The colour is set only when it differs from the current one.
        if (toolbar().backgroundColor() != toolbarColour) {
            toolbar().setBackgroundColor(toolbarColour);
        }
    }


    /**
     * Reached by name from the scroll gesture, with dy as that step's vertical distance. A visible
     * paywall, or AutoTop with the page at the top, shows the toolbar; a scroll offset more than
     * 36 scaled units above the top hides it. Otherwise the threshold is 2 for Auto at the top and
     * 1 elsewhere. Example, if scaleToDisplayDensity maps 1 to 2 and -10 to -20: with threshold 1,
     * dy above 2 hides and below -20 shows; with threshold 2 the limits are 4 and -40; values
     * between leave it.
     */
    private void updateToolbarForScrollChange(Float dy)
    {
        WebView webView = currentWebview();

        if (_paywall != null && _paywall.getVisibility() == View.VISIBLE) {
            // Always show the toolbar when the paywall is visible
            hideToolbar(false, true);
        } else if (webView != null) {
            PPToolbarVisibility visibility = PPConfig.sharedConfig().toolbarVisibility();

            if (visibility == PPToolbarVisibility.AutoTop && webView.getScrollY() <= 0) {
                hideToolbar(false, true);
            } else if (webView.getScrollY() < PPTheme.currentTheme().scaleToDisplayDensity(-36)) {
                hideToolbar(true, true);
            } else {
                float threshold = 1 * ((visibility == PPToolbarVisibility.Auto && webView.getScrollY() <= 0) ? 2 : 1);

                if (dy > threshold * PPTheme.currentTheme().scaleToDisplayDensity(1)) {
                    hideToolbar(true, true);
                } else if (dy < threshold * PPTheme.currentTheme().scaleToDisplayDensity(-10)) {
                    hideToolbar(false, true);
                }
            }
        }
    }

        // --------------------------------------------------

    void clearDataSource()
    {
        // Detaches the views from the current document: the contents selection is cleared before
        // the contents data source, then the page control's data source and image store, then the
        // search control's data source.
        if (tableOfContentsProvider() != null) {
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(null);
            tableOfContentsProvider().setDataSource(null);
        }

        pageControl().setDataSource(null);
        pageControl().setImageStore(null);
        if (searchControl() != null) {
            searchControl().setDataSource(null);
        }
    }

    // --------------------------------------------------

    void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager)
    {
        // The pane manager and image store are set before the data source, so the control already
        // holds both when the new data arrives.
        pageControl().setPaneManager(paneManager);
        pageControl().setImageStore(imageStore);
        pageControl().setDataSource(dataSource);

        // configureSearchMode is a hook, empty here, run only once the search views exist.
        if (_searchControl != null && _searchPopoverView != null) {
            configureSearchMode();
        }

        // The track list is rebuilt for the new data; next and previous are enabled only with at
        // least two tracks, so a single track disables both.
        if (_audioControl != null) {
            _audioControl.refreshTracklist();

            if (_soundsToolbar != null) {
                _soundsToolbar.setIconEnabledState("medianext", _audioControl.numberOfTracks() > 1);
                _soundsToolbar.setIconEnabledState("mediaprevious", _audioControl.numberOfTracks() > 1);
            }
        }
    }

    /**
     * Handles command URLs from pages, keyed by the URL host. onImageClick opens a full-screen
     * image viewer for the path without its leading slash, e.g. /img/a.jpg gives img/a.jpg.
     * trackAnalyticsEvent forwards the query. browseproductlist, in any letter case, opens
     * shopping only for a document in state 5 with a product URL. Anything else goes to the app
     * delegate's internal routing and, if that declines, to the JavaScript bridge.
     */
    public void documentDidExecuteCommand(PagedDocControl pagedDocControl, URL commandURL)
    {
        String command = commandURL.getHost();
        if (command.equals("onImageClick")) {
            ViewLauncher launcher = ViewLauncher.launcherForClass(ImageViewController.class, pagedDocControl, commandURL.getPath().substring(1));
            launcher.onInit(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController viewController) {
                    ImageViewController ivc = (ImageViewController)viewController;

                    PPTheme.currentTheme().styleFullscreenImageView(ivc);
                    // The viewer is styled and initialised before the analytics name is taken from
                    // its current page; ? is recorded when no image URL is found.
                    ivc.init();

                    String imageName = "?";

                    if (ivc.pageNumber() < ivc.numberOfPages()) {
                        URL imageURL = ivc.urlForPageNumber(ivc.pageNumber());
                        if (imageURL != null) {
                            imageName = URLUtils.URLLastPathComponent(imageURL);
                        }
                    }
                    KGAnalyticsManager.sharedInstance().trackFullScreenImage(imageName);
                }
            });
            presentViewController(launcher);
        } else if (command.equals("trackAnalyticsEvent")) {
            KGAnalyticsManager.sharedInstance().trackCustomHTMLInteraction(commandURL.getQuery());
        } else if (command.equalsIgnoreCase("browseproductlist")) {
            if (currentDocument().state() == 5) {
                // Products are refreshed before the product URL is read from the document.
                refreshProducts();
                URL productURL = ShoppingViewController.productURLFromDocument(currentDocument());
                if (productURL != null) {
                    presentViewController(ViewLauncher.launcherForClass(ShoppingViewController.class, currentDocument(), productURL, commandURL));
                }
            }

        } else if (!appDelegate().routeInternalAppURL(commandURL)) {
            JavascriptBridge.sharedBridge().didExecuteCommand(pagedDocControl, commandURL);
        }
    }

    // --------------------------------------------------

    void refreshProducts()
    {
        // Also reached by name on app activation; it refreshes only for a document in state 5.
        if (_currentDocument != null && _currentDocument.state() == 5) {
            ShoppingViewController.refreshProductsForDocument(_currentDocument);
        }
    }

    // --------------------------------------------------

    public boolean tableOfContentsIsOpen()
    {
        // Reads the state from the drawer layout each time; nothing here caches it.
        return _drawerContainer.isDrawerOpen(tableOfContentsContainer());
    }

    // --------------------------------------------------

    public void hideTableOfContents(boolean hide)
    {
        // hide true closes and false opens, but a document that is not downloaded always closes.
        // Nothing happens when the drawer is already in the requested state, and before opening
        // the contents selection moves to the current page.
        PPTableOfContentsContainer toc = tableOfContentsContainer();
        boolean isHidden = !tableOfContentsIsOpen();
        if (!currentDocumentIsDownloaded()) {
            hide = true;
        }

        if (hide != isHidden) {
            if (hide) {
                _drawerContainer.closeDrawer(toc);
            } else {
                PPUniquePageToken token = _pageControl.uniqueTokenForCurrentPage();
                tableOfContentsProvider().updateContentsSelectionForPageWithToken(token);
                _drawerContainer.openDrawer(toc);
            }
        }
    }

    // --------------------------------------------------

    void setTableOfContentsDataSource(DocumentExtendedDataSource dataSource)
    {
        // A null data source or missing provider leaves the contents unchanged. The data is
        // wrapped in a filter that drops pages marked to be hidden from the contents, then the
        // selection is set to the current page.
        if (tableOfContentsProvider() != null && dataSource != null) {
            KGFilteredDataSource filteredDataSource = new KGFilteredDataSource(dataSource, new KGFilteredDataSource.FilterPredicate() {
                @Override
                public boolean apply(DocumentExtendedDataSource extendedDataSource, int pageNumber) {
                    return !PPDataSourceUtils.shouldHidePageNumberInToC(extendedDataSource, pageNumber);
                }
            });

            tableOfContentsProvider().setDataSource(filteredDataSource);
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(pageControl().uniqueTokenForCurrentPage());
        }
    }

    // --------------------------------------------------

    protected PPAbstractTableOfContentsProvider tableOfContentsProvider()
    {
        return tableOfContentsContainer().tableOfContentsProvider();
    }

    // --------------------------------------------------

    private void showToolbar(boolean show, boolean animated)
    {
        // Inverse wrapper so callers can state the wanted visibility.
        hideToolbar(!show, animated);
    }

    // --------------------------------------------------

    void hideToolbar(boolean hide, boolean animated)
    {

        // Returns at once when there is no toolbar or it is already in the requested state. The
        // flag changes first and the animation callbacks read it, so when a show follows a hide
        // mid-animation, the hide's end callback sees false and leaves the toolbar visible. Hidden
        // means translated up by its own height, e.g. -56 for a 56 pixel bar, and gone.
        if (toolbar() != null && (hide != toolbarIsHidden)) {
            toolbarIsHidden = hide;

            if (animated) {
                toolbar().animate().translationY(hide ? (-toolbar().getHeight()) : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (!toolbarIsHidden && toolbar() != null) {
                            toolbar().setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (toolbarIsHidden && toolbar() != null) {
                            toolbar().setVisibility(View.GONE);
                        }
                    }
                });

                // System bars are hidden only when hiding the toolbar in full page mode and shown
                // in every other case; this runs only on the animated path.
                PPWindowUtils.showSystemBars(!pageControl().isFullPageMode() || !hide);
            } else if (toolbar() != null) {
                if (!toolbarIsHidden) {
                    toolbar().setTranslationY(0);
                    toolbar().setVisibility(View.VISIBLE);
                } else {
                    toolbar().setTranslationY(-toolbar().getHeight());
                    toolbar().setVisibility(View.GONE);
                }
            }
        }
    }

    // --------------------------------------------------

    void returnToDocumentPicker()
    {
        appDelegate().returnToDocumentPicker();
    }

    // --------------------------------------------------

    private boolean toggleTableOfContents()
    {
        // Acts only while the pager rests on a whole pane: the drawer closes when the container is
        // shifted horizontally and opens otherwise. The icon counts as handled either way.
        if (isPageControlNotScrolling()) {
            hideTableOfContents(containerView().getTranslationX() != 0);
        }

        return true;
    }

    // --------------------------------------------------

    private boolean toggleThumbnailView()
    {
        // With zoomable pages the icon switches full page mode; otherwise it animates the
        // thumbnail strip, hiding it when it is visible and showing it when it is not.
        if (isPageControlNotScrolling()) {
            if (canZoomPages) {
                pageControl().setFullPageMode(!pageControl().isFullPageMode(), true);
            } else {
                boolean newIsHidden = _thumbnailControl.getVisibility() == View.VISIBLE;
                Animation.setHidden(_thumbnailControl, newIsHidden, 24, 0.5f);

                _thumbnailControl.setHidden(newIsHidden);
            }

            wasFullMode = !wasFullMode;
        }

        return true;
    }

    /**
     * In full page mode with zoomable pages, goes back to the thumbnail view and closes the
     * contents, but only when not mid-scroll; either way it returns without leaving for the
     * picker. In every other case it leaves for the document picker.
     */
    void returnToThumbnailView()
    {
        if (canZoomPages && pageControl().isFullPageMode()) {
            if (isPageControlNotScrolling()) {
                hideTableOfContents(true);
                pageControl().setFullPageMode(false, true);
            }

            return;
        }

        returnToDocumentPicker();
    }

    // --------------------------------------------------

    private boolean toggleTableOfContentsEdit()
    {
        // Flips the provider's edit mode and mirrors it as the reorder icon's selected state;
        // without a provider nothing changes but true is still returned.
        if (tableOfContentsProvider() != null) {
            boolean isEditing = !tableOfContentsProvider().editMode();
            tableOfContentsProvider().setEditMode(isEditing);
            if (_tableOfContentsToolbar != null) {
                _tableOfContentsToolbar.setIconSelectedState("reorder", isEditing);
            }
        }

        return true;
    }

    // --------------------------------------------------

    private boolean toggleSearch()
    {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            showSearch();
        } else {
            closeSearch();
        }

        return true;
    }

    /**
     * Closes the contents and the add-to layout, matches the search toolbar to the main toolbar
     * colours, then either focuses an empty search field with results hidden, or, with text
     * already entered, shows the earlier results.
     */
    private void showSearch()
    {
        hideTableOfContents(true);
        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }
        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());
        _searchToolbar.setVisibility(View.VISIBLE);

        // The field is taken as the first child of the toolbar's third child, so the search
        // toolbar layout must keep that shape.
        EditText et = (EditText)((LinearLayout)_searchToolbar.getChildAt(2)).getChildAt(0);
        if (et == null || et.getText() == null || et.getText().length() == 0) {
            _searchToolbar.takeFocus();
            _searchPopoverView.setVisibility(View.GONE);
        } else {
            _searchToolbar.clearFocus();
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }

        KGAnalyticsManager.sharedInstance().trackSearchOpened();
    }

    /**
     * Reached by name on PPSearchQueryChanged; reveals the results popover if hidden and brings it
     * above the other container views.
     */
    private void searchQueryChange()
    {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }
    }

    private void closeSearch()
    {
        // The keyboard is dismissed with the search control's window token before the views are
        // hidden. The query text stays in the toolbar, so reopening search shows the earlier
        // results.
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchControl.getWindowToken(), 0);

        _searchPopoverView.setVisibility(View.GONE);
        _searchToolbar.setVisibility(View.GONE);
    }

    RelativeLayout searchPopoverView()
    {
        return _searchPopoverView;
    }

    // --------------------------------------------------

    private boolean toggleAudioPlayer()
    {
        if (_audioPopoverView.getVisibility() != View.VISIBLE) {
            showAudioPlayer();
        } else {
            closeAudioPlayer();
        }

        return true;
    }

    /**
     * Opening audio leaves search and the contents as they are; bringing the popover to the front
     * makes it draw above the search popover.
     */
    private void showAudioPlayer()
    {
        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }

        _soundsToolbar.setBackgroundColor(toolbar().backgroundColor());
        _soundsToolbar.setTintColor(toolbar().tintColor());
        _soundsToolbar.resetIcons();

        _soundsToolbar.setVisibility(View.VISIBLE);
        _audioPopoverView.setVisibility(View.VISIBLE);
        _audioPopoverView.bringToFront();

        KGAnalyticsManager.sharedInstance().trackSoundPlayerOpened();
    }

    private void closeAudioPlayer()
    {
        // Null checks let this run during teardown or before the popover is built.
        if (_audioPopoverView != null) {
            _audioPopoverView.setVisibility(View.GONE);
        }

        if (_soundsToolbar != null) {
            _soundsToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * A share image relation from the data source is attached when present; only without one may a
     * screenshot be attached, when the page asks for it. The email body format includes a share
     * URL when the page provides one. The four services are offered in the order they are added,
     * then the chooser titled Share via is shown; the icon always counts as handled.
     */
    private boolean showSharingActionSheet()
    {
        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }

        int pageNumber = pageControl().pageNumber();
        String imageRelation = PPDataSourceUtils.shareImageRelationForPageNumber(_pageControl.dataSource(), pageNumber);
        boolean snapshot = imageRelation == null && (PPDataSourceUtils.shareScreenshotForPageNumber(pageControl().dataSource(), pageNumber));
        int bodyFormatResId = PPDataSourceUtils.shareURLForPageNumber(pageControl().dataSource(), pageNumber) ? R.string.pugpig_sharing_email_bodyformat_with_shareurl : R.string.pugpig_sharing_email_bodyformat;
        String bodyFormat = PPStringUtils.get(bodyFormatResId);

        EmailSharing emailSharing = new EmailSharing(pageControl().innerPagedDocControlEx());
        FacebookSharing facebookSharing = new FacebookSharing(pageControl().innerPagedDocControlEx());
        TwitterSharing twitterSharing = new TwitterSharing(pageControl().innerPagedDocControlEx());
        GenericSharing genericSharing = new GenericSharing(pageControl().innerPagedDocControlEx());

        ShareManager shareManager = new ShareManager("Share via");

        emailSharing.setSubjectFormat(PPStringUtils.get(R.string.pugpig_sharing_email_subjectformat));
        emailSharing.setBodyFormat(bodyFormat);

        twitterSharing.setTweetFormat(PPStringUtils.get(R.string.pugpig_sharing_twitter_tweetformat));

        genericSharing.setSubjectFormat(PPStringUtils.get(R.string.pugpig_sharing_generic_subjectformat));
        genericSharing.setTextFormat(PPStringUtils.get(R.string.pugpig_sharing_generic_textformat));

        if (imageRelation != null) {
            shareManager.attachImageLinkWithRelation(imageRelation);
        } else {
            shareManager.setAttachSnapshot(snapshot);
        }

        shareManager.addSharingService(facebookSharing);
        shareManager.addSharingService(twitterSharing);
        shareManager.addSharingService(emailSharing);
        shareManager.addSharingService(genericSharing);

        shareManager.share();

        KGAnalyticsManager.sharedInstance().trackShareOpened();

        return true;
    }

    /**
     * Each item click passes the same array and the chosen index to
     * actionSheetClickedButtonAtIndex, which matches on the item text.
     */
    AlertDialog createActionSheet(final CharSequence[] items)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                actionSheetClickedButtonAtIndex(items, i);
            }
        });

        return builder.create();
    }

    /**
     * A page that can be scrapbooked gets Add or Remove plus Scrapbook; any other page gets only
     * Scrapbook. With showActionSheet false the first choice, Add or Remove, runs at once and no
     * sheet appears, while a page with only Scrapbook does nothing. Returns true in every case.
     */
    boolean scrapbookPage(boolean showActionSheet)
    {
        CharSequence[] choices = null;

        int indexFromDataSource = -1;
        int index = -1;
        // indexFromDataSource stays -1 unless the current page is in range and resolves to a page
        // of the document; index is -1 when the scrapbook lacks it.
        if (pageControl() != null && pageControl().pageNumber() >= 0 && pageControl().pageNumber() < pageControl().numberOfPages()) {
            indexFromDataSource = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
            index = appDelegate().scrapbook().indexForPageNumber(indexFromDataSource, _currentDocument);
        }

        String removeButtonTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_remove);
        String addButtonTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_add);
        String scrapbookButtonTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);

        if (indexFromDataSource != -1 && canScrapbookPage(pageControl().pageNumber())) {
            if (index == -1) {
                choices = new CharSequence[] {addButtonTitle, scrapbookButtonTitle};
                if (!showActionSheet) {
                    actionSheetClickedButtonAtIndex(choices, 0);
                }
            } else {
                choices = new CharSequence[] {removeButtonTitle, scrapbookButtonTitle};
                if (!showActionSheet) {
                    actionSheetClickedButtonAtIndex(choices, 0);
                }
            }
        } else {
            choices = new CharSequence[] {scrapbookButtonTitle};
        }

        if (showActionSheet) {
            AlertDialog actionSheet = createActionSheet(choices);
            actionSheet.show();
        }

        return true;
    }

    /**
     * Matches the chosen text against the localised titles. The related page list holds the
     * current page plus, in spread mode, its orientation alternates, highest page number first.
     * Remove maps each to its scrapbook index and skips those not saved; Add saves them all.
     * Nothing happens for an out-of-range page.
     */
    void actionSheetClickedButtonAtIndex(CharSequence[] choices, int i)
    {
        if (pageControl() != null && pageControl().pageNumber() >= 0 && pageControl().pageNumber() < pageControl().numberOfPages()) {
            ArrayList<Integer> bundleIndices = orientationRelatedPageNumbersForURL(
                    pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()),
                    (DocumentExtendedDataSource)_currentDocument.dataSource());

            String scrapbookButtonTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);
            String removeButtonTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_remove);
            String addButtonTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_add);

            String choice = choices[i].toString();

            if (choice.equals(removeButtonTitle)) {
                ArrayList<Integer> indices = new ArrayList<>();

                for (Integer index : bundleIndices) {
                    index = appDelegate().scrapbook().indexForPageNumber(index, _currentDocument);

                    if (index != -1) {
                        indices.add(index);
                    }
                }

                if (indices.size() > 0) {
                    scrapbookRemoveItem(indices);
                }
            } else if (choice.equals(scrapbookButtonTitle) && !pageNumberIsFree(pageControl().pageNumber())) {
                // The Scrapbook choice opens the scrapbook either here or in the final else; with
                // pageNumberIsFree true in this class it is always the final else.
                appDelegate().openScrapbook();
            } else if (choice.equals(addButtonTitle)) {
                if (bundleIndices.size() > 0) {
                    scrapbookAddItem(bundleIndices);
                }
            } else {
                appDelegate().openScrapbook();
            }
        }
    }

    private void scrapbookRemoveItem(ArrayList<Integer> indices)
    {
        // The removal notice is shown only when its localised text is not empty; saving always
        // shows its notice.
        String removeText = PPStringUtils.get(R.string.pugpig_label_scrapbook_removing);
        if (!PPStringUtils.isNullOrEmpty(removeText)) {
            showNoticeOverlay(removeText, 0.5f);
        }

        // Wait a tiny bit of time so the notice overlay can show
        Dispatch.performSelectorAfterDelay(this, "unsaveScrapbookPages", indices, 0.01f);
    }

    private void scrapbookAddItem(ArrayList<Integer> indices)
    {
        showNoticeOverlay(PPStringUtils.get(R.string.pugpig_label_scrapbook_saving), 0.5f);

        // Wait a tiny bit of time so the notice overlay can show
        Dispatch.performSelectorAfterDelay(this, "saveScrapbookPages", indices, 0.01f);
    }

    /**
     * A null title keeps the icon's current text; only the direct toggle gets Add or Remove text.
     */
    private void setScrapbookToggleState(boolean selected, String identification, String title)
    {
        toolbar().setIconSelectedState(identification, selected);

        if (title != null) {
            toolbar().setIconText(identification, title);
        }
    }

    private void scrapbookToggleShowRemove()
    {
        if (toolbar() != null) {
            setScrapbookToggleState(true, "scrapbooktoggle", null);
            setScrapbookToggleState(true, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_remove));
        }
    }

    private void scrapbookToggleShowAdd()
    {
        if (toolbar() != null) {
            setScrapbookToggleState(false, "scrapbooktoggle", null);
            setScrapbookToggleState(false, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_add));
        }
    }

    /**
     * Creates the overlay once: a black layer about 60 percent opaque holding one centred white
     * label. Later calls only set the text, reading the label back as child 0, so nothing else may
     * be added to the overlay. The frame uses the root view size at the first call.
     */
    private View buildNoticeOverlay(String message)
    {
        Rect fullScreenRect = new Rect(0, 0, view().getWidth(), view().getHeight());
        if (noticeOverlay == null) {
            Label noticeText;

            noticeOverlay = new RelativeLayout(getContext());
            PPViewUtils.setViewFrame(noticeOverlay, fullScreenRect);

            noticeOverlay.setBackgroundColor(Color.argb(153, 0, 0, 0));

            noticeText = PPTheme.currentTheme().labelWithName("Document.ScrapbookOverlay", 22, Color.BLACK);

            noticeText.setGravity(Gravity.CENTER);

            PPViewUtils.setViewFrame(noticeText, fullScreenRect);

            noticeText.setTextColor(Color.WHITE);

            RelativeLayout.LayoutParams noticeTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noticeTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            noticeText.setLayoutParams(noticeTextParams);

            ((RelativeLayout) noticeOverlay).addView(noticeText, noticeTextParams);
        }

        Label noticeText = (Label) ((ViewGroup)noticeOverlay).getChildAt(0);
        noticeText.setText(message);

        noticeOverlay.requestLayout();

        return noticeOverlay;
    }

    /**
     * Detaches the overlay if attached, adds it to the root view centred at 300 by 60 scaled
     * units, and schedules hideNoticeOverlay by name after duration seconds. Example, if those
     * scale to 600 by 120 in a 1080 by 1920 view, the frame starts at x 240, y 900.
     */
    private void showNoticeOverlay(String message, float duration)
    {
        PPTheme theme = PPTheme.currentTheme();
        View overlay = buildNoticeOverlay(message);

        if (overlay.getParent() != null)
            PPViewUtils.removeFromSuperView(overlay);

        float width = theme.scaleToDisplayDensity(300);
        float height = theme.scaleToDisplayDensity(60);

        Rect labelFrame = new Rect((view().getWidth() - width) * 0.5f, (view().getHeight() - height) * 0.5f, width, height);

        PPViewUtils.addSubview(view(), overlay, labelFrame, 45);

        Dispatch.performSelectorAfterDelay(this, "hideNoticeOverlay", null, duration);
    }

    /**
     * Detaches the overlay but keeps it for the next notice.
     */
    private void hideNoticeOverlay()
    {
        if (noticeOverlay != null) {
            ViewGroup parentView = (ViewGroup) noticeOverlay.getParent();

            if (parentView != null) {
                parentView.removeView(noticeOverlay);
            }
        }
    }

    /**
     * Reached by name from scrapbookAddItem. Each page number is added for the current document;
     * any exception switches the toggle back to its add state and is logged instead of the remove
     * state being shown.
     */
    private void saveScrapbookPages(ArrayList<Integer> indices)
    {
        try {
            for (Integer index : indices) {
                appDelegate().scrapbook().addPageNumber(index, currentDocument());
            }

            KGAnalyticsManager.sharedInstance().trackAddToScrapbook(appDelegate().scrapbook());
            scrapbookToggleShowRemove();
        } catch (Exception e) {
            scrapbookToggleShowAdd();
            PPLog.Log("Failed to add page to scrapbook! (%s)", e.getMessage());
        }
    }

    /**
     * Reached by name from scrapbookRemoveItem; removes by scrapbook index in list order, then
     * records analytics and shows the add state.
     */
    private void unsaveScrapbookPages(ArrayList<Integer> indices)
    {
        for (Integer index : indices) {
            appDelegate().scrapbook().removePageAtIndex(index);
        }

        KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(appDelegate().scrapbook());
        scrapbookToggleShowAdd();
    }

    // --------------------------------------------------

    private boolean isPageControlNotScrolling()
    {
        // The pager counts as resting when its fractional pane number is within 0.00001 of a whole
        // number. Example: 2.0 rests; 2.3 is 0.3 away, so it is scrolling and toggles are ignored.
        float fraction = pageControl().fractionalPaneNumber();
        boolean isNotScrolling = Math.abs(fraction - Math.round(fraction)) <= 0.00001f;

        return isNotScrolling;
    }

    // --------------------------------------------------

    private boolean isPageAtTop()
    {
        // With no web view yet the page counts as at the top.
        return currentWebview() == null || currentWebview().getScrollY() <= 0;
    }

    // --------------------------------------------------

    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation)
    {
        // The page control is laid out for the new size before the contents container adjusts to
        // the container view.
        if (pageControl() != null) {
            pageControl().layoutSubviews();
        }
        tableOfContentsContainer().didRotateFromInterfaceOrientation(containerView());
    }

    FrameLayout containerView() {
        return _containerView;
    }

    private void setContainerView(FrameLayout view) {
        _containerView = view;
    }

    ImageView backgroundImage() {
        return _backgroundImage;
    }

    private void setBackgroundImage(ImageView view) {
        _backgroundImage = view;
    }

    PPPagedDocControl pageControl() {
        return _pageControl;
    }

    /**
     * Frees the old control's memory before replacing it; the cleanup call with null goes through
     * the same path.
     */
    private void setPageControl(PPPagedDocControl pageControl) {
        if (_pageControl != null) {
            _pageControl.releaseMemory();
        }
        _pageControl = pageControl;
    }

    private PPTableOfContentsContainer tableOfContentsContainer() {
        return _tableOfContentsContainer;
    }

    private void setTableOfContentsContainer(PPTableOfContentsContainer container) {
        _tableOfContentsContainer = container;
        // Claims every touch that reaches the container itself, so it does not fall through to
        // views beneath the drawer.
        _tableOfContentsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    private PPToolbar toolbar() {
        return _toolbar;
    }

    private void setToolbar(PPToolbar toolbar) {
        _toolbar = toolbar;
    }

    Document currentDocument() {
        return _currentDocument;
    }

    /**
     * Download status drives most icon validity, the drawer lock and whether the contents may
     * open.
     */
    boolean currentDocumentIsDownloaded() {
        return PPDocumentUtils.isDownloaded(currentDocument());
    }

    URL currentPageURL() {
        return _currentPageURL;
    }

    void setCurrentPageURL(URL URL) {
        _currentPageURL = URL;
    }

    private void setCurrentWebview(WebView webview) {
        _currentWebView = webview;
    }

    private WebView currentWebview() {
        return _currentWebView;
    }

    AppDelegate appDelegate() {
        return _appDelegate;
    }

    void setAppDelegate(AppDelegate delegate) {
        _appDelegate = delegate;
    }

    /**
     * Handles back in a fixed priority: pop a fragment back stack entry, close audio, close
     * search, leave a scrapbook view, then either leave (picker or app) or open the contents. The
     * contents open only when auto open is on, the drawer is closed and the page control is in
     * full page mode, so a first back from a full page reveals the contents and a second leaves.
     * Always returns true.
     */
    @Override
    public boolean hasHandledBackPress() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (_audioPopoverView != null && _audioPopoverView.getVisibility() == View.VISIBLE) {
            closeAudioPlayer();
        } else if (_searchPopoverView != null && _searchPopoverView.getVisibility() == View.VISIBLE) {
            closeSearch();
        } else if (this instanceof ScrapbookingViewController) {
            closeViewController();
        } else if (!(shouldAutomaticallyOpenTOC) || tableOfContentsIsOpen() || pageControl() == null || !pageControl().isFullPageMode()) {
            if (hasPicker) {
                closeViewController();
            } else {
                appDelegate().closeApp();
            }
        } else {
            hideTableOfContents(false);
        }
        return true;
    }

    /**
     * Exit used by back handling and the scrapbook view; returns to the document picker through
     * the app delegate.
     */
    void closeViewController() {
        returnToDocumentPicker();
    }

    /**
     * Without an audio control the audio icon is marked invalid. Otherwise it shows audioplaying
     * while playing, audioavailable when the current page has tracks and audio otherwise, tinted
     * with the toolbar tint colour, and the sounds toolbar's play icon mirrors playing.
     */
    private void updateAudioIcon()
    {
        if (toolbar() != null) {
            if (_audioControl == null) {
                toolbar().setIconValidity("audio", false);
                toolbar().resetIcons();
            } else {
                if (_soundsToolbar != null) {
                    _soundsToolbar.setIconSelectedState("mediaplay", _audioControl.playing());
                }

                int iconResource  = _audioControl.playing() ? R.drawable.audioplaying : (_audioControl.pageNumberHasTracks(pageControl().pageNumber()) ? R.drawable.audioavailable : R.drawable.audio);
                PPTheme theme = PPTheme.currentTheme();
                PPStateDrawable audioIcon = new PPStateDrawable(iconResource, theme.colorForKey("Document.Toolbar.TintColor"), 0);
                toolbar().setIconDrawable("audio", audioIcon);
            }
        }
    }

    /**
     * True only when the document's pane model category is HORIZONTAL in any letter case, e.g.
     * horizontal.
     */
    boolean showAllPanesForDocument(Document doc)
    {
        String model = doc.categoryWithScheme("http://schema.pugpig.com/pane_model");
        return model != null && model.toUpperCase(Locale.getDefault()).equals("HORIZONTAL");
    }

    /**
     * Returns a landscape-shaped size: the display's longer side becomes the width, and both sides
     * are scaled by density divided by 7, capped at 0.2. Example: 1080 by 1920 at density 2 gives
     * 0.286, capped to 0.2, so 384 by 216; 1280 by 800 at density 1 gives 0.143, so 182 by 114
     * after truncation.
     */
    private Size computeThumbSize()
    {
        float pixelDensity = getResources().getDisplayMetrics().density;
        float displayW = getResources().getDisplayMetrics().widthPixels;
        float displayH = getResources().getDisplayMetrics().heightPixels;

        if (displayH > displayW) {
            float tmp = displayH;
            displayH = displayW;
            displayW = tmp;
        }

        float scaleDivisor = 7.0f;
        float scale = pixelDensity / scaleDivisor;
        scale = Math.min(0.2f, scale);

        return new Size((int)(displayW * scale), (int)(displayH * scale));
    }

    /**
     * A scrapbook view can always scrapbook. Otherwise the page must be free and allowed by the
     * page control's data source; && binds tighter than ||, so the null check on the control
     * guards only that second case.
     */
    private boolean canScrapbookPage(int pageNumber)
    {
        return this instanceof ScrapbookingViewController || _pageControl != null && pageNumberIsFree(pageNumber) && PPDataSourceUtils.canScrapbookPageNumber(_pageControl.dataSource(), pageNumber);
    }

    /**
     * Returns whether navigation happened; searchSelectionChanged highlights a result only on
     * true.
     */
    boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated)
    {
        return pageControl().goToPageForUniqueToken(token, animated);
    }

    /**
     * Reached by name on PPTextSizeChangeNotification; applies the stored fontSize default only
     * when it differs from the page control's size.
     */
    private void updateFontSize()
    {
        UserDefaults defaults = new UserDefaults();
        float fontSize = defaults.floatForKey("fontSize");

        if (fontSize != pageControl().fontSize()) {
            pageControl().setFontSize(fontSize);
        }
    }

    /**
     * Reached by name on PPNightModeChangeNotification; acts only when the stored KGNightMode
     * value differs from the cached one, then updates the body class and page background together.
     */
    private void nightModeChange()
    {
        UserDefaults defaults = new UserDefaults();
        boolean nightModeEnabled = defaults.boolForKey("KGNightMode");

        if (nightModeEnabled != _nightModeEnabled) {
            _nightModeEnabled = nightModeEnabled;

            if (_nightModeEnabled) {
                pageControl().addBodyClass("pp-is-nightmode");
            } else {
                pageControl().removeBodyClass("pp-is-nightmode");
            }

            updatePageControlColour();
        }
    }

    /**
     * Builds the colour key from themePrefix: a prefix of Document gives
     * Document.Page.DarkBackgroundColor in night mode and Document.Page.BackgroundColor otherwise,
     * with white passed as the fallback.
     */
    protected void updatePageControlColour()
    {
        PPTheme theme = PPTheme.currentTheme();

        String colourKey = StringUtils.machineFormat("%s.Page.%sBackgroundColor", themePrefix, _nightModeEnabled ? "Dark" : "");
        _pageControl.setBackgroundColor(theme.colorForKey(colourKey, Color.WHITE));
    }

    /**
     * Installs the provider for the document and offers reorder only when it has an edit mode. A
     * toc style with an autoopen entry sets the shared auto-open flag until the next setup. Auto
     * open runs here only in a DocumentViewController with a document in state 5, then styling and
     * the drawer lock follow.
     */
    void setTableOfContentsForDocument(Document document)
    {
        PPAbstractTableOfContentsProvider provider = tableOfContentsContainer().setTableOfContentsForDocument(document, this);

        if (_tableOfContentsToolbar != null && provider != null) {
            _tableOfContentsToolbar.setIconValidity("reorder", provider.hasEditMode());
            _tableOfContentsToolbar.resetIcons();
        }

        // Setup auto opening table of contents
        if (document != null) {
            Dictionary properties = null;
            String propertyValue = document.categoryWithScheme("http://schema.pugpig.com/toc_style");

            if (propertyValue != null) {
                properties = PPStringUtils.dictionaryFromPugpigPropertyString(propertyValue);

                if (properties != null && properties.objectForKey("autoopen") != null) {
                    shouldAutomaticallyOpenTOC = true;
                }
            }
        }

        if (shouldAutomaticallyOpenTOC && this instanceof DocumentViewController && currentDocument() != null && currentDocument().state() == 5) {
            autoOpenTableOfContents();
        }

        tableOfContentsContainer().styleTableOfContents(currentDocument());

        setTableOfContentsLockMode();
    }

    void setTableOfContentsLockMode()
    {
        // A document that is not downloaded locks the drawer closed; otherwise the provider
        // chooses the mode, or 0, which is LOCK_MODE_UNLOCKED, when there is no provider.
        _drawerContainer.setDrawerLockMode(currentDocumentIsDownloaded() ? tableOfContentsDrawerLockMode() : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Reached by name from the search control's event. A result flagged by isEmptyResult is
     * recorded and highlighted without moving. Otherwise the pager goes to the result's page and
     * highlights there only if navigation succeeded; on phones search then closes.
     */
    void searchSelectionChanged()
    {
        if (_searchControl.currentResult() != null) {
            if (_searchControl.currentResult().isEmptyResult()) {
                KGAnalyticsManager.sharedInstance().trackSearchPerformed(_searchControl);
                _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());
            } else {
                if (goToPageForUniqueToken(PPUniquePageToken.uniquePageTokenForPageNumber(_searchControl.currentResult().pageNumber(), _searchControl.dataSource()), true)) {
                    _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());

                    if (PPTheme.isPhone()) {
                        closeSearch();
                    }
                }
            }
        }
    }

    /**
     * Every page is free in this class. Sharing, scrapbooking, the scrapbook choice and track
     * permission all go through this method, so an override changes all of them at once.
     */
    boolean pageNumberIsFree(int pageNumber)
    {
        return true;
    }

    /**
     * Permission callback for the sound player, which initSoundPlayerControl sets to this
     * controller.
     */
    public boolean canPlayTrackForPageNumber(int pageNumber)
    {
        boolean free = pageNumberIsFree(pageNumber);

        return free;
    }

    public boolean documentDidClickLink(PagedDocControl pageControl, URL URL)
    {
        return false;
    }

    /**
     * Teardown order matters: observers are removed while the page control still exists, since
     * removeObservers reads it; views are destroyed next, then the page control and toolbar
     * references are cleared and the sound player is released last.
     */
    private void cleanUpAllReferences()
    {
        PromoSlotsManager.sharedInstance().popDelegate(this);

        removeObservers();

        if (currentWebview() != null) {
            currentWebview().destroy();
        }

        if (_documentActionsView != null) {
            _documentActionsView.destroy();
        }

        if (_pageControl != null) {
            _pageControl.destroy();
        }

        if (popoverManager != null) {
            popoverManager.destroyAll();
        }

        setPageControl(null);
        setToolbar(null);

        destroySoundPlayerControl();
    }

    SearchControl searchControl()
    {
        return _searchControl;
    }

    PagedDocThumbnailControl thumbnailControl()
    {
        return _thumbnailControl;
    }

    @Override
    public void willRotateToInterfaceOrientation(int interfaceOrientation)
    {
        super.willRotateToInterfaceOrientation(interfaceOrientation);

        // The contents container is resized for the system bars of the coming orientation.
        PPWindowUtils.resizeContainerForSystemBars(tableOfContentsContainer(), interfaceOrientation);
    }

    /**
     * Returns true when confirmArchive gives a non-null result; confirming runs _archiveAction,
     * which calls archiveCurrentDocument.
     */
    private boolean promptToArchiveCurrentDocument() {
        return PPDocumentUtils.confirmArchive(_currentDocument, _archiveAction) != null;
    }

    /**
     * Clears the currently reading document and tears down audio and search before archiving, then
     * refreshes icons so the download-only ones become invalid.
     */
    private void archiveCurrentDocument() {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);

        destroySoundPlayerControl();

        closeSearch();

        PPDocumentUtils.archive(currentDocument());
        refreshToolbarIcons();
    }

    /**
     * Requests the document again as a user-initiated purchase; the icon counts as handled
     * whatever the outcome.
     */
    private boolean updateCurrentDocument() {
        PPDocumentUtils.purchase(_currentDocument, PPDocumentUtils.RequestedBy.User);
        return true;
    }

    /**
     * Maps toolbar icon names to actions and returns whether the icon was handled; unknown names
     * return false, and most actions report true even when they change nothing.
     */
    @Override
    public boolean handleIconClick(String iconName) {
        switch (iconName) {
            case "back":
                onBackPressed();
                return true;
            case "tableofcontents":
                return toggleTableOfContents();
            case "scrapbooktoggle":
                return scrapbookPage(true);
            case "scrapbookdirecttoggle":
                return scrapbookPage(false);
            case "search":
                return toggleSearch();
            case "audio":
                return toggleAudioPlayer();
            case "share":
                return showSharingActionSheet();
            case "thumbnails":
                return toggleThumbnailView();
            case "update":
                return updateCurrentDocument();
            case "archive":
                return promptToArchiveCurrentDocument();
            case "reorder":
                return toggleTableOfContentsEdit();
            case "nightmodetoggle":
                // Snapshotting stops and cached images are cleared before the switch, so no image
                // in the old mode is kept; snapshotting restarts and the icon changes only if the
                // switch succeeds.
                pageControl().stopSnapshotting();
                pageControl().paneManager().imageStore().removeAllImages();

                boolean nightModeOn = !PugpigProducts.contentNightMode();

                boolean success = PugpigProducts.setContentNightMode(nightModeOn);

                if (success) {
                    toolbar().setIconSelectedState(iconName, nightModeOn);
                    pageControl().startSnapshotting();
                    return true;
                } else {
                    return false;
                }
            case "textresize":
                    // Cycles through the configured font sizes. Example: with 4 sizes, index 3
                    // goes to 0 and index 1 to 2.
                    return PugpigProducts.setContentFontSize((PugpigProducts.contentFontSize() + 1) % PPConfig.sharedConfig().fontSizes().size());
            case "textresizedynamic":
                    {
                        // The panel takes its preferred size at the right edge, 20 dp below the
                        // toolbar and 15 dp from the sides. Example, if those convert to 40 and 30
                        // pixels, a 112 pixel toolbar gives a top margin of 152.
                        ResizeTextFragment rtc = new ResizeTextFragment();
                        rtc.themePrefix = this.themePrefix;
                        Size s = rtc.getPreferredContentSize();
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)s.width, (int)s.height, Gravity.RIGHT);

                        int buffer = (int) PPTheme.dpToPixels(20);
                        int horizontalPadding = (int) PPTheme.dpToPixels(15);

                        params.setMargins(horizontalPadding, toolbar().getHeight() + buffer, horizontalPadding, buffer);
                        presentPopover(rtc, params, "resizetext");
                    }
                    return true;
            case "wishlist":
                    {
                        PPPopoverWishlist pw = new PPPopoverWishlist();
                        presentPopover(pw, null, "Wishlist");
                    }
                    return true;
        }

        return false;
    }

    private int tableOfContentsDrawerLockMode() {
        if (tableOfContentsProvider() != null) {
            return tableOfContentsProvider().drawerLayoutLockMode();
        } else {
            return 0;
        }
    }

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL URL) {
        // Promo clicks and commands go to the app delegate; the click result is returned as it
        // comes.
        return appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL URL) {
        appDelegate().promoSlotExecute(promoSlot);
    }

    /**
     * Chooses the tocHero promo for the contents container. A filtered slot that matches the
     * current document wins at once; an eligible unfiltered slot is remembered but the scan goes
     * on, so a later one replaces it. Example: unfiltered U1, non-matching filtered F, unfiltered
     * U2 gives U2. With no current document or no eligible slot the container gets null.
     */
    @Override
   public void promoSlotsChanged() {
        ArrayList<PromoSlot> pslots = PromoSlotsManager.sharedInstance().promosWithPlacement("tocHero");
        Document cdoc = DocumentManager.sharedManager().currentlyReadingDocument();
        PromoSlot matchSlot = null;

        if (pslots != null && cdoc != null) {
            for (PromoSlot pslot : pslots) {
                if (PromoSlotsManager.sharedInstance().shouldShowPromo(pslot)) {
                    if (pslot.filterKeys() != null) {
                        if (PromoSlotsManager.sharedInstance().shouldShowFilteredPromoForDocument(pslot, cdoc)) {
                            matchSlot = pslot;
                            break;
                        }
                    } else {
                        matchSlot = pslot;
                    }
                }
            }
        }

        tableOfContentsContainer().setPromoSlot(matchSlot);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Shows the splash screen when saved state is restored, without calling the base restore.
        appDelegate().showSplashScreen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public String presentPopover(Fragment content, FrameLayout.LayoutParams params, String tag) {
        // popoverManager is created in viewDidLoad, so these popover calls must not run before it.
        return popoverManager.present(content, params, tag);
    }

    @Override
    public void hidePopover(String tag) {
        popoverManager.hide(tag);
    }

    @Override
    public void destroyPopover(String tag) {
        popoverManager.destroy(tag);
    }

    protected String spreadOrientation()
    {
        // In spread mode, activeOrientation 1 gives landscape and other values portrait; outside
        // spread mode the result is null.
        return spreadMode ? stringFromOrientation(activeOrientation) : null;
    }

    /**
     * Collects page numbers reachable from pageURL through alternate/landscape and
     * alternate/portrait links. processedURLs is shared across the recursion and marks every URL
     * visited or queued, so cycles and links listed twice are followed once. A URL unknown to the
     * data source adds nothing and is not followed; without spread mode only the page itself is
     * returned.
     */
    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL pageURL, DocumentExtendedDataSource dataSource, Set<URL> processedURLs)
    {
        ArrayList<Integer> result = new ArrayList<>();
        // Mark this URL as processed
        processedURLs.add(pageURL);

        int pageNumber = dataSource.pageNumberForURL(pageURL);
        if (pageNumber != -1) {
            // Start with the object for the first page number we find
            result.add(pageNumber);

            if (spreadMode) {
                // When spread mode is enabled we look for related pages in alternate orientations
                ArrayList<URL> relatedCandidates = new ArrayList<>();
                // First check landscape and portrait pairs, and build a list of placeholder candidates for both types
                ArrayList<URL> links = dataSource.linksForPageNumber(pageNumber, "alternate/landscape");
                if (links != null) {
                    for (URL link : links) {
                        if (!processedURLs.contains(link)) {
                            relatedCandidates.add(link);
                        }
                    }

                    // Mark these links as processed
                    processedURLs.addAll(links);
                }

                links = dataSource.linksForPageNumber(pageNumber, "alternate/portrait");
                if (links != null) {
                    for (URL link : links) {
                        if (!processedURLs.contains(link)) {
                            relatedCandidates.add(link);
                        }
                    }

                    // Mark these links as processed
                    processedURLs.addAll(links);
                }

                // Example: A is page 4 and links to landscape B, page 7, which links back to A; A
                // is already processed, so the result is 4 then 7.
                for (URL link : relatedCandidates) {
                    result.addAll(orientationRelatedPageNumbersForURL(link, dataSource, processedURLs));
                }
            }
        }

        return result;
    }

    /**
     * Starts the walk with a fresh set and sorts highest page first, so 4, 7 becomes 7, 4.
     */
    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL pageURL, DocumentExtendedDataSource dataSource)
    {
        Set<URL> processedURLs = new HashSet<>();
        ArrayList<Integer> result = orientationRelatedPageNumbersForURL(pageURL, dataSource, processedURLs);
        Collections.sort(result, Collections.reverseOrder());

        return result;
    }

    public static String stringFromOrientation(int orientation)
    {
        // Orientation 1 gives landscape; every other value, including 0, gives portrait.
        if (orientation == 1) {
            return "landscape";
        } else {
            return "portrait";
        }
    }

    /**
     * Empty hook, run by openDataSource once the search views exist; subclasses can override it to
     * set up search.
     */
    protected void configureSearchMode()
    {

    }
}
