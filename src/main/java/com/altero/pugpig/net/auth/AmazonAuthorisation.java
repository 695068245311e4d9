/*
 * Supplies download credentials for single products sold through the Amazon in-app store. Callers
 * queue requests with requestCredentialsForProductIdentifier, and the queue is worked one product
 * at a time: the product is bought through AmazonManager when no receipt is held, then the receipt
 * token goes to the endpoint and the XML reply is parsed. Purchase results come back as
 * notifications into storeChanged. Every outcome, success or failure, answers all queued handlers
 * for that product and then moves on to the next product. Only identifiers that start with the
 * configured prefix are handled.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;
import com.amazon.device.iap.model.PurchaseResponse;

import java.net.URL;
import java.util.ArrayList;

/**
 * Single items bought through the Amazon store. A product that has been bought is validated at
 * the endpoint, which answers with the download credentials; a product not yet bought is
 * purchased first.
 */
public class AmazonAuthorisation implements Authorisation {

    /** Flat list of (product identifier, handler) pairs. */
    private ArrayList pendingCredentialsRequests = new ArrayList();
    /**
     * Set while the head of the queue is being bought or validated, so new requests only queue;
     * cleared once the queue is found empty.
     */
    private boolean processingRequests;

    private String endPoint;
    private String skuPrefix;

    /**
     * The first call creates the shared manager, which registers the store listener and asks for
     * the user's data.
     */
    AmazonManager manager = AmazonManager.registerInstance();

    public AmazonAuthorisation(String endPointUrl, String sku, String receiptUsername) {
        // Three placeholders, filled in order by validateAccess with the user id, the product
        // identifier and the receipt token, each URL-encoded.
        endPoint = endPointUrl + "?user_id=%s&product_sku=%s&token=%s";

        if (receiptUsername != null && receiptUsername.length() != 0)
            endPoint += "&uuid=" + DeprecatedUtils.urlEncode(receiptUsername);

        skuPrefix = sku;

        // Purchase results from the manager go to storeChanged, and a change of the OPDS feed
        // refreshes prices; prices are also requested at once.
        NotificationCenter.addObserver(this, "storeChanged", "KGAuthChangeNotification", manager);
        NotificationCenter.addObserver(this, "fetchProductData", DocumentManager.OPDSChangedNotification, null);
        fetchProductData();
    }

    public Boolean storeIsAvailable() {
        return AmazonManager.storeIsAvailableFlag;
    }

    public String price(String productId) {
        return manager.price(productId);
    }

    public boolean canPurchaseProductIdentifier(String productId) {
        // False until the store has returned a price for the product, as prices arrive only with
        // product data.
        return isOurs(productId) && manager.price(productId) != null;
    }

    // Authorisation interface

    @Override
    public String key() {
        return "http://schema.pugpig.com/productid/amazon";
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return isOurs(productIdentifier) && manager.hasPurchased(productIdentifier);
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler) {
        // Foreign identifiers, or no logged-in store user, fail at once with code -1 and are never
        // queued.
        if (!isOurs(productIdentifier) || !manager.isLoggedIn()) {
            handler.run(productIdentifier, null, null, null, new AuthError(-1));
            return;
        }

        // Stored as two consecutive entries, identifier then handler; every reader of the list
        // relies on this pair order.
        pendingCredentialsRequests.add(productIdentifier);
        pendingCredentialsRequests.add(handler);

        // Starts work only when idle; otherwise the running request reaches this pair when it
        // finishes.
        if (!processingRequests)
            processPendingCredentialRequests();
    }

    private boolean isOurs(String productIdentifier) {
        // A null prefix matches nothing.
        return productIdentifier != null && skuPrefix != null && productIdentifier.startsWith(skuPrefix);
    }

    void fetchProductData() {
        // Asks only for prices of this store's products that need authorisation; the manager drops
        // those whose price it already has.
        ArrayList<String> skus = new ArrayList<String>();
        for (Document document : DocumentManager.sharedManager().documents()) {
            String sku = document.productIdForAuthoriser(this);
            if (isOurs(sku) && document.requiresAuthorisation())
                skus.add(sku);
        }
        manager.fetchProductData(skus);
    }

    /**
     * The manager's purchase answers: a bought product is validated, any other answer fails the
     * queued requests for that product.
     */
    void storeChanged(Notification n) {
        Dictionary info = n.userInfo();
        // Notifications whose extra is not a PurchaseResponse are ignored, as are answers for
        // products not in the queue.
        if (info == null || !(info.objectForKey("extra") instanceof PurchaseResponse))
            return;

        PurchaseResponse response = (PurchaseResponse) info.objectForKey("extra");
        String sku = (String) info.objectForKey("identifier");
        if (sku == null || !pendingCredentialsRequests.contains(sku))
            return;

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                validateAccess(sku);
                break;
            // When the receipt has not arrived yet, restored takes over until the manager posts a
            // restore.
            case ALREADY_PURCHASED:
                // Validated once the restored receipt is in
                if (manager.hasPurchased(sku))
                    validateAccess(sku);
                else
                    NotificationCenter.addObserver(this, "restored", "KGAuthChangeNotification", manager);
                break;
            // Invalid and unsupported products fail with -5 and -8; any other status fails with
            // -3, marked as cancelled.
            case INVALID_SKU:
                failAndContinue(sku, -5, false);
                break;
            case NOT_SUPPORTED:
                failAndContinue(sku, -8, false);
                break;
            default:
                failAndContinue(sku, -3, true);
                break;
        }
    }

    void restored(Notification n) {
        Dictionary info = n.userInfo();
        // Waits for a restore-type change, then puts storeChanged back as the observer and resumes
        // the queue, where the head product is validated if its receipt is now held, or bought
        // again if not.
        if (info == null || info.objectForKey("type") != ChangeType.restore)
            return;
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", manager);
        NotificationCenter.addObserver(this, "storeChanged", "KGAuthChangeNotification", manager);
        processPendingCredentialRequests();
    }

    private void failAndContinue(String sku, int code, boolean cancelled) {
        // Fails every queued request for this product before moving on, so the head of the queue
        // is then another product or nothing.
        sendFailedNotifications(sku, code, null, cancelled);
        processPendingCredentialRequests();
    }

    private void processPendingCredentialRequests() {
        if (pendingCredentialsRequests.size() > 0) {
            processingRequests = true;
            // Only the head pair is worked; a receipt already held skips the purchase and goes
            // straight to validation.
            String productIdentifier = (String) pendingCredentialsRequests.get(0);

            if (manager.hasPurchased(productIdentifier))
                validateAccess(productIdentifier);
            else
                manager.purchase(productIdentifier);
        } else {
            processingRequests = false;
        }
    }

    private void validateAccess(final String productIdentifier) {
        // E.g. with user id u1, product p and token t the URL ends in
        // ?user_id=u1&product_sku=p&token=t.
        final URL url = URLUtils.URLWithString(
                String.format(endPoint,
                        DeprecatedUtils.urlEncode(manager.activeUserId()),
                        DeprecatedUtils.urlEncode(productIdentifier),
                        DeprecatedUtils.urlEncode(manager.tokenForSku(productIdentifier))));

        new AsynchronousDownloader(new URLRequest(url), new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                boolean success = false;
                int errorCode = -1;
                String customMessage = null;

                // Without data, or with a transport error, the result is code -2.
                if (data != null && error == null) {
                    XMLDOMParser xml = new XMLDOMParser(data);

                    // The error status may sit at the root or inside credentials;
                    // PurchaseCancelled gives -3, SubscriptionExpired -4, and anything else leaves
                    // -1.
                    String errorStatus = xml.stringFromQuery("/error/@status");
                    if (errorStatus == null)
                        errorStatus = xml.stringFromQuery("/credentials/error/@status");
                    customMessage = xml.stringFromQuery("/credentials/error/@message");

                    if (errorStatus != null && errorStatus.equalsIgnoreCase("PurchaseCancelled"))
                        errorCode = -3;
                    else if (errorStatus != null && errorStatus.equalsIgnoreCase("SubscriptionExpired"))
                        errorCode = -4;

                    String userid = xml.stringFromQuery("/credentials/userid");
                    String password = xml.stringFromQuery("/credentials/password");
                    Dictionary headers = xml.dictionaryFromQuery("/credentials/header", "@name");

                    // Success needs a non-empty user id and password, or at least one header keyed
                    // by its name attribute; it does not depend on the error status, so a reply
                    // carrying both an error and credentials still succeeds.
                    success = (userid != null && password != null && userid.length() > 0 && password.length() > 0)
                            || (headers != null && headers.count() > 0);

                    if (success)
                        sendSuccessfulNotifications(productIdentifier, userid, password, headers);
                } else {
                    errorCode = -2;
                }

                // On failure the queued handlers get the error code and any message, and an error
                // change is posted with this object as sender.
                if (!success) {
                    sendFailedNotifications(productIdentifier, errorCode, customMessage, false);
                    NotificationCenter.postNotification("KGAuthChangeNotification", AmazonAuthorisation.this,
                            AmazonManager.buildNotificationDictionary(ChangeType.error, productIdentifier, null));
                }

                // The queue always moves on, whether or not validation worked.
                processPendingCredentialRequests();
            }
        });
    }

    private void sendSuccessfulNotifications(String sku, String userId, String password, Dictionary headers) {
        // Removes every pair for this sku, not just the head: the two removes at i drop the
        // identifier and then the handler that slid into its place, and i advances only past pairs
        // that don't match. E.g. [a,h1,b,h2,a,h3] for a calls h1, then h3, and leaves [b,h2]. Each
        // handler runs after its pair is gone.
        for (int i = 0; i < pendingCredentialsRequests.size(); ) {
            if (sku.equals(pendingCredentialsRequests.get(i))) {
                AuthCompletionHandler handler = (AuthCompletionHandler) pendingCredentialsRequests.get(i + 1);
                pendingCredentialsRequests.remove(i);
                pendingCredentialsRequests.remove(i);
                handler.run(sku, userId, password, headers, null);
            } else
                i += 2;
        }
    }

    private void sendFailedNotifications(String sku, int code, String customMessage, boolean cancelled) {
        // One AuthError object is passed to every handler for the product.
        AuthError error = new AuthError(code, customMessage, null, cancelled);
        for (int i = 0; i < pendingCredentialsRequests.size(); ) {
            if (sku.equals(pendingCredentialsRequests.get(i))) {
                AuthCompletionHandler handler = (AuthCompletionHandler) pendingCredentialsRequests.get(i + 1);
                pendingCredentialsRequests.remove(i);
                pendingCredentialsRequests.remove(i);
                handler.run(sku, null, null, null, error);
            } else
                i += 2;
        }
    }
}
