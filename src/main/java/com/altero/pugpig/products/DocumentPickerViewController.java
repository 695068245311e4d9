/*
 * Drives the storefront screen that lists documents through a document picker, a filter manager (a
 * filter bar or a drawer filter menu, chosen by the theme), a main toolbar and a search toolbar.
 * viewDidLoad wires these views, restores the saved picker position and filter index from the app
 * delegate, and registers control-event actions and notification observers by method name, so
 * those methods must keep their exact names. Filter clicks, auth and document-set notifications,
 * promo changes and search text all lead into refreshDocumentPicker or refreshDocumentPickerImpl,
 * which push the current filter's documents and promos into the picker. The static _animateRefresh
 * flag and the _documentViews list are shared between a refresh and the picker's render callback,
 * which collects cover views and fades them in once the last document renders. viewDidUnload saves
 * the position and unregisters what setup and viewDidLoad registered.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.ui.AbstractDocumentPicker;
import com.altero.pugpig.ui.DocumentPickerDelegate;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPAnimation;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPPopoverWishlist;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Serves as its own picker delegate, promo slot delegate, popover launcher and back-press handler;
 * setup registers it for back presses and viewDidLoad for picker and promo events.
 */
public class DocumentPickerViewController extends AppCompatViewController
    implements DocumentPickerDelegate, PromoSlotsManagerDelegate, PPPopoverLauncher, AppCompatViewController.OnBackPressedHandler
{

    private PPDocumentPicker            _docPicker;
    /**
     * Holds whichever of the filter bar or the drawer filter menu viewDidLoad chose; every read of
     * the current filter or its documents goes through it, and it is null after viewDidUnload.
     */
    private PPDocumentPickerFilterManager _activeFilterManager;

    private AppDelegate                 _appDelegate;
    private DocumentManager             _documentManager;
    private PPToolbar                   _toolbar;
    private View                        _container;
    private DrawerLayout                 _filtersDrawer;
    private ImageView                   _backgroundImage;
    private PPSearchToolbar             _searchToolbar;


    /**
     * True while registered with NetworkReachability for "updateConnectivity"; it stops the
     * observer being added twice and tells viewDidUnload whether to remove it.
     */
    private boolean                     _observingNetwork;

    /**
     * Document selected when the view loaded; animateViewsIn skips fading its cover, and it is
     * cleared once the first animated refresh completes.
     */
    private Document                    _selectedDocument;
    /**
     * Views rendered since the last refreshDocumentPickerImpl, plus hero and inline promo views
     * added by updatePromoSlots; the fade-out and the staggered fade-in both walk this list.
     */
    private ArrayList<View>             _documentViews;
    /**
     * Static, so shared by every instance; while true, documentPickerWillRenderDocument records
     * each rendered view and starts the fade-in when the last document arrives.
     */
    private static boolean              _animateRefresh = false;
    private PPPopoverManager            popoverManager;
    /**
     * Filter index in effect before the latest click; restored when a click lands on a filter
     * holding a single pinned document.
     */
    private int                          previousFilterIndex = 0;

    public DocumentPickerViewController()
    {
        super( R.layout.documentpickerview );
    }

    /**
     * Calls setup to fetch the shared managers and register observers, then applies the theme's
     * "Picker.LockOrientation" setting to this controller.
     */
    public void init()
    {
        super.init();

        setup();

        PPTheme currentTheme = PPTheme.currentTheme();
        currentTheme.setOrientation( this, "Picker.LockOrientation" );
    }

    private void setup()
    {
        setDocumentManager( DocumentManager.sharedManager() );
        setAppDelegate( (AppDelegate) Application.delegate() );

        // NotificationCenter calls the named methods by string, so refreshAuthStatus and
        // refreshDocumentPicker must keep these names; viewDidUnload removes both observers.
        NotificationCenter.addObserver( this, "refreshAuthStatus", "KGAuthChangeNotification", null );
        NotificationCenter.addObserver( this, "refreshDocumentPicker", "PPDocumentSetChanged", null );

        // Registering itself routes back presses to hasHandledBackPress.
        setOnBackPressedHandler(this);
    }

    @Override
    public void viewDidLoad()
    {
        // Order matters here: the picker, filter manager and toolbar must be assigned before the
        // delegate wiring, position restore and filter selection below, because each of those
        // dereferences them.
        super.viewDidLoad();

        PPTheme currentTheme = PPTheme.currentTheme();

        _container  = findViewById( R.id.container );

        // setup popovers
        popoverManager = new PPPopoverManager(this, (ViewGroup) findViewById( R.id.popoversContainer ));

        _filtersDrawer = (DrawerLayout) findViewById( R.id.drawer_layout );
        setDocPicker( (PPDocumentPicker) findViewById( R.id.documentPicker ) );

        // Shared by the main toolbar and, in drawer mode, by the drawer's own toolbar; true marks
        // an icon as handled, and false lets unknown icons fall through to the toolbar.
        final PPToolbarDelegate filtersToolbarDelegate = new PPToolbarDelegate(){

            public boolean handleIconClick(String theIcon)
            {
                switch ( theIcon )
                {
                    case "globalsearch":
                    {
                        ViewLauncher launcher = ViewLauncher.launcherForClass( GlobalSearchViewController.class );
                        Application.topViewController().presentViewController( launcher );
                    }
                    return true;

                    case "wishlist":
                    {
                        PPPopoverWishlist popoverWishlist = new PPPopoverWishlist();
                        presentPopover(popoverWishlist, null, "Wishlist");
                    }
                    return true;

                    case "search":
                        return showSearch();

                    case "filtermenu":
                        // The drawer layout is only looked up once; in filter bar mode it is
                        // locked closed, so this branch is for drawer mode.
                        if(_filtersDrawer != null)
                        {
                            _filtersDrawer.openDrawer(Gravity.START);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        };

        PPFilterBar filterBar = (PPFilterBar) findViewById( R.id.filtersToolbar );
        // The theme key defaults to true, so the filter bar is used unless the theme turns it off;
        // then the bar is hidden and the drawer's filter menu becomes the filter manager.
        if ( currentTheme.booleanForKey("Picker.ShowFilterBar", true ) )
        {
            setFilterManager( filterBar );
            _filtersDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        else
        {
            filterBar.setVisibility( View.GONE );
            setFilterManager( (PPDocumentPickerFilterManager) findViewById( R.id.filtersMenu ) );
            PPToolbar filtersToolbar = (PPToolbar) findViewById(R.id.filtersMenuToolbar);
            filtersToolbar.setDelegate(filtersToolbarDelegate);
        }

        setToolbar( (PPToolbar) findViewById( R.id.documentPickerToolbar ) );
        toolbar().setDelegate( filtersToolbarDelegate );
        String title = PPStringUtils.get( R.string.pugpig_title_docpicker_toolbar );
        // An empty toolbar title string switches the toolbar to the logo drawable instead.
        if ( !TextUtils.isEmpty( title ) )
        {
            toolbar().setTitle( title );
        }
        else
        {
            toolbar().setLogo( R.drawable.logo );
        }

        setBackgroundImage( (ImageView) findViewById( R.id.documentPickerBackground ) );

        resetToolbarIcons();

        view().setBackgroundColor( currentTheme.colorForKey("Picker.BackgroundColor") );
        // A zero resource id means no background image is configured, and the image view keeps
        // whatever the layout gives it.
        if ( currentTheme.imageForKey("Picker.BackgroundImage") != 0 )
        {
            backgroundImage().setImageResource( currentTheme.imageForKey("Picker.BackgroundImage") );
        }

        // Pushes this controller onto the promo manager's delegates; viewDidUnload pops it, so the
        // two calls must stay paired.
        PromoSlotsManager.sharedInstance().pushDelegate( this );
        docPicker().setDelegate( this );
        // Filters are added before the position restore and index choice because the index lookups
        // below read this manager's filters.
        appDelegate().addFiltersToManager( filterManager() );

        // When restorePosition leaves nothing selected, a saved "location" point, if present, is
        // applied as a raw scroll offset instead.
        docPicker().restorePosition( appDelegate().docPickerPosition() );
        setSelectedDocument( docPicker().selectedDocument() );
        if ( ( docPicker().selectedDocument() == null ) &&
                (appDelegate().docPickerPosition() != null) &&
                (appDelegate().docPickerPosition().objectForKey("location") != null) )
        {
            docPicker().setContentOffset( (Point)appDelegate().docPickerPosition().objectForKey("location") );
        }

        //select the appropriate filter
        int filterIndex = _appDelegate.docPickerFilterIndex();

        //if there is a pending filter we need to apply that now
        if(!TextUtils.isEmpty(_appDelegate.docPickerFilterName())) {
            // A pending filter name overrides the saved index only when the manager knows that
            // display name (-1 means not found); either way the name is cleared so it applies
            // once.
            int index  = _activeFilterManager.filterIndexForDisplayName(_appDelegate.docPickerFilterName());
            if (index != -1) {
                filterIndex = index;
            }

            _appDelegate.setDocPickerFilterName(null);
        }

        // If the chosen filter would hide the selected document, the index falls back to 0 so it
        // stays listed; for example, a saved index 2 whose list lacks the document becomes 0.
        if ( _selectedDocument != null )
        {
            ArrayList<Document> docs = filterManager().documentsForFilterIndex( filterIndex );

            if ( !docs.contains( _selectedDocument ) )
            {
                filterIndex = 0;
            }
        }
        filterManager().setCurrentFilterIndex( filterIndex );

        // control events: 2 = value changed, 1024 = primary action triggered
        docPicker().addActionForControlEvents
                (
                        this,
                        "documentSelectionChanged",
                        2
                );

        docPicker().addActionForControlEvents
                (
                        this,
                        "documentPrimaryActionTriggered",
                        PPDocumentPicker.UIControlEventPrimaryActionTriggered
                );

        // filterClicked runs whenever the filter manager reports a value change.
        filterManager().addActionForControlEvents
                (
                        this,
                        "filterClicked",
                        2
                );
        _searchToolbar = (PPSearchToolbar) findViewById(R.id.searchToolbar);

        // Only text changes drive filtering; startSearch is left empty, so results update live on
        // every change of text.
        _searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
            @Override
            public void startSearch(String searchText) {
            }

            @Override
            public void searchTextChanged(String searchText) {
                searchDocuments(searchText);
            }
        });
        // The search toolbar's back icon closes search and restores the unfiltered list.
        _searchToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String s) {
                switch (s)
                {
                    case "back":
                        return hideSearch();
                    default:
                        return false;
                }
            }
        });

        // Copies the main toolbar's colours so the search bar matches it; the main toolbar must
        // already be assigned.
        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());

        // Refresh the picker again after a short delay
        Handler handler = new Handler();
        // Posted on a Handler for the current thread; 200 ms after load, refreshDocumentPicker
        // re-adds filters and reloads the list through the full fade path once more.
        handler.postDelayed(new Runnable(){
            public void run(){
                refreshDocumentPicker();
            }
        }, 200);
    }

    /**
     * Switches to the filter with this display name only when it exists and differs from the
     * active one, then runs filterClicked so analytics, saved position and refresh follow as for a
     * user click; in every case the pending name in the app delegate is cleared.
     */
    public void applyPendingFilter(String filterName)
    {
        if(_activeFilterManager != null && filterName != null)
        {
            int index  = _activeFilterManager.filterIndexForDisplayName(filterName);

            //only change the filter if we found one not already active
            if (index != -1 && index != _activeFilterManager.currentFilterIndex())
            {
                _activeFilterManager.setCurrentFilterIndex(index);
                filterClicked();
            }
        }

        //always reset the filter, so only applied for first try
        _appDelegate.setDocPickerFilterName(null);
    }

    /**
     * Null or empty text restores the current filter's full list; otherwise only the current
     * filter's documents are searched, not all documents. For example, "Spring" becomes "spring"
     * and matches a name "Spring Issue" or a description containing "spring".
     */
    private void searchDocuments(final String searchText) {

        if(filterManager() == null )
        {
            return;
        }
        if(searchText == null || searchText.isEmpty())
        {
            refreshDocumentPickerImpl();
        }
        else
        {
            ArrayList<Document> filteredDocuments = filterManager().documentsForFilterIndex( filterManager().currentFilterIndex() );
            // Matching is a case-insensitive substring test on the name or the description, using
            // the default locale. A document with a null name would throw here.
            final String searchPhrase = searchText.toLowerCase();

            ArrayList<Document> docs =  new ArrayList<>();
            for (Document doc : filteredDocuments) {
                if (doc.name().toLowerCase().contains(searchPhrase) ||
                        doc.description().toLowerCase().contains(searchPhrase))
                {
                    docs.add(doc);
                }
            }


            // When the matches equal what the picker already shows, nothing is rebuilt and the
            // scroll stays put. Otherwise hero and inline promos are cleared, leaving banners, and
            // the matches load with a null filter, so none of the filter-specific branches in
            // refreshDocumentPickerImpl run.
            if(!PPArrayUtils.arraysAreEqual(docs, docPicker().documents()))
            {
                updatePromoSlots(false);
                refreshDocumentPickerImpl(null, docs);
                docPicker().setContentOffset(new Point(0,0));
            }
        }

    }

    private boolean showSearch() {
        _searchToolbar.setVisibility(View.VISIBLE);

        // Reaches into the search toolbar by child position: the third child is cast to a
        // LinearLayout whose first child is the text field, so a change to that layout breaks
        // these casts.
        LinearLayout ll = (LinearLayout)_searchToolbar.getChildAt(2);
        EditText et = (EditText)ll.getChildAt(0);
        // Existing text keeps the previous results and drops focus; an empty field takes focus for
        // typing.
        if (et != null && et.getText() != null && et.getText().length() != 0)
        {
            _searchToolbar.clearFocus();
        }
        else
        {
            _searchToolbar.takeFocus();

        }
        return true;
    }

    private boolean hideSearch() {
        // Restores the current filter's full list first, then hides the keyboard using the
        // container's window token, hides the bar and clears its text.
        searchDocuments(null);

        InputMethodManager imm = (InputMethodManager)Application.context()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_container.getWindowToken(), 0);
        _searchToolbar.setVisibility(View.GONE);
        _searchToolbar.setSearchText("");
        return true;
    }

    /**
     * The global search icon is valid only when GlobalSearchViewController reports it can search;
     * resetIcons then rebuilds the icons with that validity.
     */
    private void resetToolbarIcons()
    {
        if ( toolbar() != null )
        {
            toolbar().setIconValidity( "globalsearch", GlobalSearchViewController.canPerformGlobalSearch() );
            toolbar().resetIcons();
        }
    }

    /**
     * Banner promos are refreshed on every call; hero and inline promo views are first removed
     * from documentViews and the picker, then re-added only when includeHero is true.
     * _animateRefresh is true across the picker setters, so views the picker renders during them
     * are collected, and it ends false.
     */
    private void updatePromoSlots( final boolean includeHero )
    {
        if ( docPicker() == null ) return;
        PromoSlotsManager promoSlotsManager = PromoSlotsManager.sharedInstance();

        // A banner must have placement "banner" and pass shouldShowPromo, which also checks the
        // current filter.
        ArrayList<PromoSlot> bannerSlots = promoSlotsManager.promosWithBlock(new Predicate<PromoSlot>() {
            @Override
            public boolean test(PromoSlot promoSlot) {
                return "banner".equals(promoSlot.placement()) &&
                        DocumentPickerViewController.this.shouldShowPromo(promoSlot);
            }
        });
        docPicker().setBannerPromos( bannerSlots );

        // documentViews is null before the first refreshDocumentPickerImpl, so this bookkeeping is
        // skipped until then.
        if ( documentViews() != null )
        {
            if ( docPicker().heroPromo() != null )
            {
                documentViews().remove( docPicker().heroPromo() );
            }
            if ( docPicker().promoSlots() != null )
            {
                documentViews().removeAll( docPicker().promoSlots() );
            }
        }

        _animateRefresh = true;
        docPicker().setHeroPromo( null );
        docPicker().setPromoSlots( null );

        if ( includeHero )
        {
            // Only the first hero promo that passes shouldShowPromo is used; if none pass or the
            // list is null, the hero is set to null.
            ArrayList<PromoSlot> heroSlots = promoSlotsManager.promosWithPlacement("hero");
            PromoSlot firstHeroPromo = null;

            if (heroSlots != null)
            {
                for (PromoSlot heroSlot : heroSlots)
                {
                    if (shouldShowPromo(heroSlot))
                    {
                        firstHeroPromo = heroSlot;
                        break;
                    }
                }
            }
            docPicker().setHeroPromo(firstHeroPromo);

            // Inline promos are those with no placement at all.
            docPicker().setPromoSlots( promoSlotsManager.promosWithBlock(new Predicate<PromoSlot>() {
                        @Override
                        public boolean test(PromoSlot promoSlot) {
                            return promoSlot.placement() == null &&
                                    DocumentPickerViewController.this.shouldShowPromo(promoSlot);
                        }
                    })
            );

            if (documentViews() != null) {
                if (docPicker().heroPromo() != null) {
                    documentViews().add(docPicker().heroPromo());
                }
                if (docPicker().promoSlots() != null) {
                    documentViews().addAll(docPicker().promoSlots());
                }
            }
        }
        _animateRefresh = false;
    }

    /**
     * With filter keys set, a promo is hidden unless the active filter's internal name is in them;
     * for example, keys ["a"] with active filter "b" returns false. With no keys or no active
     * filter, the decision goes to PromoSlotsManager.
     */
    private boolean shouldShowPromo(PromoSlot promo)
    {
        //if the promo has filter keys defined, it is only shown on the filters listed there
        if (promo.filterKeys() != null) {
            PPDocumentFilter activeFilter = filterManager().currentFilter();
            //do not show promo on active filters which are not listed on the promo filter keys array
            if (activeFilter != null && !promo.filterKeys().contains(activeFilter.internalName())) {
                return false;
            }
        }
        return PromoSlotsManager.sharedInstance().shouldShowPromo(promo);
    }

    /**
     * Re-adds the app delegate's filters and resets toolbar icons, then reloads. An empty or null
     * picker loads directly. Otherwise the selection is cleared, and only if the target list
     * differs from the shown one do the views fade out over 100 ms before
     * refreshDocumentPickerImpl runs in the completion; an equal list is not reloaded.
     */
    private void refreshDocumentPicker()
    {
        if ( filterManager() != null )
        {
            appDelegate().addFiltersToManager( filterManager() );
        }
        resetToolbarIcons();

        if ( ( filterManager() == null ) || docPicker() == null ) return;

        if(docPicker().documents() != null && docPicker().documents().size() > 0)
        {
            //temporarily de-select the current doc while doing animation
            docPicker().setSelectedDocument(null);
            //only fade out if the doc list changed
            if(!PPArrayUtils.arraysAreEqual(docPicker().documents(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex())))
            {
                RunnableWith<Float> fadeOut = new RunnableWith<Float>() {
                    @Override
                    public void run(Float progress)
                    {

                        for (View view : documentViews())
                        {
                            // Every view tracks 1 - progress, so progress 0.25 gives alpha 0.75;
                            // at progress 1 a view still fully opaque, such as one rendered during
                            // the fade, is left visible instead of dropping to 0.
                            if ((view.getAlpha() < 1.0f) || (progress < 1.0f))
                            {
                                view.setAlpha(1.0f - progress);
                            }
                        }
                    }
                };

                // Alpha is restored to 1 before the reload so no view stays invisible once the new
                // list renders.
                Runnable completion = new Runnable() {
                    @Override
                    public void run() {
                        //restore the view visibility
                        for (View view : documentViews())
                        {
                            view.setAlpha(1.0f);
                        }
                        refreshDocumentPickerImpl();
                    }
                };

                PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation(100, fadeOut, completion);
                docPicker().startAnimation(animation);
            }
        }
        else
        {
            refreshDocumentPickerImpl();
        }
    }

    public void filterClicked()
    {
        // currentFilter must be non-null here, since its display name is read for analytics
        // without a check.
        KGAnalyticsManager.sharedInstance().trackFilterClicked(filterManager().currentFilter().displayName());

        ArrayList<Document> docArray = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());

        // A filter yielding exactly one document that carries the pinned filter-group category
        // acts as a shortcut: that document opens and the index reverts to previousFilterIndex,
        // which is left unchanged.
        if (docArray != null && docArray.size() == 1) {
            Document hiddenDoc = docArray.get(0);
            if (hiddenDoc.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned") != null) {
                //if we select the hidden filter, force immediate redirect to the single pinned document
                PPDocumentUtils.open(hiddenDoc);
                //ignore the filter click, and reset the value to the previous one to prevent selecting the hidden filter
                filterManager().setCurrentFilterIndex(previousFilterIndex);
                return;
            }
        }

        // Saves the new index and a selection to the app delegate before refreshing, then scrolls
        // the picker back to the top.
        previousFilterIndex = filterManager().currentFilterIndex();

        setFilterPosition();
        setPickerPosition();

        refreshDocumentPicker();
        docPicker().setContentOffset(new Point(0,0));
    }

    public void documentSelectionChanged()
    {
        // Runs for value-changed events; the position is saved before the selected document, if
        // any, is opened.
        Document selectedDocument = docPicker().selectedDocument();
        setPickerPosition();

        if ( selectedDocument != null )
        {
            PPDocumentUtils.open( selectedDocument );
        }
    }

    private void documentPrimaryActionTriggered()
    {
        // A document must be selected, since its state is read without a null check. The button
        // cancels a download unless the failure was the cellular restriction, buys a locked,
        // unpurchased non-draft document that can be sold singly, and otherwise opens the document
        // as a selection change does.
        Document selectedDocument = docPicker().selectedDocument();

        // state 3: downloading
        if ( selectedDocument.state() == 3 )
        {
            // failure cause -5: cellular restriction
            boolean wifiRestriction = selectedDocument.downloadFailed() && (selectedDocument.downloadFailureCause() == -5);

            if ( !wifiRestriction )
            {
                KGAnalyticsManager.sharedInstance().trackDownloadCancelled( selectedDocument );
                selectedDocument.cancelDownload();
            }
        }
        else if ( !selectedDocument.isDraft() &&
                selectedDocument.requiresAuthorisation() &&
                !selectedDocument.isPurchased() &&
                PPPurchasesManager.sharedManager().canBuySingleDocument( selectedDocument ) )
        {
            PPDocumentUtils.purchase(selectedDocument, PPDocumentUtils.RequestedBy.User);
        }
        else
        {
            documentSelectionChanged();
        }
    }

    private void setFilterPosition()
    {
        // Stores the filter index in the app delegate; with nothing selected, the first document
        // of the current filter is selected, so a filter listing [A, B] selects A.
        if ( filterManager() != null )
        {
            appDelegate().setDocPickerFilterIndex( filterManager().currentFilterIndex() );

            if ( docPicker().selectedDocument() == null &&
                    filterManager().documentsForFilterIndex( filterManager().currentFilterIndex() ).size() > 0  )
            {
                docPicker().setSelectedDocument( filterManager().documentsForFilterIndex( filterManager().currentFilterIndex() ).get( 0 ) );
            }
        }
    }

    private void setPickerPosition()
    {
        // With nothing selected, falls back to the first document of the whole document manager
        // list, not of the current filter, before saving currentPosition for restorePosition on
        // the next load.
        if ( docPicker() != null )
        {
            if ( docPicker().selectedDocument() == null )
            {
                if ( documentManager().documents().size() > 0 )
                {
                    docPicker().setSelectedDocument( documentManager().documents().get( 0 ) );
                }
            }

            appDelegate().setDocPickerPosition( docPicker().currentPosition() );
        }
    }

    @Override
    public void viewDidUnload()
    {
        // The position is saved while the picker still exists; setDocPicker(null) below destroys
        // it, so this order matters.
        setPickerPosition();

        if ( _observingNetwork )
        {
            NetworkReachability.removeObserver( this );
        }

        NotificationCenter.removeObserver( this, "KGAuthChangeNotification", null );
        NotificationCenter.removeObserver( this, "PPDocumentSetChanged", null );

        PromoSlotsManager.sharedInstance().popDelegate( this );

        setDocPicker( null );

        setBackgroundImage( null );

        setFilterManager( null );

        // popoverManager is only created in viewDidLoad, hence the null check.
        if(popoverManager != null)
        {
            popoverManager.destroyAll();
        }
        super.viewDidUnload();
    }

    @Override
    public void didReceiveMemoryWarning()
    {
        PPLog.Log("DPVC: didReceiveMemoryWarning");
        super.didReceiveMemoryWarning();
    }

    /**
     * Called when the activity becomes visible to user
     */
    @Override
    public void viewWillAppear()
    {
        super.viewWillAppear();

        if ( docPicker() != null )
        {
            // Asks the picker for a layout pass 0.1 s after appearing, via a call by method name.
            Dispatch.performSelectorAfterDelay( docPicker(), "requestLayout", null, 0.1f );
        }

        KGAnalyticsManager.sharedInstance().setScreenStorefront();
    }

    @Override
    public void viewWillDisappear()
    {
        super.viewWillDisappear();
    }

    @Override
    public void viewDidDisappear()
    {
        super.viewWillDisappear();
    }

    private void refreshDocumentPickerImpl()
    {
        // Does nothing unless a filter manager exists and an activity is on top; the delayed retry
        // also calls this overload by its string name.
        if ( ( filterManager() != null ) && ( Application.topActivity() != null ) )
        {
            refreshDocumentPickerImpl( filterManager().currentFilter(), filterManager().documentsForFilterIndex( filterManager().currentFilterIndex() ) );
        }
    }

    private void refreshDocumentPickerImpl(PPDocumentFilter filter, ArrayList documents)
    {
        // Starts a fresh documentViews list and raises _animateRefresh so the picker's render
        // callbacks collect views for the fade-in. The filter type picks the empty-list message
        // and rebuilds promos with the hero; a null or other filter type leaves both as they were.
        _animateRefresh = true;
        setDocumentViews( new ArrayList<View>() );
        PPTheme currentTheme = PPTheme.currentTheme();

        boolean showHero = currentTheme.booleanForKey( "Picker.ShowHero", true );
        boolean shouldCheckForDoctoShow = true;

        if ( filter instanceof PPAllDocumentFilter )
        {
            docPicker().setBlankErrorMessage( PPStringUtils.get( R.string.pugpig_label_nodocument_allissues ) );
            updatePromoSlots(true);
        }
        else if ( filter instanceof PPDownloadedDocumentFilter )
        {
            docPicker().setBlankErrorMessage(PPStringUtils.get(R.string.pugpig_label_nodocument_downloaded));
            updatePromoSlots(true);
            // The downloaded filter never waits for loading to finish and never shows a hero,
            // whatever the theme says.
            shouldCheckForDoctoShow = false;
            showHero = false;
        }
        else if ( filter instanceof PPGroupedDocumentFilter)
        {
            docPicker().setBlankErrorMessage( PPStringUtils.get( R.string.pugpig_label_nodocument_filtered ) );
            updatePromoSlots(true);
        }

        docPicker().showHero = showHero;

        //while documents are still loading and the list is empty (or missing), retry after a delay
        ArrayList documentsToShow = null;
        // With the all filter, the app still loading and zero documents, the picker gets null and
        // a retry runs in 2 s; the downloaded filter shows an empty list at once. A null list
        // always leads to a retry.
        if(documents != null && (!shouldCheckForDoctoShow || !appDelegate().isLoading() || documents.size() != 0))
        {
            documentsToShow = documents;
        }
        else
        {
            PPDispatchUtils.performNewSelectorAfterDelay( this, "refreshDocumentPickerImpl", null, 2.0 );
        }
        docPicker().setDocuments(documentsToShow);

        // Reachability is watched only when the picker ends up empty while offline; the flag keeps
        // it to one registration.
        if ( (docPicker().documents() == null || docPicker().documents().size() == 0) && !NetworkReachability.isNetworkReachable() &&
                !_observingNetwork )
        {
            _observingNetwork = true;
            NetworkReachability.addObserver( this, "updateConnectivity" );
        }
    }

    private void updateConnectivity()
    {
        // Called by reachability; clears the flag and unregisters first, then asks the app
        // delegate to refresh documents and download, passing false.
        _observingNetwork = false;

        NetworkReachability.removeObserver( this );

        _appDelegate.refreshDocumentsAndDownload( false );
    }

    /**
     * Received notifications about auth change.
     */
    private void refreshAuthStatus()
    {
        // Promos are rebuilt and the list reloaded at once, then toolbar icons are reset and
        // refreshDocumentPicker runs its own reload pass.
        promoSlotsChanged();
        resetToolbarIcons();

        refreshDocumentPicker();
    }

    @Override
    public void documentPickerDidAddControlsForDocument( AbstractDocumentPicker documentPicker, Document document, View view )
    {

    }

    @Override
    public void documentPickerDidRefreshDocument( AbstractDocumentPicker documentPicker, Document document, View view )
    {

    }

    @Override
    public boolean documentPickerDidRemoveDocument( AbstractDocumentPicker documentPicker, Document document, View view )
    {
        // Returning true for every document permits each removal.
        return true;
    }

    @Override
    public void documentPickerWillRenderDocument( AbstractDocumentPicker documentPicker, Document document, View view, float pos )
    {
        // Once the last document in the picker's list renders, the collected views are sorted and
        // faded in, the flag drops and the saved selection is cleared so later refreshes fade
        // every cover. With 3 documents, indexOf equal to 2 triggers it; a document listed twice
        // matches only at its first index.
        if ( _animateRefresh && (docPicker() != null) )
        {
            documentViews().add( view );

            ArrayList currDocArray = docPicker().documents();

            if ( (currDocArray != null) && (currDocArray.indexOf( document ) == currDocArray.size() - 1) )
            {
                ArrayList orderedViews = orderedViews();

                animateViewsIn(orderedViews);
                _animateRefresh = false;

                setSelectedDocument( null );
            }
        }
    }

    private void animateViewsIn(ArrayList orderedViews)
    {
        // Only views visible and overlapping the picker's bounds, in picker coordinates, fade in,
        // and the selected document's view is skipped. Delays step by 0.15 s per animated view:
        // 0.15, 0.30, 0.45, each fading over 0.4 s; skipped views keep their alpha.
        int foundCount = 1;

        for (int i = 0; i < orderedViews.size(); i++)
        {
            View view = (View) orderedViews.get(i);

            Rect viewRect = new Rect(0, 0, view.getWidth(), view.getHeight());
            viewRect = PPViewUtils.convertRect(docPicker(), viewRect, view);

            boolean shouldAnimate = (view.getVisibility() == View.VISIBLE) && (PPViewUtils.rectIntersectsRect
                    (new Rect(0, 0, docPicker().getWidth(), docPicker().getHeight()), viewRect));

            Document doc = docPicker().documentForView(view);

            if (doc == _selectedDocument)
            {
                shouldAnimate = false;
            }

            if (shouldAnimate)
            {
                fadeInView( view, 0.4f, foundCount * 0.15f );
                foundCount++;
            }
        }
    }

    private void fadeInView(final View finalView, float duration, float delay)
    {
        // Alpha drops to 0 at once so the view stays hidden through the delay; duration 0.4 and
        // delay 0.3 become 400 ms and 300 ms.
        finalView.setAlpha( 0.0f );

        RunnableWith<Float> fadeInAnimation = new RunnableWith<Float>() {
            @Override
            public void run(Float progress)
            {
                finalView.setAlpha( progress * 1.0f );
            }
        };

        final PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation
                (
                        (long)(duration * 1000.0f),
                        fadeInAnimation,
                        null
                );

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {
                finalView.startAnimation( animation );

            }
        }, (long)(1000.0f * delay) );



    }

    private ArrayList orderedViews()
    {
        // Sorts a shallow copy, leaving documentViews in render order.
        ArrayList newViews = (ArrayList) documentViews().clone();
        ViewComparator comparator = new ViewComparator();

        Collections.sort( newViews, comparator );

        return newViews;
    }

    /**
     * Orders views by their left position, then by their top position.
     */
    private class ViewComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            View v1 = (View)o1;
            View v2 = (View)o2;

            // Sorts column by column: views at left 0 with tops 300 and 0 order by top, and a view
            // at left 200 comes after both.
            if ( v1.getLeft() > v2.getLeft() )
            {
                return 1;
            }
            if ( v1.getLeft() < v2.getLeft() )
            {
                return -1;
            }
            if ( v1.getTop() > v2.getTop() )
            {
                return 1;
            }
            if ( v1.getTop() < v2.getTop() )
            {
                return -1;
            }

            return 0;
        }

    }

    //PromoSlotsManagerDelegate
    @Override
    public boolean promoSlotDidClickLink( PromoSlot promo, URL url)
    {
        // The app delegate handles the click, and its result is returned to the promo manager.
        return appDelegate().promoSlotClick( promo );
    }

    //PromoSlotsManagerDelegate
    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promo, URL url)
    {
        appDelegate().promoSlotExecute(promo);
    }

    @Override
    public void promoSlotsChanged()
    {
        // Runs without the fade: promos are rebuilt with the hero, then the list reloads, which
        // rebuilds promos again for the three known filter types.
        updatePromoSlots(true);
        refreshDocumentPickerImpl();
    }


    private PPDocumentPickerFilterManager filterManager()
    {
        return _activeFilterManager;
    }

    private void setFilterManager(PPDocumentPickerFilterManager manager) {
        _activeFilterManager = manager;
    }


    private PPDocumentPicker docPicker()
    {
        return _docPicker;
    }

    private void setDocPicker(PPDocumentPicker docPicker)
    {
        // Reassigning the same picker does nothing; a different one destroys the old picker first.
        // The long-press actions dialog is only installed when the context menu title string is
        // non-empty, and after an action the list reloads only on the downloaded filter.
        if ( _docPicker != docPicker )
        {
            if ( _docPicker != null )
            {
                _docPicker.destroy();
            }

            _docPicker = docPicker;

            if ( _docPicker != null )
            {
                if ( PPStringUtils.get( R.string.pugpig_title_docpicker_contextmenu ).length() > 0 )
                {
                    _docPicker.setCoverLongClick( new RunnableWith<Document>() {
                        @Override
                        public void run(Document document) {
                            RunnableWith<Document> runnableWith = new RunnableWith<Document>() {
                                @Override
                                public void run(Document document) {
                                    //refresh the filter only if we're on the downloads filter
                                    if (filterManager().currentFilter() instanceof PPDownloadedDocumentFilter)
                                    {
                                        DocumentPickerViewController.this.refreshDocumentPickerImpl();
                                    }
                                }
                            };
                            PPDocumentUtils.actionsDialog(document, runnableWith);
                        }
                    } );
                }
            }
        }
    }


    private AppDelegate appDelegate()
    {
        return _appDelegate;
    }

    private void setAppDelegate(AppDelegate appDelegate) {
        _appDelegate = appDelegate;
    }

    private DocumentManager documentManager()
    {
        return _documentManager;
    }

    private void setDocumentManager(DocumentManager documentManager)
    {
        _documentManager = documentManager;
    }

    private PPToolbar toolbar()
    {
        return _toolbar;
    }

    private void setToolbar(PPToolbar toolbar)
    {
        _toolbar = toolbar;
    }


    private ImageView backgroundImage()
    {
        return _backgroundImage;
    }

    private void setBackgroundImage(ImageView backgroundImage)
    {
        _backgroundImage = backgroundImage;
    }

    private void setSelectedDocument(Document selectedDocument)
    {
        _selectedDocument = selectedDocument;
    }

    private ArrayList<View> documentViews()
    {
        return _documentViews;
    }

    private void setDocumentViews(ArrayList<View> documentViews)
    {
        _documentViews = documentViews;
    }

    @Override
    public void willRotateToInterfaceOrientation(int nOrientation)
    {
        super.willRotateToInterfaceOrientation(nOrientation);

        PPWindowUtils.resizeContainerForSystemBars(_container, nOrientation);
    }

    public static void handleOnclick(View view)
    {
        // The tag must read "ClassName.method": text before the first dot is loaded as the class,
        // so the class name cannot itself contain a dot. The class needs a public no-argument
        // constructor, and the named declared no-argument method is invoked on a fresh instance;
        // "Foo.bar" loads Foo and calls bar.
        String action = view.getTag().toString();

        try
        {
            Class<?> clazz = Class.forName(action.substring(0, action.indexOf(".")));

            Constructor<?> ctor = clazz.getConstructor();

            Method commandMethod =  clazz.getDeclaredMethod(action.substring(action.indexOf(".") + 1));
            commandMethod.setAccessible(true);
            commandMethod.invoke(ctor.newInstance());

        }
        catch (NoSuchMethodException e)
        {
            // Reflection failures are only logged; a tag with no dot throws from substring, which
            // none of these catch clauses handle.
            PPLog.Log("NoSuchMethodException: %s", e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            PPLog.Log("IllegalAccessException: %s", e.getMessage());
        }
        catch (InstantiationException e)
        {
            PPLog.Log("InstantiationException: %s", e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            PPLog.Log("InvocationTargetException: %s", e.getMessage());
        }
        catch (ClassNotFoundException e)
        {
            PPLog.Log("ClassNotFoundException: %s", e.getMessage());
        }
    }

    /**
     * The empty override means the superclass's restore logic is not run.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {

    }

    @Override
    public boolean hasHandledBackPress() {
        // Pops a stacked fragment if any, else closes a visible search bar, else closes the app;
        // true is returned in every case.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStack();
        }
        else
        {
            // hide the search toolbar if on back button pressed
            if(_searchToolbar != null && _searchToolbar.getVisibility() == View.VISIBLE)
            {
                hideSearch();
            }
            else
            {
                appDelegate().closeApp();
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], final int[] grantResults)
    {
        // Permission results are forwarded to PPPermissionUtils, which gets the request code,
        // permissions and grant results unchanged.
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public String presentPopover(Fragment presentedFragment, FrameLayout.LayoutParams params, String key) {
        // popoverManager exists only after viewDidLoad, so popovers can be presented, hidden or
        // destroyed only after that.
        return popoverManager.present(presentedFragment, params, key);
    }

    @Override
    public void hidePopover(String key) {
        popoverManager.hide(key);
    }

    @Override
    public void destroyPopover(String key) {
        popoverManager.destroy(key);
    }
}
