/*
 * Shows a search page in the browser view, or a message in its place when offline or not
 * authorised. configureWithFeed must run first: it sets the static URL shared by all instances,
 * which canPerformGlobalSearch reports on. viewDidLoad adds a centred label, then checks network
 * reachability before authorisation and loads the page only if both pass.
 */
package com.altero.pugpig.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * The GlobalSearchViewController is a specific subclass of BrowserViewController,
 * used to display the global search function
 */
public class GlobalSearchViewController extends BrowserViewController {

    protected static URL globalSearchUrl;

    public static void configureWithFeed(OPDSFeed feed){
        //  Search is only offered when the feed has a search link; the page itself is search.html relative to the feed
        String searchTemplate = feed.stringFromQuery("/atom:feed/atom:link[@rel='search']/@href");
        // Only the presence of the search link matters; the page loaded is always "search.html"
        // resolved against the feed's base URL.
        globalSearchUrl = searchTemplate != null ? URLUtils.URLWithString("search.html", feed.baseURL()) : null;
    }

    public static boolean canPerformGlobalSearch() {
        return (globalSearchUrl != null);
    }

    static boolean isAuthorisedForSearch(){
        PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();
        // Authorisation is needed only when some scheme is set up, either an entry in pugpigAuths
        // or at least one store subscription; with none, search is open to all.
        boolean needsToAuthoriseForSearch = ((purchasesManager.pugpigAuths != null && purchasesManager.pugpigAuths.size() > 0) ||
                (purchasesManager.appStoreSubsAuth != null && purchasesManager.appStoreSubsAuth.availableSubscriptions().size() > 0));
        if (needsToAuthoriseForSearch){
            // With a scheme in place, only a subscriber may search.
            needsToAuthoriseForSearch = !purchasesManager.isSubscriber();
        }
        return !needsToAuthoriseForSearch;

    }

    public void init(){
        super.init();
    }

    public void loadURL(URL url){
        super.loadURL(url);
    }


    public void viewDidLoad(){
        super.viewDidLoad();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view().getLayoutParams();
        // Moves the content below the status bar.
        params.topMargin = PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height);

        PPTheme theme = PPTheme.currentTheme();
        int colour = theme.colorForKey("Picker.GlobalSearch.BackgroundColor");
        setBackgroundColor(colour);

        Label label = theme.labelWithName("Picker.GlobalSearch", 22, colour);
        label.setMaxLines(3);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        label.setLayoutParams(params);
        label.setGravity(Gravity.CENTER);
        view().addView(label);

        if (!NetworkReachability.isNetworkReachable()){
            //  No network means no search will be done
            label.setText(PPStringUtils.get(R.string.pugpig_label_globalsearch_offline));
            // The web view is hidden so that only the label shows; the same applies on the
            // authorisation branch.
            webView.setVisibility(View.GONE);
        } else if (!isAuthorisedForSearch()){
            //  Need authorisation
            label.setText(PPStringUtils.get(R.string.pugpig_label_globalsearch_authorise));
            webView.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.GONE);
            // The URL is null when the feed had no search link or configureWithFeed was not run.
            if (globalSearchUrl != null){
                loadURL(globalSearchUrl);
            }
        }
    }

}
