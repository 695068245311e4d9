/*
 * Fetches credentials for a product from a web service for a user who holds an Amazon
 * subscription, where the parent subscription alone grants access to every product. Requests queue
 * in a flat list as (identifier, handler) pairs. processPendingCredentialRequests takes the
 * identifier at the head, and validateAccess downloads credentials for it asynchronously. The
 * download callback answers every queued pair with that identifier, then calls
 * processPendingCredentialRequests again. processingRequests keeps a new request from starting a
 * second download while one is running. AmazonManager supplies login state, purchase state,
 * tokens, user id and prices.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;

public class AmazonSubscriptionAuthorisation implements Authorisation {

    /**
     * Alternates identifier String and AuthCompletionHandler, so even indexes hold identifiers and
     * the following odd index holds that identifier's handler. Every walk steps by 2 and removes
     * both entries together.
     */
    private ArrayList pendingCredentialsRequests = new ArrayList();
    /**
     * Set once processing starts; cleared only when processPendingCredentialRequests finds the
     * list empty.
     */
    private boolean processingRequests;

    private String endPoint;
    private String parentSubscriptionSku;

    AmazonManager manager = AmazonManager.registerInstance();

    public AmazonSubscriptionAuthorisation(String endPointUrl, String parentSubscriptionSku, String receiptUsername) {
        endPoint = endPointUrl + "?user_id=%s&product_sku=%s&subs_sku=%s&token=%s";

        // A uuid parameter is added only for a non-null, non-empty receipt user name, encoded
        // before it is appended.
        if (receiptUsername != null && receiptUsername.length() != 0)
            endPoint += "&uuid=" + DeprecatedUtils.urlEncode(receiptUsername);

        this.parentSubscriptionSku = parentSubscriptionSku;
    }

    public String price(String sku) {
        return manager.price(sku);
    }

    public boolean isSubscribed() {
        return manager.hasPurchased(parentSubscriptionSku);
    }

    public void subscribe(String sku) {
        manager.subscribe(sku, parentSubscriptionSku);
    }

    // Authorisation interface

    @Override
    public String key() {
        return null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // The product identifier is ignored: holding the parent subscription counts as owning
        // every product.
        return isSubscribed();
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler) {
        // Fails at once without queuing. Code -1 means no user is logged in and -4 means no
        // subscription; the handler runs synchronously on the caller's thread.
        if (!manager.isLoggedIn()) {
            handler.run(productIdentifier, null, null, null, new AuthError(-1));
        } else if (!isSubscribed()) {
            handler.run(productIdentifier, null, null, null, new AuthError(-4));
        } else {
            // Identifier and handler are always added together so the pair layout stays aligned.
            pendingCredentialsRequests.add(productIdentifier);
            pendingCredentialsRequests.add(handler);

            // While a download is running, the new pair just waits; the running callback's call to
            // processPendingCredentialRequests picks it up.
            if (!processingRequests) {
                processPendingCredentialRequests();
            }
        }
    }

    // Credential requests

    private void processPendingCredentialRequests() {
        if (pendingCredentialsRequests.size() > 0) {
            processingRequests = true;

            // Only the head identifier is validated; one response then serves every queued request
            // for that same identifier.
            String productIdentifier = (String)pendingCredentialsRequests.get(0);

            // The subscription is checked again because it can lapse between queuing and
            // processing. Code -4 makes sendFailedNotifications fail every queued pair whatever
            // its identifier, and true marks the error as a possible non-catalogue item.
            if (!manager.hasPurchased(parentSubscriptionSku)) {
                sendFailedNotifications(-4, null, true);

                NotificationCenter.postNotification("KGAuthChangeNotification", this,
                        AmazonManager.buildNotificationDictionary(Authorisation.ChangeType.error,
                                productIdentifier, null));
            } else {
                validateAccess(productIdentifier);
            }
        } else {
            processingRequests = false;
        }
    }

    private void validateAccess(final String productIdentifier) {
        // The token belongs to the parent subscription SKU, not to the product being requested.
        final String token = manager.tokenForSku(parentSubscriptionSku);

        // For example, user "u1", product "p 2", subscription "s", token "t" gives
        // "...?user_id=u1&product_sku=p%202&subs_sku=s&token=t" (encoding done by
        // DeprecatedUtils.urlEncode).
        final URL url = URLUtils.URLWithString(
                String.format(endPoint,
                        DeprecatedUtils.urlEncode(manager.activeUserId()),
                        DeprecatedUtils.urlEncode(productIdentifier),
                        DeprecatedUtils.urlEncode(parentSubscriptionSku),
                        DeprecatedUtils.urlEncode(token)));

        AsynchronousDownloadCompletionHandler completionHandler = new AsynchronousDownloadCompletionHandler() {

            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                boolean success = false;
                // Code -1 stays in place when the body parses but has neither usable credentials
                // nor a recognised status.
                int errorCode = -1;
                String customMessage = null;

                if (data != null && error == null) {
                    XMLDOMParser xml = new XMLDOMParser(data);

                    // The status is read from a root error element first, then from an error
                    // nested in credentials. The custom message is read only from the nested form.
                    String errorStatus = xml.stringFromQuery("/error/@status");

                    if (errorStatus == null) {
                        errorStatus = xml.stringFromQuery("/credentials/error/@status");
                    }

                    customMessage = xml.stringFromQuery("/credentials/error/@message");

                    // Only two statuses are mapped: PurchaseCancelled becomes -3 and
                    // SubscriptionExpired becomes -4, both case-insensitive. Any other status
                    // keeps -1.
                    if (errorStatus != null && errorStatus.length() > 0 )  {
                        if (errorStatus.equalsIgnoreCase("PurchaseCancelled")) {
                            errorCode = -3;
                        }
                        else if (errorStatus.equalsIgnoreCase("SubscriptionExpired")) {
                            errorCode = -4;
                        }
                    }

                    String userid = xml.stringFromQuery("/credentials/userid");
                    String password = xml.stringFromQuery("/credentials/password");
                    Dictionary headers = xml.dictionaryFromQuery("/credentials/header", "@name");

                    // Either a non-empty userid and password together, or at least one header, is
                    // enough. For example, headers alone with no userid succeed, while a userid
                    // with an empty password and no headers fails.
                    success = (userid != null && password != null && userid.length() > 0 && password.length() > 0)
                            || (headers != null && headers.count() > 0);

                    // Success wins over any error status that was parsed, so the errorCode is
                    // ignored then.
                    if (success) {
                        sendSuccessfulNotifications(userid, password, headers);
                    }
                }
                else {
                    // No body or a transport exception counts as a network failure, code -2.
                    errorCode = -2;
                }

                if (!success) {
                    // false: a server-side failure is not flagged as a possible non-catalogue
                    // item.
                    sendFailedNotifications(errorCode, customMessage, false);
                    NotificationCenter.postNotification("KGAuthChangeNotification", AmazonSubscriptionAuthorisation.this,
                            AmazonManager.buildNotificationDictionary(Authorisation.ChangeType.error,
                                    productIdentifier, null));
                }

                // Runs after both success and failure, so the next identifier left in the queue
                // gets its own download.
                processPendingCredentialRequests();
            }
        };

        new AsynchronousDownloader(new URLRequest(url), completionHandler);
    }

    private void sendSuccessfulNotifications(String userId, String password, Dictionary headers) {
        if (pendingCredentialsRequests.size() > 0) {
            // Every pair whose identifier equals the head's is answered. Removing twice at index i
            // drops the identifier and then its handler, and i stays put so the shifted pair is
            // checked next. For example, [A,h1,B,h2,A,h3] calls h1 and h3 and leaves [B,h2].
            String key = (String)pendingCredentialsRequests.get(0);

            // entries are stored as (identifier, handler) pairs
            for (int i=0; i<pendingCredentialsRequests.size(); ) {
                String sku = (String)pendingCredentialsRequests.get(i);

                if (sku.equals(key)) {
                    AuthCompletionHandler handler =
                            (AuthCompletionHandler)pendingCredentialsRequests.get(i+1);

                    handler.run(sku, userId, password, headers, null);
                    pendingCredentialsRequests.remove(i);
                    pendingCredentialsRequests.remove(i);
                }
                else
                    i += 2;
            }
        }
    }

    /**
     * Expects at least one pending pair, since index 0 is read without a size check. With code -4
     * every pair fails; otherwise only pairs matching the head identifier fail. All share one
     * AuthError.
     */
    private void sendFailedNotifications(int code, String customMessage, boolean possibleNonCatalogItem) {
        AuthError error = new AuthError(code, customMessage, null, possibleNonCatalogItem);

        String key = (String)pendingCredentialsRequests.get(0);

        // entries are stored as (identifier, handler) pairs
        for (int i=0; i<pendingCredentialsRequests.size(); ) {
            String sku = (String)pendingCredentialsRequests.get(i);

            if (code == -4 || sku.equals(key)) {
                AuthCompletionHandler handler =
                        (AuthCompletionHandler)pendingCredentialsRequests.get(i+1);

                handler.run(sku, null, null, null, error);
                pendingCredentialsRequests.remove(i);
                pendingCredentialsRequests.remove(i);
            }
            else
                i += 2;
        }
    }

    /**
     * Returns AmazonManager's shared flag as a Boolean. The multiple-store chooser treats TRUE and
     * FALSE differently and ignores null.
     */
    public Boolean storeIsAvailable() {
        return AmazonManager.storeIsAvailableFlag;
    }

}
