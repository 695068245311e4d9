/*
 * Carries one of the numeric failure codes below through the purchase and login flows. It can also
 * hold a server or caller message, the exception that caused the failure, and a flag asking
 * displayers not to show it. The exception's message is built once, at construction, by describe,
 * so getMessage always reflects the code and whichever detail was supplied.
 */
package com.altero.pugpig.net.auth;

/**
 * Codes: -1 unknown, -2 network failure, -3 purchase cancelled, -4 subscription expired,
 * -5 product unavailable, -6 product access expired, -7 sign-in failed, -8 purchasing disabled,
 * -9 no internet connection.
 */
public class AuthError extends Exception {

    public static final int UNKNOWN = -1;
    public static final int NETWORK_FAILURE = -2;
    public static final int PURCHASE_CANCELLED = -3;
    public static final int SUBSCRIPTION_EXPIRED = -4;
    public static final int PRODUCT_UNAVAILABLE = -5;
    public static final int PRODUCT_ACCESS_EXPIRED = -6;
    public static final int SIGN_IN_FAILED = -7;
    public static final int PURCHASING_DISABLED = -8;
    public static final int NO_INTERNET = -9;

    /**
     * In practice this is one of the constants above, but any int is accepted; an unlisted value
     * only changes the label that describe picks.
     */
    private final int code;
    private final String customMessage;
    private final Exception originalError;
    /**
     * Only stored and reported by shouldSuppressDisplay; this class does not act on it.
     */
    private final boolean suppressDisplay;

    public AuthError(int code) {
        this(code, null, null, false);
    }

    public AuthError(int code, String customMessage, Exception originalError, boolean suppressDisplay) {
        // describe is static because the superclass constructor must run before any field is
        // assigned. originalError is also passed as the cause, so stack traces chain to it.
        super(describe(code, customMessage, originalError), originalError);
        this.code = code;
        this.customMessage = customMessage;
        this.originalError = originalError;
        this.suppressDisplay = suppressDisplay;
    }

    public int code() { return code; }

    public String customMessage() { return customMessage; }

    public Exception originalError() { return originalError; }

    public boolean shouldSuppressDisplay() { return suppressDisplay; }

    /**
     * Builds "AuthError <code>: <label>" and appends one detail in brackets, the custom message
     * taking precedence over the original error's localized message. Example: code -7 with message
     * "Bad password" gives "AuthError -7: Sign in failed (Bad password)". Code -1, or any unlisted
     * code such as 42, gets the default label.
     */
    private static String describe(int code, String customMessage, Exception originalError) {
        String text;
        switch (code) {
            case NETWORK_FAILURE: text = "Network failure"; break;
            case PURCHASE_CANCELLED: text = "Purchase cancelled"; break;
            case SUBSCRIPTION_EXPIRED: text = "Subscription expired"; break;
            case PRODUCT_UNAVAILABLE: text = "Product unavailable"; break;
            case PRODUCT_ACCESS_EXPIRED: text = "Product access expired"; break;
            case SIGN_IN_FAILED: text = "Sign in failed"; break;
            case PURCHASING_DISABLED: text = "Purchasing disabled"; break;
            case NO_INTERNET: text = "No internet connection"; break;
            default: text = "Unknown authorisation error"; break;
        }
        text = "AuthError " + code + ": " + text;
        if (customMessage != null)
            text += " (" + customMessage + ")";
        else if (originalError != null && originalError.getLocalizedMessage() != null)
            text += " (" + originalError.getLocalizedMessage() + ")";
        return text;
    }
}
