/*
 * Holds one process-wide list of push providers, adding each at most once and handing out copies
 * so callers cannot change the list.
 */
package com.altero.pugpig.net.pushnotification;

import java.util.ArrayList;

/**
 * Keeps the active push providers.
 */
public class KGPushProviderManager {

    private static KGPushProviderManager sharedInstance;

    private final ArrayList<KGPushProvider> providers = new ArrayList<KGPushProvider>();

    public static synchronized KGPushProviderManager sharedInstance() {
        if (sharedInstance == null)
            sharedInstance = new KGPushProviderManager();
        return sharedInstance;
    }

    public void addPushProvider(KGPushProvider provider) {
        // Null is ignored, and contains uses equals, so an equal provider is not added twice.
        if (provider != null && !providers.contains(provider))
            providers.add(provider);
    }

    public ArrayList<KGPushProvider> pushProviders() {
        return new ArrayList<KGPushProvider>(providers);
    }
}
