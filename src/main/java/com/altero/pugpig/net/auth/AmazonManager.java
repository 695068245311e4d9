/*
 * Wraps the Amazon in-app purchasing SDK as a single listener that keeps, in memory, the store
 * user id, marketplace, prices and receipts keyed by SKU. Requests go out through
 * PurchasingService and their answers arrive in the listener callbacks, which update these caches
 * and post a change notification so authorisers can react. At startup it asks for user data, and a
 * successful answer starts a full receipt sync. Each purchase records its request id, so that the
 * answer can be matched to its SKU and, for subscriptions, to the parent SKU.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static com.altero.pugpig.util.PPLog.Log;

/**
 * The one listener of the Amazon in-app purchasing SDK. It caches the user id, product prices and
 * receipts per SKU, and posts "KGAuthChangeNotification" (object: this manager) after purchases
 * and restores, with the PurchaseResponse as "extra".
 */
public class AmazonManager implements PurchasingListener {

    /** null until the store answered; TRUE for a live store, FALSE when it answered without a user. */
    static Boolean storeIsAvailableFlag = null;

    private static AmazonManager sharedInstance;

    private String userId;
    private String marketplace;
    private final Map<String, String> prices = new HashMap<String, String>();
    private final Map<String, Receipt> receipts = new HashMap<String, Receipt>();
    /** Subscription term SKU to its parent SKU, so a term receipt also counts for the parent. */
    private final Map<String, String> parentSkus = new HashMap<String, String>();
    /** Purchase request id to [sku, parent sku or null]. */
    private final Map<String, String[]> pendingPurchases = new HashMap<String, String[]>();

    /**
     * Synchronized so that only one instance is ever registered with the SDK; the user data
     * request starts the chain that ends in a receipt sync.
     */
    public static synchronized AmazonManager registerInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AmazonManager();
            PurchasingService.registerListener(Application.context(), sharedInstance);
            PurchasingService.getUserData();
        }
        return sharedInstance;
    }

    /**
     * Keys are provider, identifier (left out when null), type and extra (left out when null);
     * AmazonAuthorisation reads identifier, type and extra.
     */
    public static Dictionary buildNotificationDictionary(Authorisation.ChangeType type, String productId, Object extra) {
        Dictionary dictionary = new Dictionary();
        dictionary.setObject("Amazon", "provider");
        if (productId != null) dictionary.setObject(productId, "identifier");
        dictionary.setObject(type, "type");
        if (extra != null) dictionary.setObject(extra, "extra");
        return dictionary;
    }

    public String price(String sku) {
        return sku == null ? null : prices.get(sku);
    }

    public boolean hasPurchased(String sku) {
        Receipt receipt = sku == null ? null : receipts.get(sku);
        // A cancelled receipt counts as not purchased.
        return receipt != null && !receipt.isCanceled();
    }

    public boolean isLoggedIn() {
        return userId != null;
    }

    public String tokenForSku(String sku) {
        Receipt receipt = sku == null ? null : receipts.get(sku);
        // The receipt id is returned even for a cancelled receipt; it is the token sent to the
        // validation endpoint.
        return receipt == null ? null : receipt.getReceiptId();
    }

    public String activeUserId() {
        return userId;
    }

    public String marketplace() {
        return marketplace;
    }

    public void fetchProductData(Collection<String> skus) {
        // Only SKUs without a cached price are asked for; nulls are dropped, and an empty set
        // sends no request.
        HashSet<String> wanted = new HashSet<String>();
        for (String sku : skus)
            if (sku != null && !prices.containsKey(sku))
                wanted.add(sku);
        if (!wanted.isEmpty())
            PurchasingService.getProductData(wanted);
    }

    public void purchase(String sku) {
        startPurchase(sku, null);
    }

    public void subscribe(String sku, String parentSku) {
        startPurchase(sku, parentSku);
    }

    /**
     * Records the term-to-parent link so that later receipts for the term also count for the
     * parent.
     */
    public void registerSubscriptionSku(String sku, String parentSku) {
        if (sku != null && parentSku != null)
            parentSkus.put(sku, parentSku);
    }

    private void startPurchase(String sku, String parentSku) {
        registerSubscriptionSku(sku, parentSku);
        // The request id is what links the later onPurchaseResponse to this SKU; with no id, that
        // answer falls back to the receipt's SKU.
        RequestId requestId = PurchasingService.purchase(sku);
        Log("AmazonManager: purchase %s (%s)", sku, requestId);
        if (requestId != null)
            pendingPurchases.put(requestId.toString(), new String[] { sku, parentSku });
    }

    private void addReceipt(Receipt receipt) {
        // Files one receipt under its SKU, its term SKU and any registered parent. E.g. after
        // registerSubscriptionSku("m1", "m"), a receipt with term SKU m1 is stored under m1 and
        // also under m, so hasPurchased("m") is true.
        if (receipt == null)
            return;
        if (receipt.getSku() != null)
            receipts.put(receipt.getSku(), receipt);
        if (receipt.getTermSku() != null)
            receipts.put(receipt.getTermSku(), receipt);
        String parent = parentSkus.get(receipt.getSku());
        if (parent == null && receipt.getTermSku() != null)
            parent = parentSkus.get(receipt.getTermSku());
        if (parent != null)
            receipts.put(parent, receipt);
    }

    // PurchasingListener

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log("AmazonManager: onUserDataResponse %s", response.getRequestStatus());
        // A user id marks the store as live and starts a receipt sync from the beginning; any
        // other answer clears the user and marks the store as having answered without one.
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL && response.getUserData() != null) {
            userId = response.getUserData().getUserId();
            marketplace = response.getUserData().getMarketplace();
            storeIsAvailableFlag = Boolean.TRUE;
            PurchasingService.getPurchaseUpdates(true);
        } else {
            userId = null;
            storeIsAvailableFlag = Boolean.FALSE;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Log("AmazonManager: onProductDataResponse %s", response.getRequestStatus());
        // Prices are cached per SKU and a restore-type change is posted with the product response
        // as extra; a failed lookup posts nothing.
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            for (Product product : response.getProductData().values())
                prices.put(product.getSku(), product.getPrice());
            NotificationCenter.postNotification("KGAuthChangeNotification", this,
                    buildNotificationDictionary(Authorisation.ChangeType.restore, null, response));
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Removing the entry keeps pendingPurchases from growing; the SKU comes from the recorded
        // request, or from the receipt when the id is unknown.
        String[] pending = response.getRequestId() == null ? null : pendingPurchases.remove(response.getRequestId().toString());
        String sku = pending != null ? pending[0] : (response.getReceipt() != null ? response.getReceipt().getSku() : null);
        boolean isSubscription = pending != null && pending[1] != null;
        Log("AmazonManager: onPurchaseResponse %s %s", sku, response.getRequestStatus());

        Authorisation.ChangeType type = Authorisation.ChangeType.error;
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                if (response.getUserData() != null)
                    userId = response.getUserData().getUserId();
                addReceipt(response.getReceipt());
                // The receipt is stored and reported as fulfilled before the notification goes
                // out.
                PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                type = isSubscription ? Authorisation.ChangeType.subscribe : Authorisation.ChangeType.purchase;
                break;
            case ALREADY_PURCHASED:
                // The receipt comes back through the purchase updates
                PurchasingService.getPurchaseUpdates(true);
                break;
            default:
                break;
        }

        // Posted for every status, with type error unless the purchase succeeded, so listeners
        // also hear about failures and ALREADY_PURCHASED.
        NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(type, sku, response));
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log("AmazonManager: onPurchaseUpdatesResponse %s", response.getRequestStatus());
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
            return;

        if (response.getUserData() != null)
            userId = response.getUserData().getUserId();

        for (Receipt receipt : response.getReceipts())
            addReceipt(receipt);

        // Receipts come in pages: further pages are fetched without a reset, and the restore
        // change is posted only after the last page.
        if (response.hasMore())
            PurchasingService.getPurchaseUpdates(false);
        else
            NotificationCenter.postNotification("KGAuthChangeNotification", this,
                    buildNotificationDictionary(Authorisation.ChangeType.restore, null, response));
    }
}
