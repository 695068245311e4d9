/*
 * Keeps a list of subscription entries keyed case-insensitively by SKU, each optionally holding
 * its own Google subscription provider, while one Amazon provider covers every SKU under a parent
 * SKU. The add methods fill that list during setup. availableSubscriptions, subscribe and the
 * price methods then route through the inherited findStoreToBuyFrom, so a subscription is offered
 * from the same store choice as single editions. Ownership ignores that choice: any Google entry
 * or the Amazon provider reporting isSubscribed makes the reader a subscriber, and that same
 * provider answers credential requests.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.GoogleSubscriptionAuthorisation;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;

import java.util.ArrayList;

import static com.altero.pugpig.util.PPLog.Log;

/**
 * Store subscriptions: one KGMultipleStoreSubscription per configured subscription SKU, backed by
 * a Google subscription authorisation, and an Amazon subscription under one parent SKU. The store
 * is chosen as for single items (the choice is shared).
 */
public class KGMultipleStoreSubscriptionAuthorisation extends KGMultipleStoreAuthorisation {

    /**
     * Free of SKU duplicates (ignoring case) because entries are only added through
     * subscriptionForSku. List order matters: the first subscribed Google entry wins in
     * activeSubscriptionAuthorisation.
     */
    ArrayList<KGMultipleStoreSubscription> subscriptions = new ArrayList<KGMultipleStoreSubscription>();
    /**
     * Shared by all SKUs; it is also assigned to the inherited amazonAuthorisation.
     */
    AmazonSubscriptionAuthorisation amazonSubscriptionAuthorisation;

    public void addGoogleSubscription(String endPoint, String sku, String description) {
        KGMultipleStoreSubscription subscription = subscriptionForSku(sku, description);

        // The public key and test mode are set on GoogleAuthorisation before each provider is
        // built, so every Google subscription picks up the current configuration.
        GoogleAuthorisation.setPublicKey(PPConfig.sharedConfig().googlePlayPublicKey());
        try {
            GoogleAuthorisation.setTestMode(PPConfig.isDevelopmentMode());
            subscription.googleSubscriptionAuthorisation = new GoogleSubscriptionAuthorisation(endPoint, sku, DeviceIdentity.deviceIdentity());
            // Fills the inherited googleAuthorisation slot only while it is empty, so the first
            // provider built successfully occupies it and later ones never replace it.
            if (googleAuthorisation == null)
                googleAuthorisation = subscription.googleSubscriptionAuthorisation;
        } catch (Throwable e) {
            Log("KGMultipleStoreSubscriptionAuthorisation: addGoogleSubscription: %s", e.getLocalizedMessage());
        }
    }

    public void addAmazonSubscription(String endPoint, String parentSku, ArrayList<String> skus, ArrayList<String> descriptions) {
        try {
            // A second call replaces the Amazon provider; entries already in the list stay.
            amazonSubscriptionAuthorisation = new AmazonSubscriptionAuthorisation(endPoint, parentSku, DeviceIdentity.deviceIdentity());
            amazonAuthorisation = amazonSubscriptionAuthorisation;
            for (int i = 0; i < skus.size(); i++) {
                // Descriptions are matched to SKUs by index, and a shorter descriptions list
                // leaves the remaining entries without one. An entry that already exists keeps its
                // earlier description.
                subscriptionForSku(skus.get(i), i < descriptions.size() ? descriptions.get(i) : null);
                amazonSubscriptionAuthorisation.manager.registerSubscriptionSku(skus.get(i), parentSku);
            }
            // Product data for all SKUs is requested once, after every SKU has been registered
            // under the parent.
            amazonSubscriptionAuthorisation.manager.fetchProductData(skus);
        } catch (Exception e) {
            Log("KGMultipleStoreSubscriptionAuthorisation: addAmazonSubscription: %s", e.getLocalizedMessage());
        }
    }

    /**
     * Returns the existing entry whose SKU matches ignoring case, without updating its
     * description; otherwise it appends a new entry. Example: "Monthly" and then "MONTHLY" yield
     * the same entry.
     */
    private KGMultipleStoreSubscription subscriptionForSku(String sku, String description) {
        for (KGMultipleStoreSubscription s : subscriptions)
            if (s.sku.equalsIgnoreCase(sku))
                return s;
        KGMultipleStoreSubscription s = new KGMultipleStoreSubscription();
        s.sku = sku;
        s.description = description;
        subscriptions.add(s);
        return s;
    }

    /**
     * Subscriptions that can be bought now from the chosen store.
     */
    public ArrayList<KGMultipleStoreSubscription> availableSubscriptions() {
        ArrayList<KGMultipleStoreSubscription> available = new ArrayList<KGMultipleStoreSubscription>();
        // Resolved once so every entry is judged against the same store.
        Store store = findStoreToBuyFrom();
        // An entry needs its own available flag plus a price from the chosen store. A missing
        // price excludes it, and with the test store or no store the list comes back empty.
        for (KGMultipleStoreSubscription s : subscriptions) {
            if (!s.available)
                continue;
            if (store == Store.GOOGLE_STORE && s.googleStoreIsAvailable() && s.googleSubscriptionAuthorisation.price() != null)
                available.add(s);
            else if (store == Store.AMAZON_STORE && amazonSubscriptionAuthorisation != null
                    && Boolean.TRUE.equals(amazonSubscriptionAuthorisation.storeIsAvailable())
                    && amazonSubscriptionAuthorisation.price(s.sku) != null)
                available.add(s);
        }
        return available;
    }

    public void subscribe(KGMultipleStoreSubscription subscription) {
        // Only Google and Amazon sell subscriptions here; the test store and any other value fall
        // to purchasing disabled (-8). With Google chosen but no Google provider on this entry,
        // nothing happens.
        switch (findStoreToBuyFrom()) {
            case GOOGLE_STORE:
                if (subscription.googleSubscriptionAuthorisation != null)
                    subscription.googleSubscriptionAuthorisation.subscribe();
                break;
            case AMAZON_STORE:
                if (amazonSubscriptionAuthorisation != null)
                    amazonSubscriptionAuthorisation.subscribe(subscription.sku);
                break;
            default:
                AuthHelper.displayAuthError(new AuthError(-8));
                break;
        }
    }

    public boolean isSubscribed() {
        return activeSubscriptionAuthorisation() != null;
    }

    /**
     * Google entries are checked in list order before Amazon, and the first subscribed provider
     * wins; the store currently chosen for buying plays no part.
     */
    private Authorisation activeSubscriptionAuthorisation() {
        for (KGMultipleStoreSubscription s : subscriptions)
            if (s.googleSubscriptionAuthorisation != null && s.googleSubscriptionAuthorisation.isSubscribed())
                return s.googleSubscriptionAuthorisation;
        if (amazonSubscriptionAuthorisation != null && amazonSubscriptionAuthorisation.isSubscribed())
            return amazonSubscriptionAuthorisation;
        return null;
    }

    public String storeName() {
        switch (findStoreToBuyFrom()) {
            case GOOGLE_STORE: return "Google Play";
            case AMAZON_STORE: return "Amazon";
            case TEST_STORE: return "Test Store";
            default: return "";
        }
    }

    // Authorisation interface

    @Override
    public String key() {
        // null tells callers to use the document uuid as the product id.
        return null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // Any active subscription covers every product id, so the id is ignored.
        return isSubscribed();
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler) {
        Authorisation active = activeSubscriptionAuthorisation();
        // Delegates to the subscribed provider, so credentials come from the store that holds the
        // subscription. With none, the handler is called at once with subscription expired (-4).
        if (active != null)
            active.requestCredentialsForProductIdentifier(productIdentifier, handler);
        else
            handler.run(productIdentifier, null, null, null, new AuthError(-4));
    }

    // Prices of subscription SKUs

    private GoogleSubscriptionAuthorisation googleFor(String sku) {
        // Uses the same case-insensitive match as subscriptionForSku. It can return null for an
        // entry whose Google provider failed to build.
        for (KGMultipleStoreSubscription s : subscriptions)
            if (s.sku.equalsIgnoreCase(sku))
                return s.googleSubscriptionAuthorisation;
        return null;
    }

    @Override
    public String price(String sku) {
        switch (findStoreToBuyFrom()) {
            case GOOGLE_STORE:
                GoogleSubscriptionAuthorisation g = googleFor(sku);
                return g == null ? null : g.price();
            case AMAZON_STORE:
                return amazonSubscriptionAuthorisation == null ? null : amazonSubscriptionAuthorisation.price(sku);
            default:
                return null;
        }
    }

    @Override
    public double getPriceValue(String sku) {
        // Only the Google store yields a numeric price; Amazon and every other store give 0.
        GoogleSubscriptionAuthorisation g = findStoreToBuyFrom() == Store.GOOGLE_STORE ? googleFor(sku) : null;
        return g == null ? 0 : g.priceValue(sku);
    }

    @Override
    public String getPriceCurrency(String sku) {
        switch (findStoreToBuyFrom()) {
            case GOOGLE_STORE:
                GoogleSubscriptionAuthorisation g = googleFor(sku);
                return g == null ? null : g.priceCurrency(sku);
            case AMAZON_STORE:
                return "";
            default:
                return null;
        }
    }

    @Override
    public boolean canPurchaseProductIdentifier(String sku) {
        // True only if the SKU is in availableSubscriptions, so the chosen store must also have a
        // price for it.
        for (KGMultipleStoreSubscription s : availableSubscriptions())
            if (s.sku.equalsIgnoreCase(sku))
                return true;
        return false;
    }
}
