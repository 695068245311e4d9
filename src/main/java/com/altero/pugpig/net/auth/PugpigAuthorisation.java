/*
 * Holds one publisher login's token, user id, subscription state, message and user info. It loads
 * them from UserDefaults via load and writes them back via save after every change, under keys
 * namespaced by providerName. Sign-in downloads a token, stores it, then always chains into
 * verifySubscription, whose reply sets the state; only a token together with the state "active"
 * counts as subscribed. Credential requests send the token and product id and return either a
 * userid and password or headers. Every outcome, including network failure, reaches the caller's
 * handler.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

/**
 * Login against a publisher's subscriber system. Signing in swaps the subscriber's details for a
 * token; the token's subscription state is checked at the verify endpoint, and edition
 * credentials are asked for at the credentials endpoint. The server decides everything: with no
 * answer nothing is granted.
 *
 * Replies: sign in {@code <token>..</token>} or {@code <error status=".." message=".."/>};
 * verify {@code <subscription state="active|inactive|..." message=".."><userinfo name="k">v</userinfo></subscription>};
 * credentials {@code <credentials><userid/><password/><header name="..">..</header></credentials>}.
 */
public class PugpigAuthorisation implements Authorisation {

    public interface PugpigAuthorisationLoginCompletionHandler {
        void run(AuthError error);
    }

    public Object loginProvider;
    /**
     * Name of the credentials entry kept as the user id after sign-in; null means no user id is
     * stored.
     */
    public String userIDParameter;
    public String passwordParameter;
    public String parameterFormatting;

    protected String providerName;
    protected String signInURL;
    protected String verifyURL;
    protected String credentialsURL;

    /**
     * A non-empty token means logged in; the state fields below are meaningful only alongside it.
     */
    protected String token;
    protected String userID;
    protected String subscriptionState;
    protected String subscriptionMessage;
    protected Dictionary userInfo;

    public String subscriptionMessage() {
        return subscriptionMessage;
    }

    public boolean hasValidToken() {
        return token != null && token.length() > 0;
    }

    public boolean hasLoggedIn() {
        return hasValidToken();
    }

    /**
     * The comparison ignores case, so "Active" also counts. Any other state, including null before
     * the first verify, does not.
     */
    public boolean hasPurchasedSubscription() {
        return hasValidToken() && "active".equalsIgnoreCase(subscriptionState);
    }

    public String loggedInUserID() {
        return userID;
    }

    public String token() {
        return token;
    }

    /**
     * Hidden whenever there is no valid token, even if a value is still held.
     */
    public Dictionary userInfo() {
        return hasValidToken() ? userInfo : null;
    }

    /**
     * Clears every field and persists the removal before notifying, so listeners that read state
     * see the logged-out values.
     */
    public void logout() {
        token = null;
        userID = null;
        subscriptionState = null;
        subscriptionMessage = null;
        userInfo = null;
        save();
        postChange(ChangeType.restore);
    }

    /**
     * Sends the subscriber's details to the sign-in endpoint, then checks the new token's
     * subscription. The handler gets null when the server accepted the login.
     */
    public void loginWithSubscriberData(final Dictionary credentials, final PugpigAuthorisationLoginCompletionHandler handler) {
        // Fails fast with no internet (-9) rather than starting a request.
        if (!NetworkReachability.isNetworkReachable()) {
            handler.run(new AuthError(-9));
            return;
        }

        StringBuilder query = new StringBuilder();
        if (credentials != null) {
            // Every credentials entry becomes a query pair, so the user id and password both
            // travel in the URL; null values become empty. Example: two entries give
            // "k1=v1&k2=v2", in the order allKeys returns.
            for (String key : credentials.allKeys()) {
                Object value = credentials.objectForKey(key);
                query.append(query.length() == 0 ? "" : "&").append(DeprecatedUtils.urlEncode(key))
                        .append('=').append(DeprecatedUtils.urlEncode(value == null ? "" : value.toString()));
            }
        }

        // A missing sign-in URL gives unknown (-1) without any request.
        URL url = urlWithQuery(signInURL, query.toString());
        if (url == null) {
            handler.run(new AuthError(-1));
            return;
        }

        // Cleared up front so an old message does not survive a new attempt.
        subscriptionMessage = null;
        new AsynchronousDownloader(new URLRequest(url), new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                // Missing data or any download error counts as network failure (-2), and the cause
                // is kept.
                if (data == null || error != null) {
                    handler.run(new AuthError(-2, null, error, false));
                    return;
                }

                XMLDOMParser xml = new XMLDOMParser(data);
                String newToken = xml.stringFromQuery("/token");
                // A blank token means the login was rejected. The server's error message is stored
                // and passed as the custom message of sign in failed (-7), and the previous token
                // is left untouched.
                if (newToken == null || newToken.trim().length() == 0) {
                    subscriptionMessage = xml.stringFromQuery("/error/@message");
                    handler.run(new AuthError(-7, subscriptionMessage, null, false));
                    return;
                }

                // The token and user id are saved before verification, so the login persists even
                // if the verify call then fails.
                token = newToken.trim();
                // The user id is read back from the submitted credentials under userIDParameter,
                // not from the server reply.
                userID = userIDParameter != null && credentials != null ? credentials.stringForKey(userIDParameter) : null;
                save();

                verifySubscription(new PugpigAuthorisationLoginCompletionHandler() {
                    @Override
                    public void run(AuthError error) {
                        // The change is posted whatever verify returned, since the token itself
                        // changed. The caller then gets verify's result, for example subscription
                        // expired (-4) for an inactive account.
                        postChange(ChangeType.restore);
                        handler.run(error);
                    }
                });
            }
        });
    }

    /**
     * Re-checks the stored token's subscription, when there is a token and a network.
     */
    public void updateSubscriptionStateIfPossible() {
        if (hasValidToken() && NetworkReachability.isNetworkReachable()) {
            // Captured before the request, so a notification is posted only when the subscribed
            // outcome flips, not on every check.
            final boolean wasSubscribed = hasPurchasedSubscription();
            verifySubscription(new PugpigAuthorisationLoginCompletionHandler() {
                @Override
                public void run(AuthError error) {
                    if (wasSubscribed != hasPurchasedSubscription())
                        postChange(ChangeType.restore);
                }
            });
        }
    }

    protected void verifySubscription(final PugpigAuthorisationLoginCompletionHandler handler) {
        // Sends whatever token is stored; both callers reach this only once a token is set.
        URL url = urlWithQuery(verifyURL, "token=" + DeprecatedUtils.urlEncode(token));
        if (url == null) {
            handler.run(new AuthError(-1));
            return;
        }

        new AsynchronousDownloader(new URLRequest(url), new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                if (data == null || error != null) {
                    handler.run(new AuthError(-2, null, error, false));
                    return;
                }

                XMLDOMParser xml = new XMLDOMParser(data);
                String state = xml.stringFromQuery("/subscription/@state");
                // A reply without a subscription state leaves the stored state unchanged and
                // reports unknown (-1) with any error message.
                if (state == null) {
                    handler.run(new AuthError(-1, xml.stringFromQuery("/error/@message"), null, false));
                    return;
                }

                // State, message and user info are replaced together and persisted before the
                // handler runs, so a handler reading hasPurchasedSubscription sees the new state.
                subscriptionState = state;
                subscriptionMessage = xml.stringFromQuery("/subscription/@message");
                userInfo = xml.dictionaryFromQuery("/subscription/userinfo", "@name");
                save();

                PPLog.Log("PugpigAuthorisation %s: subscription state %s", providerName, state);
                // The handler gets null only for an active subscription; any other state becomes
                // subscription expired (-4) carrying the server's message.
                handler.run(hasPurchasedSubscription() ? null : new AuthError(-4, subscriptionMessage, null, false));
            }
        });
    }

    // Authorisation interface

    @Override
    public String key() {
        return null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return hasPurchasedSubscription();
    }

    @Override
    public void requestCredentialsForProductIdentifier(final String productIdentifier, final AuthCompletionHandler handler) {
        // Without a token nothing is requested and unknown (-1) is returned at once.
        if (!hasValidToken()) {
            handler.run(productIdentifier, null, null, null, new AuthError(-1));
            return;
        }

        URL url = urlWithQuery(credentialsURL, "product_id=" + DeprecatedUtils.urlEncode(productIdentifier)
                + "&token=" + DeprecatedUtils.urlEncode(token));
        if (url == null) {
            handler.run(productIdentifier, null, null, null, new AuthError(-1));
            return;
        }

        new AsynchronousDownloader(new URLRequest(url), new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                if (data == null || error != null) {
                    handler.run(productIdentifier, null, null, null, new AuthError(-2, null, error, false));
                    return;
                }

                XMLDOMParser xml = new XMLDOMParser(data);
                // The error status may sit at the top level or inside credentials, but the message
                // is only read from the nested form.
                String errorStatus = xml.stringFromQuery("/error/@status");
                if (errorStatus == null)
                    errorStatus = xml.stringFromQuery("/credentials/error/@status");
                String customMessage = xml.stringFromQuery("/credentials/error/@message");

                String userid = xml.stringFromQuery("/credentials/userid");
                String password = xml.stringFromQuery("/credentials/password");
                Dictionary headers = xml.dictionaryFromQuery("/credentials/header", "@name");

                // Success needs either a non-empty userid and password, or at least one header;
                // headers alone are enough. Example: an empty password with one header still
                // succeeds.
                boolean success = (userid != null && password != null && userid.length() > 0 && password.length() > 0)
                        || (headers != null && headers.count() > 0);

                if (success) {
                    handler.run(productIdentifier, userid, password, headers, null);
                } else {
                    // Only two statuses map to specific codes, with case ignored. Everything else,
                    // including a reply with no error element, is unknown (-1).
                    int code = -1;
                    if ("SubscriptionExpired".equalsIgnoreCase(errorStatus))
                        code = -4;
                    else if ("PurchaseCancelled".equalsIgnoreCase(errorStatus))
                        code = -3;
                    handler.run(productIdentifier, null, null, null, new AuthError(code, customMessage, null, false));
                }
            }
        });
    }

    // Storage

    private String defaultsKey(String name) {
        // Namespaced by provider name so several logins keep separate state; two providers with
        // the same Name would share keys.
        return "PPPugpigAuthorisation." + providerName + "." + name;
    }

    protected void load() {
        UserDefaults defaults = new UserDefaults();
        token = defaults.stringForKey(defaultsKey("token"));
        userID = defaults.stringForKey(defaultsKey("userid"));
        subscriptionState = defaults.stringForKey(defaultsKey("state"));
        subscriptionMessage = defaults.stringForKey(defaultsKey("message"));
        userInfo = defaults.dictionaryForKey(defaultsKey("userinfo"));
    }

    /**
     * Null fields remove their key rather than storing null, so load after a logout reads them
     * back as null.
     */
    protected void save() {
        UserDefaults defaults = new UserDefaults();
        setOrRemove(defaults, token, "token");
        setOrRemove(defaults, userID, "userid");
        setOrRemove(defaults, subscriptionState, "state");
        setOrRemove(defaults, subscriptionMessage, "message");
        setOrRemove(defaults, userInfo, "userinfo");
        defaults.synchronize();
    }

    private void setOrRemove(UserDefaults defaults, Object value, String name) {
        if (value == null)
            defaults.remove(defaultsKey(name));
        else
            defaults.setObject(value, defaultsKey(name));
    }

    protected void postChange(ChangeType type) {
        Dictionary dictionary = new Dictionary();
        dictionary.setObject(providerName, "provider");
        dictionary.setObject(type, "type");
        NotificationCenter.postNotification("KGAuthChangeNotification", this, dictionary);
    }

    private static URL urlWithQuery(String base, String query) {
        // A null or empty base gives null, which every caller turns into unknown (-1).
        if (base == null || base.length() == 0)
            return null;
        // Joins with & when the base already has a query, otherwise with ?. Example:
        // "/verify?app=1" and "token=t" become "/verify?app=1&token=t".
        return URLUtils.URLWithString(base + (base.contains("?") ? "&" : "?") + query);
    }
}
