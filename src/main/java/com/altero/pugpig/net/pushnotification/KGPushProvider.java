/*
 * init returns Object, so what a provider hands back is defined by each implementation, not here.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

/**
 * A push notification service, created by name from the configuration's push provider entry
 * (a public no-argument constructor is needed) and started with the rest of that entry.
 */
public interface KGPushProvider {

    Object init(Dictionary settings);
}
