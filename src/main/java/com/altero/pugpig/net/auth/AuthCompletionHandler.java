/*
 * Callback through which an authoriser reports the outcome of one credentials request to whoever
 * queued it.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * Success passes a user id and password and/or HTTP headers with a null error; failure passes
 * nulls and an AuthError.
 */
public interface AuthCompletionHandler {

    void run(String productIdentifier, String username, String password, Dictionary headers, AuthError error);
}
