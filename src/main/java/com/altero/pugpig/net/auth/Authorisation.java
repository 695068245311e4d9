/*
 * Contract shared by store providers and publisher logins: whether a product id is already owned,
 * an asynchronous request for that product's credentials, and the product-id scheme the provider
 * reads.
 */
package com.altero.pugpig.net.auth;

/**
 * A store or credential provider. key() names the document product-id scheme the provider
 * understands (null means the document uuid is used); credentials arrive through the handler.
 * Changes are posted as "KGAuthChangeNotification" with userInfo {provider, type, identifier, extra}.
 */
public interface Authorisation {

    /**
     * Values carried in the "type" entry of the change notification.
     */
    enum ChangeType {
        error,
        purchase,
        subscribe,
        restore
    }

    boolean hasPurchasedProductIdentifier(String productIdentifier);

    void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler);

    String key();
}
