/*
 * Holds the singleton that, on first setup, reads three configuration sections into publisher
 * logins, a single-edition store provider and a subscription store provider, registering each with
 * the DocumentManager. The other methods are mostly queries over those providers for the screens.
 * Subscriber status is the OR of any login reporting an active subscription and the store
 * subscription provider; edition price and purchasability go through the document's product id for
 * the single-edition provider. buySubscription is the one action, choosing between store checkout,
 * the account screen and an error. Before setup, queries see empty lists and null providers and
 * answer false, empty or null.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

import static com.altero.pugpig.util.PPLog.Log;

/**
 * Gathers the app's authorisation providers from the configuration and answers what the screens
 * ask: is the reader a subscriber, can this edition be bought, at what price.
 *
 * Configuration keys:
 * "Pugpig Authorisations": list of publisher logins (see PPPugpigAuthorisation);
 * "Store Single Purchases": {"Endpoint", "Google SKU Prefix", "Amazon SKU Prefix", "Test Store SKU Prefix"};
 * "Store Subscriptions": {"Endpoint", "Subscriptions": [{"SKU", "Description"}], "Amazon Parent SKU"}.
 */
public class PPPurchasesManager {

    /**
     * Created lazily by the synchronized accessor; setup is separate and must be called before any
     * query finds providers.
     */
    private static PPPurchasesManager sharedManager;

    public ArrayList<PPPugpigAuthorisation> pugpigAuths = new ArrayList<PPPugpigAuthorisation>();
    public KGMultipleStoreAuthorisation appStoreSingleAuth;
    public KGMultipleStoreSubscriptionAuthorisation appStoreSubsAuth;

    /**
     * Makes setup build and register the providers only once.
     */
    private boolean setUp;

    public static synchronized PPPurchasesManager sharedManager() {
        if (sharedManager == null)
            sharedManager = new PPPurchasesManager();
        return sharedManager;
    }

    /**
     * Builds the providers once and registers them with the DocumentManager; later calls keep
     * them.
     */
    public void setup() {
        if (setUp)
            return;
        setUp = true;

        PPConfig config = PPConfig.sharedConfig();
        DocumentManager documentManager = DocumentManager.sharedManager();
        String publicKey = config.googlePlayPublicKey();
        // An empty or missing Google Play key disables Google for both single items and
        // subscriptions; Amazon and the test store need no key.
        boolean hasGoogleKey = publicKey != null && publicKey.length() > 0;

        ArrayList logins = config.arrayForKey("Pugpig Authorisations");
        if (logins != null) {
            // Entries that are not dictionaries are skipped silently; logins are registered in
            // config order.
            for (Object entry : logins) {
                if (entry instanceof Dictionary) {
                    PPPugpigAuthorisation auth = new PPPugpigAuthorisation((Dictionary) entry);
                    pugpigAuths.add(auth);
                    documentManager.addAuthorisation(auth);
                }
            }
        }

        Dictionary single = config.dictionaryForKey("Store Single Purchases");
        if (single != null) {
            String endPoint = single.stringForKey("Endpoint");
            KGMultipleStoreAuthorisation auth = new KGMultipleStoreAuthorisation();
            // Each store is added only when its SKU prefix is configured. The provider is created
            // and registered even if none is, so a section with no prefixes still yields a
            // non-null appStoreSingleAuth.
            if (hasGoogleKey && single.stringForKey("Google SKU Prefix") != null)
                auth.addGoogle(endPoint, single.stringForKey("Google SKU Prefix"));
            if (single.stringForKey("Amazon SKU Prefix") != null)
                auth.addAmazon(endPoint, single.stringForKey("Amazon SKU Prefix"));
            // The test store is only offered in development mode.
            if (PPConfig.isDevelopmentMode() && single.stringForKey("Test Store SKU Prefix") != null)
                auth.addTestStore(endPoint, single.stringForKey("Test Store SKU Prefix"));
            appStoreSingleAuth = auth;
            documentManager.addAuthorisation(auth);
        }

        Dictionary subs = config.dictionaryForKey("Store Subscriptions");
        if (subs != null) {
            String endPoint = subs.stringForKey("Endpoint");
            KGMultipleStoreSubscriptionAuthorisation auth = new KGMultipleStoreSubscriptionAuthorisation();
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> descriptions = new ArrayList<String>();
            Object list = subs.objectForKey("Subscriptions");
            if (list instanceof ArrayList) {
                for (Object entry : (ArrayList) list) {
                    // Entries without a SKU are dropped from both lists together, keeping them the
                    // same length so index i pairs a SKU with its description; a null description
                    // is still added.
                    if (entry instanceof Dictionary && ((Dictionary) entry).stringForKey("SKU") != null) {
                        skus.add(((Dictionary) entry).stringForKey("SKU"));
                        descriptions.add(((Dictionary) entry).stringForKey("Description"));
                    }
                }
            }
            // One Google subscription is built per SKU, but only with a key. Amazon is added only
            // when a parent SKU is configured, and it receives the same lists.
            if (hasGoogleKey)
                for (int i = 0; i < skus.size(); i++)
                    auth.addGoogleSubscription(endPoint, skus.get(i), descriptions.get(i));
            if (subs.stringForKey("Amazon Parent SKU") != null)
                auth.addAmazonSubscription(endPoint, subs.stringForKey("Amazon Parent SKU"), skus, descriptions);
            // As with single items, the provider is registered even if no store was added.
            appStoreSubsAuth = auth;
            documentManager.addAuthorisation(auth);
        }

        Log("PPPurchasesManager: %d logins, single items: %s, subscriptions: %s", pugpigAuths.size(),
                appStoreSingleAuth != null ? "yes" : "no", appStoreSubsAuth != null ? "yes" : "no");
    }

    /**
     * Logs out of every publisher login. Store purchases belong to the store account and stay.
     */
    public void resetAuthorisationProviders() {
        // Only logged-in providers are logged out, so each posts its change notification once and
        // the others stay quiet.
        for (PPPugpigAuthorisation auth : pugpigAuths)
            if (auth.hasLoggedIn())
                auth.logout();
    }

    public String globalAuthCredentials() {
        // The first provider in config order with Global Auth and a token wins; later ones are not
        // consulted.
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            String credentials = auth.globalAuthCredentials();
            if (credentials != null)
                return credentials;
        }
        return null;
    }

    public Dictionary userInfo() {
        // Merges the user info of every logged-in provider into one dictionary, in config order.
        // It returns null rather than an empty dictionary when no provider has any.
        Dictionary info = null;
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            Dictionary authInfo = auth.userInfo();
            if (authInfo != null) {
                if (info == null)
                    info = new Dictionary();
                info.addEntriesFromDictionary(authInfo);
            }
        }
        return info;
    }

    /**
     * pugpig://logout logs out of every publisher login; no other command is ours.
     */
    public boolean forwardExternalUri(Uri uri) {
        // Only the URI host is compared; the scheme and path are not checked here.
        if (uri != null && "logout".equals(uri.getHost())) {
            resetAuthorisationProviders();
            return true;
        }
        return false;
    }

    /**
     * Starts the store subscription flow; with no subscription on sale, opens the account screen
     * for the publisher logins.
     */
    public void buySubscription() {
        // A missing subscription provider is treated as an empty list, so the fallbacks below
        // still run.
        final ArrayList<KGMultipleStoreSubscription> available = appStoreSubsAuth != null
                ? appStoreSubsAuth.availableSubscriptions() : new ArrayList<KGMultipleStoreSubscription>();

        // A single subscription goes straight to the store, while several need a visible activity
        // for a chooser. With several subscriptions but no top activity, control falls through to
        // the account screen or the error.
        if (available.size() == 1) {
            appStoreSubsAuth.subscribe(available.get(0));
        } else if (available.size() > 1 && Application.topActivity() != null) {
            String[] titles = new String[available.size()];
            for (int i = 0; i < titles.length; i++) {
                KGMultipleStoreSubscription s = available.get(i);
                String price = appStoreSubsAuth.price(s.sku);
                // The label is the description or, failing that, the SKU, plus " - <price>" when
                // the store gives one, for example "Monthly - 2.99".
                titles[i] = (s.description != null ? s.description : s.sku) + (price != null ? " - " + price : "");
            }
            Activity activity = Application.topActivity();
            new AlertDialog.Builder(activity)
                    .setTitle(StringUtils.getLocalizedString("pugpig_title_subscribe", "Subscribe"))
                    .setItems(titles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The final list is captured, so the tapped index maps to the same
                            // list the titles were built from, even if availability changes while
                            // the dialog is open.
                            appStoreSubsAuth.subscribe(available.get(which));
                        }
                    })
                    .setNegativeButton(StringUtils.getLocalizedString("pugpig_button_cancel", "Cancel"), null)
                    .show();
        } else if (hasPugpigProviders()) {
            ((AppDelegate) Application.delegate()).showAccount();
        } else {
            // No store subscription is on sale and there is no publisher login to fall back to, so
            // the user sees purchasing disabled (-8).
            AuthHelper.displayAuthError(new AuthError(-8));
        }
    }

    /**
     * Ownership is whatever the document itself records; no provider is asked here.
     */
    public boolean hasPurchasedDocument(Document document) {
        return document != null && document.isPurchased();
    }

    public boolean isCurrentlyAuthorisedFor(Document document) {
        return document != null && document.isPurchased();
    }

    public boolean isSubscriber() {
        return isPugpigSubscriber() || isAppStoreSubscriber();
    }

    public boolean isPugpigSubscriber() {
        for (PPPugpigAuthorisation auth : pugpigAuths)
            if (auth.hasPurchasedSubscription())
                return true;
        return false;
    }

    public boolean isAppStoreSubscriber() {
        return appStoreSubsAuth != null && appStoreSubsAuth.isSubscribed();
    }

    public String nameOfSubscriptionAppStore() {
        return appStoreSubsAuth != null ? appStoreSubsAuth.storeName() : "";
    }

    public String nameOfSingleItemAppStore() {
        if (appStoreSingleAuth == null)
            return "";
        // Uses the same mapping as the subscription provider's storeName, applied to the
        // single-edition provider's own store choice.
        switch (appStoreSingleAuth.findStoreToBuyFrom()) {
            case GOOGLE_STORE: return "Google Play";
            case AMAZON_STORE: return "Amazon";
            case TEST_STORE: return "Test Store";
            default: return "";
        }
    }

    public boolean isLoggedIn() {
        for (PPPugpigAuthorisation auth : pugpigAuths)
            if (auth.hasLoggedIn())
                return true;
        return false;
    }

    public boolean canBuySingleDocument(Document document) {
        // False for editions that need no authorisation or are already purchased, so buying is
        // offered only for locked editions.
        if (document == null || appStoreSingleAuth == null || !document.requiresAuthorisation() || document.isPurchased())
            return false;
        // The product id comes from the document, using this provider's key scheme; without an id
        // the edition cannot be sold.
        String productId = document.productIdForAuthoriser(appStoreSingleAuth);
        return productId != null && appStoreSingleAuth.canPurchaseProductIdentifier(productId);
    }

    public boolean canBuySubscription() {
        return appStoreSubsAuth != null && appStoreSubsAuth.availableSubscriptions().size() > 0;
    }

    /**
     * True while at least one publisher login is not signed in, so with no logins configured it is
     * false.
     */
    public boolean canLogin() {
        for (PPPugpigAuthorisation auth : pugpigAuths)
            if (!auth.hasLoggedIn())
                return true;
        return false;
    }

    public String priceStringForDocument(Document document) {
        if (document == null || appStoreSingleAuth == null)
            return null;
        String productId = document.productIdForAuthoriser(appStoreSingleAuth);
        // Price text as the chosen store provides it, or null when there is no id or no price.
        return productId == null ? null : appStoreSingleAuth.price(productId);
    }

    public boolean hasPugpigProviders() {
        return !pugpigAuths.isEmpty();
    }
}
