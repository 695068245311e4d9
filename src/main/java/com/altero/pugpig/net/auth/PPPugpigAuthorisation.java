/*
 * Configures a publisher login from one settings dictionary, then loads any state saved under its
 * Name before first use. It also exposes a colon-joined credential string, but only while logged
 * in and marked Global Auth.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;

/**
 * A publisher login set up from one entry of the configuration's "Pugpig Authorisations" list:
 * "Name", "Sign In URL", "Verify URL", "Credentials URL", and optionally "User ID Parameter"
 * (default "username"), "Password Parameter" (default "password"; empty for none),
 * "Parameter Formatting", "Login Provider" and "Global Auth" (credentials added to feed URLs).
 */
public class PPPugpigAuthorisation extends PugpigAuthorisation {

    private boolean globalAuth;

    public PPPugpigAuthorisation(Dictionary settings) {
        providerName = settings.stringForKey("Name");
        signInURL = settings.stringForKey("Sign In URL");
        verifyURL = settings.stringForKey("Verify URL");
        credentialsURL = settings.stringForKey("Credentials URL");
        userIDParameter = parameter(settings, "User ID Parameter", "username");
        passwordParameter = parameter(settings, "Password Parameter", "password");
        parameterFormatting = settings.stringForKey("Parameter Formatting");
        loginProvider = settings.stringForKey("Login Provider");
        globalAuth = settings.boolForKey("Global Auth");
        // Must run after providerName is assigned, because the stored keys are namespaced by it;
        // loading any earlier would read keys built from a null name.
        load();
    }

    public String name() {
        return providerName;
    }

    /**
     * "userid:token" for a logged-in provider marked "Global Auth", else null.
     */
    public String globalAuthCredentials() {
        if (!globalAuth || !hasValidToken())
            return null;
        // Both parts go through urlEncode. A null userID becomes empty, giving a string that
        // starts with the colon.
        return DeprecatedUtils.urlEncode(userID == null ? "" : userID) + ":" + DeprecatedUtils.urlEncode(token);
    }

    /**
     * Distinguishes an absent key, which takes the default, from a present but empty value, which
     * yields null so the parameter is left out. Example: "Password Parameter" set to "" gives
     * null, while leaving it out gives "password".
     */
    private static String parameter(Dictionary settings, String key, String defaultValue) {
        if (settings.objectForKey(key) == null)
            return defaultValue;
        String value = settings.stringForKey(key);
        return value == null || value.length() == 0 ? null : value;
    }
}
