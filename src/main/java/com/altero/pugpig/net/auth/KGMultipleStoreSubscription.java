/*
 * Holds a subscription's SKU, description and availability, with an optional Google subscription
 * authorisation whose store counts as available only when it reports TRUE, not null.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.auth.google.GoogleSubscriptionAuthorisation;

class KGMultipleStoreSubscription {
    String sku;
    String description;
    boolean available = true;

    GoogleSubscriptionAuthorisation googleSubscriptionAuthorisation;

    boolean googleStoreIsAvailable() {
        return googleSubscriptionAuthorisation != null
                && googleSubscriptionAuthorisation.storeIsAvailable() != null
                && googleSubscriptionAuthorisation.storeIsAvailable();
    }
}
