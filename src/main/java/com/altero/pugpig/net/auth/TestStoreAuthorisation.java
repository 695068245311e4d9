/*
 * Answers the Authorisation calls from two in-memory maps that tests fill in: one of products with
 * their prices and one of purchases with the credentials to hand back. Every id is lower-cased
 * before lookup, so ids that differ only in case name the same entry. An id counts as this store's
 * only when its lower-cased form starts with the lower-cased SKU given at construction.
 * setPurchase and every failed credential request post an auth-change notification naming this
 * provider.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory store for development builds, with no network and no store UI. It lists and grants
 * nothing by itself: products and purchases exist only once a test has called addProduct() or
 * setPurchase().
 */
public class TestStoreAuthorisation implements Authorisation {

    private final String skuPrefix;
    /**
     * The getters below cast values by position: index 0 to String, index 1 to a boxed Double,
     * index 2 to String.
     */
    private final Map<String, Object[]> products = new HashMap<String, Object[]>();     // id -> {price string, value, currency}
    private final Map<String, String[]> purchases = new HashMap<String, String[]>();    // id -> {user id, password}

    public TestStoreAuthorisation(String sku) {
        // Lower-cased so it compares with the lower-cased ids that isOurs tests against it.
        skuPrefix = sku == null ? "" : sku.toLowerCase();
    }

    /** For tests: lists a product with its price. */
    public void addProduct(String productId, String price, double priceValue, String currency) {
        // The SKU prefix is not checked here, so canPurchaseProductIdentifier can still answer
        // false for a listed id whose prefix doesn't match.
        products.put(consistentProductId(productId), new Object[] { price, priceValue, currency });
    }

    /** For tests: records a purchase of productId, answered with these credentials. */
    public void setPurchase(String productId, String userId, String password) {
        purchases.put(consistentProductId(productId), new String[] { userId, password });
        // Posted after the map is updated, so a listener that queries this store already sees the
        // new purchase.
        NotificationCenter.postNotification("KGAuthChangeNotification", this,
                buildNotificationDictionary(ChangeType.purchase, consistentProductId(productId)));
    }

    public String price(String productId) {
        Object[] p = products.get(consistentProductId(productId));
        return p == null ? null : (String) p[0];
    }

    public double priceValue(String productId) {
        Object[] p = products.get(consistentProductId(productId));
        // An unlisted product gives 0 rather than null, because the return type is primitive.
        return p == null ? 0 : (Double) p[1];
    }

    public String priceCurrency(String productId) {
        Object[] p = products.get(consistentProductId(productId));
        return p == null ? null : (String) p[2];
    }

    public boolean canPurchaseProductIdentifier(String productId) {
        return isOurs(productId) && products.containsKey(consistentProductId(productId));
    }

    // Authorisation interface

    @Override
    public String key() {
        return "http://schema.pugpig.com/productid/teststore";
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return isOurs(productIdentifier) && purchases.containsKey(consistentProductId(productIdentifier));
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler) {
        // An id with the wrong prefix is never looked up, so it fails even if setPurchase recorded
        // it.
        String[] credentials = isOurs(productIdentifier) ? purchases.get(consistentProductId(productIdentifier)) : null;
        if (credentials != null) {
            // On success the handler gets the user id and password from setPurchase with no error,
            // and no notification is posted.
            handler.run(productIdentifier, credentials[0], credentials[1], null, null);
        } else {
            // Nothing was bought and this store sells nothing itself
            handler.run(productIdentifier, null, null, null, new AuthError(isOurs(productIdentifier) ? -5 : -1));
            // The error code passed to the handler differs for ids with and without the prefix. In
            // both cases the notification follows the handler call and carries the id as given,
            // not lower-cased.
            NotificationCenter.postNotification("KGAuthChangeNotification", this,
                    buildNotificationDictionary(ChangeType.error, productIdentifier));
        }
    }

    private boolean isOurs(String productId) {
        return productId != null && consistentProductId(productId).startsWith(skuPrefix);
    }

    private static String consistentProductId(String productId) {
        // Null passes through unchanged, and HashMap accepts it as a key, so lookups with null
        // find nothing unless a null id was added.
        return productId == null ? null : productId.toLowerCase();
    }

    private static Dictionary buildNotificationDictionary(ChangeType type, String productId) {
        Dictionary dictionary = new Dictionary();
        dictionary.setObject("Test Store", "provider");
        // When there is no id, the identifier key is left out of the dictionary entirely.
        if (productId != null) dictionary.setObject(productId, "identifier");
        dictionary.setObject(type, "type");
        return dictionary;
    }
}
