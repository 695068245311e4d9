/*
 * Puts up to three store-specific authorisations (Amazon, Google Play and a test store) behind one
 * Authorisation. Callers register stores with the add methods. Credential, key and pricing calls
 * ask findStoreToBuyFrom for a single store and forward to it. That choice is cached in a static
 * field shared by all instances once a store is found. Purchase checks instead ask each registered
 * store in turn. getTransactionId needs no store choice because it inspects the receipt object's
 * type. When no store is chosen, calls return null, 0 or false, and credential requests fail with
 * code -1.
 */
package com.altero.pugpig.net.auth;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.amazon.device.iap.model.PurchaseResponse;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.Purchase;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;

import static com.altero.pugpig.util.PPLog.Log;

public class KGMultipleStoreAuthorisation implements Authorisation {

    /**
     * Each stays null until its add method succeeds. A constructor exception is only logged,
     * leaving the field null.
     */
    protected Authorisation amazonAuthorisation;
    protected Authorisation googleAuthorisation;
    protected Authorisation testStoreAuthorisation;

    enum Store {
        UNDEFINED,
        AMAZON_STORE,
        GOOGLE_STORE,
        TEST_STORE
    }

    /**
     * Static, so once a store is found it holds for every instance. UNDEFINED is never stored, so
     * detection reruns on each call until a store is found.
     */
    static Store storeToBuyFrom = Store.UNDEFINED;

    public void addGoogle(String endPoint, String sku) {

        // The public key and test mode are set statically before the Google authorisation is
        // constructed.
        GoogleAuthorisation.setPublicKey(PPConfig.sharedConfig().googlePlayPublicKey());
        try {
            GoogleAuthorisation.setTestMode(PPConfig.isDevelopmentMode());
            googleAuthorisation = new GoogleAuthorisation(endPoint, sku, DeviceIdentity.deviceIdentity());

        } catch (Exception e) {
            Log("KGMultipleStoreAuthorisation: addGoogle: %s", e.getLocalizedMessage());
        }
    }

    public void addAmazon(String endPoint, String sku) {

        try {
            amazonAuthorisation = new AmazonAuthorisation(endPoint, sku, DeviceIdentity.deviceIdentity());

        } catch (Exception e) {
            Log("KGMultipleStoreAuthorisation: addAmazon: %s", e.getLocalizedMessage());
        }
    }

    public void addTestStore(String endPoint, String sku) {

        // endPoint is unused; the test store takes only the SKU.
        testStoreAuthorisation = new TestStoreAuthorisation(sku);
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {

        boolean hasPurchased;
        try {
            // Stores are asked in order Amazon, Google, then test, returning on the first
            // positive. Amazon and Google exceptions are swallowed and read as not purchased so
            // later stores are still asked; the test store call is not wrapped.
            hasPurchased = amazonAuthorisation != null && amazonAuthorisation.hasPurchasedProductIdentifier(productIdentifier);
            if (hasPurchased)
                return true;
        } catch (Exception e) {
        }

        try {
            hasPurchased = googleAuthorisation != null  && googleAuthorisation.hasPurchasedProductIdentifier(productIdentifier);
            if (hasPurchased)
                return true;
        } catch (Exception e) {
        }

        if (testStoreAuthorisation != null)
            return testStoreAuthorisation.hasPurchasedProductIdentifier(productIdentifier);

        return false;
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler) {
        // Each case forwards to its store field without a null check; an undetermined store fails
        // with code -1.
        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                Log("KGMultipleStoreAuthorisation Amazon item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
                amazonAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, handler);
                break;

            case GOOGLE_STORE:
                Log("KGMultipleStoreAuthorisation Google item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
                googleAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, handler);
                break;
            case TEST_STORE:
                Log("KGMultipleStoreAuthorisation TestStore item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
                testStoreAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, handler);
                break;
            default:
                handler.run(productIdentifier, null, null, null, new AuthError(-1));
        }
    }

    @Override
    public String key() {
        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                return amazonAuthorisation != null ? amazonAuthorisation.key() : null;

            case GOOGLE_STORE:
                return googleAuthorisation != null ? googleAuthorisation.key() : null;

            case TEST_STORE:
                return testStoreAuthorisation != null ? testStoreAuthorisation.key() : null;

            case UNDEFINED:
            default:
                return null;
        }
    }


    private Store setStoreToBuyFrom(Store s){
        storeToBuyFrom = s;
        return storeToBuyFrom;
    }

    /**
     * Detection order: cached choice, the app_store string resource, the test store in development
     * mode, the installing package, Amazon reporting available, Google reporting available, Amazon
     * reporting explicitly unavailable, then Google in development mode.
     */
    Store findStoreToBuyFrom() {

        // Store already determined, so return this value
        if (storeToBuyFrom != Store.UNDEFINED)
            return storeToBuyFrom;


        // Check if we've assigned an app_store value in strings.xml
        final Resources res = Application.context().getResources();
        String appStore = res.getString(R.string.app_store);
        // The resource decides without checking that the matching authorisation was added.
        if (appStore.equals("amazon"))
            return setStoreToBuyFrom(Store.AMAZON_STORE);

        if (appStore.equals("googleplay"))
            return setStoreToBuyFrom(Store.GOOGLE_STORE);

        // Check if test mode has been set
        if (testStoreAuthorisation != null && PPConfig.isDevelopmentMode()) {
            Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : TestStoreAuthorisation active");
            return setStoreToBuyFrom(Store.TEST_STORE);
        }
        // Check if we're installed via either Google or Amazon marketplace
        Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : checking for package installer reference");
        try {
            final PackageManager pkgManager = Application.context().getPackageManager();
            // Compares the installer with the Google Play Store and Amazon Appstore package names.
            // A match counts only if that store's authorisation exists. Any exception falls
            // through to the availability checks.
            final String installer = pkgManager.getInstallerPackageName( Application.context().getPackageName() ) ;

            if ( "com.android.vending".equals( installer ) && googleAuthorisation != null) {
                Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available (via package)");
                return setStoreToBuyFrom(Store.GOOGLE_STORE);
            }

            if ( "com.amazon.venezia".equals( installer ) && amazonAuthorisation != null){
                Log("KGMultipleStoreAuthorisation : AmazonAuthorisation store is available (via package)");
                return setStoreToBuyFrom(Store.AMAZON_STORE);
            }
        } catch (Exception e) {
            // do nothing, just fallthrough
        }


        // Declared outside the Amazon block so the later sandbox check can tell an explicit FALSE
        // from no answer (null).
        Boolean isStoreAvailable = null;

        if (amazonAuthorisation != null) {
            do {
                try {
                    // Only these two concrete types report availability; any other Amazon
                    // authorisation leaves the value null.
                    if (amazonAuthorisation instanceof AmazonAuthorisation) {
                        isStoreAvailable = ((AmazonAuthorisation)amazonAuthorisation).storeIsAvailable();
                    }

                    if (amazonAuthorisation instanceof AmazonSubscriptionAuthorisation)
                        isStoreAvailable = ((AmazonSubscriptionAuthorisation)amazonAuthorisation).storeIsAvailable();


                    if (Boolean.TRUE.equals(isStoreAvailable)) {
                        Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation store is available");
                        return setStoreToBuyFrom(Store.AMAZON_STORE);
                    }

                } catch (Exception e) {
                }
            } while (false);
        }

        if (googleAuthorisation != null) {

            // Unlike the Amazon check, this cast and call are not inside a try, so their
            // exceptions reach the caller.
            Boolean isGoogleStoreAvailable = ((GoogleAuthorisation)googleAuthorisation).storeIsAvailable();

            if (Boolean.TRUE.equals(isGoogleStoreAvailable)) {
                Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available");
                return setStoreToBuyFrom(Store.GOOGLE_STORE);
            }
        }


        // Amazon is still chosen when it explicitly reported FALSE, logged as sandbox mode; a null
        // report does not qualify.
        if (amazonAuthorisation != null && Boolean.FALSE.equals(isStoreAvailable)) {
            Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation (sandbox mode)");
            return setStoreToBuyFrom( Store.AMAZON_STORE);
        }


        if (googleAuthorisation != null && PPConfig.isDevelopmentMode()) {
            Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation (sandbox mode)");

            return setStoreToBuyFrom(Store.GOOGLE_STORE);
        }

        Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : no store found");

        // Returned without caching, so the next call detects again.
        return Store.UNDEFINED;
    }

    // Returns price if set, null otherwise
    public String price( String productId) {

        String price = null;

        // An UNDEFINED store matches no case and leaves price null.
        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                if (amazonAuthorisation != null)
                    price = ((AmazonAuthorisation) amazonAuthorisation).price(productId);

                break;
            case GOOGLE_STORE:
                if (googleAuthorisation != null)
                    price = ((GoogleAuthorisation) googleAuthorisation).price(productId);
                break;
            case TEST_STORE:
                if (testStoreAuthorisation != null)
                    price = ((TestStoreAuthorisation) testStoreAuthorisation).price(productId);
                break;
        }

        return price;
    }

    public double getPriceValue(String productId) {
        // Amazon has no numeric price here, so it and UNDEFINED both yield 0.
        double priceValue = 0;
        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                break;
            case GOOGLE_STORE:
                if (googleAuthorisation != null)
                    priceValue = ((GoogleAuthorisation) googleAuthorisation).priceValue(productId);
                break;
            case TEST_STORE:
                priceValue = testStoreAuthorisation != null ? ((TestStoreAuthorisation) testStoreAuthorisation).priceValue(productId) : 0;
                break;
        }

        return priceValue;
    }

    public String getPriceCurrency(String productId) {

        String priceCurrency = null;

        switch (findStoreToBuyFrom()){
            case AMAZON_STORE:
                // Amazon returns an empty string rather than null; only an undetermined store
                // gives null.
                priceCurrency = ""; // assume UNKNOWN/BLANK
                break;
            case GOOGLE_STORE:
                if (googleAuthorisation != null)
                    priceCurrency = ((GoogleAuthorisation) googleAuthorisation).priceCurrency(productId);
                break;
            case TEST_STORE:
                if (testStoreAuthorisation != null)
                    priceCurrency = ((TestStoreAuthorisation) testStoreAuthorisation).priceCurrency(productId);
                break;
        }

        return priceCurrency;
    }

    // Returns transaction id if set, null otherwise
    public String getTransactionId(Object nativeObject) {

        String transactionId = null;
        // Works by the object's type alone: an Amazon PurchaseResponse gives its receipt id, a
        // Google Purchase its order id, and anything else, including null, gives null.
        if (nativeObject instanceof PurchaseResponse) {
            PurchaseResponse pr = (PurchaseResponse) nativeObject;
            transactionId = pr.getReceipt().getReceiptId();
        } else if (nativeObject instanceof Purchase) {
            Purchase pr = (Purchase) nativeObject;
            transactionId = pr.getOrderId();
        }

        return transactionId;
    }

    public boolean canPurchaseProductIdentifier(String productId) {
        // False when no store is determined or the chosen store's authorisation is missing.
        boolean can = false;
        switch (findStoreToBuyFrom()){
            case AMAZON_STORE:
                if (amazonAuthorisation != null)
                    can = ((AmazonAuthorisation) amazonAuthorisation).canPurchaseProductIdentifier(productId);
                break;
            case GOOGLE_STORE:
                if (googleAuthorisation != null)
                    can = ((GoogleAuthorisation) googleAuthorisation).canPurchaseProductIdentifier(productId);
                break;
            case TEST_STORE:
                if (testStoreAuthorisation != null)
                    can = ((TestStoreAuthorisation) testStoreAuthorisation).canPurchaseProductIdentifier(productId);
                break;
        }
        return can;
    }
}
