/*
 * Hosts the table of contents panel and a header strip that holds an optional promo slot and
 * banner. setTableOfContentsForDocument is the main entry point. It configures the banner from the
 * document or the theme, then picks a provider class from the document's toc_style category, the
 * configured providers or the standard default. It installs a new provider only when that class
 * differs from the current one. Installing a provider puts its view in the placeholder, sizes this
 * container to the provider's width and re-adds the header elements. viewDidLoad must run first,
 * because positioning the banner and promo slot adds views to the header container it looks up.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

public class PPTableOfContentsContainer extends RelativeLayout {

    // private region
    private PPAbstractTableOfContentsProvider _tocProvider;

    /**
     * Banner for the current document. It is replaced on each setTableOfContentsForDocument call
     * and stays null when no banner type resolves.
     */
    private PPTableOfContentsBanner _tableOfContentsBanner;
    private Label _tableOfContentsRefresh;
    /**
     * Header strip looked up in viewDidLoad. The promo slot and then the banner are appended to
     * it, in that order.
     */
    private LinearLayout _tableOfContentsHeaderContainer;
    private PromoSlot _promoSlot;

    public PPTableOfContentsContainer(Context context) {
        super(context);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void viewDidLoad() {
        setTableOfContentsHeaderContainer((LinearLayout) findViewById(R.id.headerContainer));
    }

    public void loadTableOfContentsRefresh(){
        setTableOfContentsRefresh((Label)findViewById(R.id.tableOfContentsRefresh));
        PPTheme.currentTheme().styleTableOfContentsRefresh(tableOfContentsRefresh());
        tableOfContentsRefresh().setVisibility(View.VISIBLE);

    }


    /**
     * Returns the pp tableOfContent table.
     *
     * @return the pp tableOfContent table
     */
    public PPAbstractTableOfContentsProvider tableOfContentsProvider() {
        return _tocProvider;
    }

    /**
     * Sets the pp tableOfContent table.
     *
     * @param tocProvider the new pp tableOfContent table
     */
    public void setTocProvider(PPAbstractTableOfContentsProvider tocProvider) {
        _tocProvider = tocProvider;
    }

    public void styleTableOfContents(Document doc) {
        // Only the standard provider takes document styling; with any other provider this call
        // does nothing.
        if (tableOfContentsProvider() instanceof PPStandardTableOfContentsProvider){
            PPStandardTableOfContentsProvider standardTocProvider = (PPStandardTableOfContentsProvider)tableOfContentsProvider();
            standardTocProvider.styleToc(doc);
        }
    }

    /**
     * When the provider asks for full width, the container is reset to the root container's
     * current width after rotation. A fixed width is left as it was set.
     */
    public void didRotateFromInterfaceOrientation(FrameLayout rootContainer) {
        // fix the panel to be full width, if necessary
        if (tableOfContentsProvider() != null && tableOfContentsProvider().tableOfContentsWidth() == ViewGroup.LayoutParams.MATCH_PARENT) {

            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = rootContainer.getWidth();
            setLayoutParams(params);
            invalidate();
        }

        // Header elements are re-added on every rotation, because the promo slot height depends on
        // the container width.
        positionHeaderElements();
    }

    // invoked by name through Dispatch
    @SuppressWarnings("unused")
    public void positionTocProvider() {
        // Called directly when a provider is installed. While the provider's view is still null,
        // it calls itself again through Dispatch with zero delay until the view exists.
        View tocView = tableOfContentsProvider().tableOfContentsView();
        if (tocView == null) {
            // wait .. retry
            Dispatch.performSelectorAfterDelay(this, "positionTocProvider", null, 0.0);
        } else {
            // Detaches the view from any old parent first, because a view can have only one parent
            // when it replaces the placeholder.
            if (tocView.getParent() != null) {
                ((ViewGroup)tocView.getParent()).removeView(tocView);
            }
            PPViewUtils.replaceViewWithParams(findViewById(R.id.tableOfContentsPlaceHolder), tocView);

            float widthOfToc = tableOfContentsProvider().tableOfContentsWidth();
            ViewGroup.LayoutParams params = getLayoutParams();
            // MATCH_PARENT is a negative sentinel, so it becomes the display's pixel width. A
            // provider width of 320 sets the container to 320 pixels, while MATCH_PARENT on a
            // 1080-pixel-wide display gives 1080.
            params.width = (int) (widthOfToc == ViewGroup.LayoutParams.MATCH_PARENT ? getContext().getResources().getDisplayMetrics().widthPixels : widthOfToc);
            setLayoutParams(params);

            // The promo slot is only placed once the provider's view has a parent, so the header
            // elements are repositioned after that point.
            positionHeaderElements();

        }
    }

    /**
     * Resolves in order: the document's toc_style type mapped through the configured custom
     * providers, then the built-in names tiled, stacked, sections or standard, then the configured
     * TableOfContentsProvider Class, and finally the standard provider. The result is therefore
     * never null.
     */
    private Class tableOfContentsProviderClassForDocument(Document doc){

        Class tocProviderClass = null;

        // look for section attributes
        if (doc != null) {
            String tocStyle = doc.categoryWithScheme("http://schema.pugpig.com/toc_style");
            if (tocStyle != null) {
                Dictionary tocInfo = PPStringUtils.dictionaryFromPugpigPropertyString(tocStyle);
                if (tocInfo != null && tocInfo.objectForKey("type") != null) {
                    String tocType = (String) tocInfo.objectForKey("type");
                    if (tocType != null) {
                        // check against our possible types
                        PPConfig config = PPConfig.sharedConfig();
                        Dictionary customProviders = config.tocProviders();
                        // A custom mapping for a type wins over the built-in name of the same
                        // type. If its class cannot be resolved, the built-in switch is tried
                        // next.
                        if (customProviders != null && customProviders.objectForKey(tocType) != null) {
                            Class possibleClass = PPCustomClassHelper.classFromName((String)customProviders.objectForKey(tocType), "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
                            if (possibleClass != null) {
                                tocProviderClass = possibleClass;
                            }
                        }

                        if (tocProviderClass == null) {
                            switch (tocType) {
                                case "tiled":
                                    tocProviderClass = com.altero.pugpig.ui.tableofcontents.tiles.TiledTableOfContents.class;
                                    break;
                                case "stacked":
                                    tocProviderClass = com.altero.pugpig.ui.tableofcontents.stacked.StackedTableOfContents.class;
                                    break;
                                case "sections":
                                case "standard":
                                    tocProviderClass = PPStandardTableOfContentsProvider.class;
                                    break;
                                // Unknown types fall through to the configured default.
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // check if there is a configured default
        if (tocProviderClass == null) {
            PPConfig config = PPConfig.sharedConfig();
            String tocProviderStr = config.stringForKey("TableOfContentsProvider Class");
            tocProviderClass = PPCustomClassHelper.classFromName(tocProviderStr, "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
        }

        // if we still don't have one - there is a default
        if (tocProviderClass == null) {
            tocProviderClass = PPStandardTableOfContentsProvider.class;
        }

        return tocProviderClass;
    }

    private void configureBanner(Document doc) {

        String bannerType = null;
        // Starts empty, so the banner gets an empty feed configuration when the document has no
        // banner_style category.
        Dictionary bannerDict = new Dictionary();

        // first look at the category to override
        if (doc != null) {
            String bannerStyle = doc.categoryWithScheme("http://schema.pugpig.com/banner_style");
            if (bannerStyle != null){
                bannerDict = PPStringUtils.dictionaryFromPugpigPropertyString(bannerStyle);
                bannerType = (String)bannerDict.objectForKey("type");
            }
        }

        // A missing or empty type in the category falls back to the theme's
        // TableOfContents.Banner.Type.
        if (bannerType == null || bannerType.isEmpty()) {
            // figure out what to use by looking at the type
            PPTheme theme = PPTheme.currentTheme();
            bannerType = theme.stringForKey("TableOfContents.Banner.Type", null);
        }

        // This first set happens before configuration, when a text banner's contentView is still
        // null and nothing is added. The final set at the end of the method positions the
        // configured banner.
        setTableOfContentsBanner(PPTableOfContentsBanner.initFromType(bannerType));
        // No banner is configured or positioned when the type yields no banner.
        if (tableOfContentsBanner() == null) {return;}

        tableOfContentsBanner().setFeedConfiguration(bannerDict);
        tableOfContentsBanner().configureWithDocument(doc);

        setTableOfContentsBanner(tableOfContentsBanner());
    }

    public PPAbstractTableOfContentsProvider setTableOfContentsForDocument(Document doc, PPContentViewTableOfContentsInterface contentView) {
        // A null document leaves the current banner and provider untouched and returns null.
        if (doc == null) {
            return null;
        }

        // The banner is reconfigured on every call, even when the current provider is kept.
        configureBanner(doc);

        Class tocProviderClassToUse = tableOfContentsProviderClassForDocument(doc);

        // Returns null instead of the existing provider when its class already matches. A value
        // comes back only when a new provider was created.
        if (tableOfContentsProvider() != null && tableOfContentsProvider().getClass().equals(tocProviderClassToUse)) {
            return null;
        }

        return setTableOfContentsProvider(tocProviderClassToUse, contentView);
    }

    /**
     * Creates a provider of the given class and sets it as the _tocProvider_.
     *
     * @param theTocClass the class of the _tocProvider_
     */
    private PPAbstractTableOfContentsProvider setTableOfContentsProvider(Class theTocClass, PPContentViewTableOfContentsInterface contentView) {
        PPAbstractTableOfContentsProvider provider = null;
        try {
            // newInstance needs an accessible no-argument constructor. Its two exceptions are
            // logged and yield null, which leaves the current provider in place.
            provider = (PPAbstractTableOfContentsProvider) theTocClass.newInstance();

        } catch (IllegalAccessException e) {
            PPLog.Log("IllegalAccessException: %s", e.getMessage());
        } catch (InstantiationException e) {
            PPLog.Log("InstantiationException: %s", e.getMessage());
        }

        if (provider != null) {
            // The result of initWithContentView is stored and positioned at once.
            setTableOfContentsProvider(provider.initWithContentView(contentView));
        }

        return provider;
    }

    /**
     * Sets the _pp tableOfContent table_.
     *
     * @param theTocProvider the _tocProvider_
     */
    private void setTableOfContentsProvider(PPAbstractTableOfContentsProvider theTocProvider) {

        // The provider must be stored before positioning, because positionTocProvider reads it
        // back through the getter.
        setTocProvider(theTocProvider);

        positionTocProvider();
    }

    private void positionHeaderElements(){
        positionPromoSlot();
        positionBanner();
    }

    private PPTableOfContentsBanner tableOfContentsBanner() {
        return _tableOfContentsBanner;
    }

    private void setTableOfContentsBanner(PPTableOfContentsBanner theTableOfContentsBanner) {
        _tableOfContentsBanner = theTableOfContentsBanner;
        positionHeaderElements();
    }

    /**
     * Position banner.
     */
    private void positionBanner() {
        // The banner's view is removed from any parent and re-added at the end of the header
        // container, so repeated calls move it rather than add it twice.
        if (tableOfContentsBanner() == null) {return;}
        View bannerView = tableOfContentsBanner().contentView();
        PPViewUtils.removeFromSuperView(bannerView);
        if (bannerView == null) {return;}
        tableOfContentsHeaderContainer().addView(bannerView, tableOfContentsBanner().layoutParams());
    }

    public Label tableOfContentsRefresh() {
        return _tableOfContentsRefresh;
    }

    private void setTableOfContentsRefresh(Label tableOfContentsRefresh) {
        _tableOfContentsRefresh = tableOfContentsRefresh;
    }

    private void setTableOfContentsHeaderContainer(LinearLayout tableOfContentsHeaderContainer) {
        this._tableOfContentsHeaderContainer = tableOfContentsHeaderContainer;
    }

    private LinearLayout tableOfContentsHeaderContainer() {
        return _tableOfContentsHeaderContainer;
    }

    // promo slot for banners

    public void setPromoSlot(PromoSlot thePromoSlot) {
        // Assigning the same slot again does nothing. A different slot detaches the old one before
        // the header elements are repositioned.
        if (_promoSlot != thePromoSlot) {
            if (_promoSlot != null) {
                PPViewUtils.removeFromSuperView(_promoSlot);
            }

            _promoSlot = thePromoSlot;
            positionHeaderElements();
        }
    }

    /**
     * Position promo slot.  Needs the _tocView_ to be positions for it to be placed correctly
     */
    public void positionPromoSlot() {

        // Need to check that the tocView exists too, and that the Promo slot has been initalised in the first place
        if (_tocProvider == null) {
            return;
        }
        View tocView = _tocProvider.tableOfContentsView();
        // The slot is not placed until the provider's view is attached. positionTocProvider calls
        // back here once it is.
        if (tocView == null || tocView.getParent() == null || _promoSlot == null) {
            return;
        }

        PPViewUtils.removeFromSuperView(_promoSlot);

        // The slot height comes from this container's layout width, which positionTocProvider sets
        // from the provider's width. The slot then spans the full header width at that height.
        float slotHeight = _promoSlot.promoHeightForWidth(getLayoutParams().width);
        tableOfContentsHeaderContainer().addView(_promoSlot);
        PPViewUtils.setViewFrame(_promoSlot, ViewGroup.LayoutParams.MATCH_PARENT, slotHeight, 0);
        showPromoSlot();
    }

    /**
     * Make sure the promoSlot is shown.
     */
    void showPromoSlot() {
        if (_promoSlot == null) {
            return;
        }
        _promoSlot.setVisibility(View.VISIBLE);
    }
}
