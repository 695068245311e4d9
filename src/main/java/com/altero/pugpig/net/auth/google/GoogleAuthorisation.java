/*
 * Sells and unlocks content through Google Play in-app billing, then exchanges each purchase
 * receipt for access credentials from a receipt-checking server. Callers queue credential requests
 * as sku and handler pairs. processPendingCredentialRequests works only on the head of the queue:
 * it either starts a purchase flow or, once the item is owned, sends the receipt to the server.
 * Both paths finish by answering every queued handler for that sku and then running the queue
 * again. One static IabHelper and one static Inventory are shared by all instances, and a purchase
 * or inventory query waits until the helper has finished setup and has no async operation in
 * progress. setPublicKey must be called before any instance is constructed.
 */
package com.altero.pugpig.net.auth.google;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GoogleAuthorisation implements Authorisation
{
	/**
	 * Created lazily by connectToGooglePlay and shared by every instance, so disposing it affects
	 * all of them.
	 */
	static IabHelper 				mHelper;
	/**
	 * Holds the prices, purchases and already-looked-up SKUs, and persists across reconnects
	 * because it is static.
	 */
	static Inventory				inventory = new Inventory();						// IAP inventory
	static boolean					fetchingInventory = false;							// True when we are in the process of fetching the Inventory (to avoid concurrent requests)
	static int						requestCode = 1000;									// When a purchase is made, this tag gets incremented and saved against the SKU being purchased
	static String 					base64EncodedPublicKey;
	/**
	 * Stays null until the setup callback reports a result, so storeIsAvailable can return true,
	 * false or null (not yet known).
	 */
	static Boolean					storeIsAvailableFlag = null;
	static boolean 					testMode = false;

	/**
	 * The list always holds an even number of entries, and the handler for the sku at an even
	 * index i sits at i+1.
	 */
	ArrayList						pendingCredentialsRequests = new ArrayList();		// A list of requests for credentials, stored as a flat list of [sku, completionHandler, sku...]
	/**
	 * Holds an entry from just before a purchase flow is launched until that purchase fails or its
	 * receipt check finishes; while an entry exists, no second flow is launched for that sku.
	 */
	Map<Integer, String>  			developerPayloads = new HashMap<Integer, String>();	// Maps purchase request codes to the SKU being purchased

	
	/*
	 * This listener is for all purchase completion actions.
	 * 
	 * If the purchase was successful we will have a Purchase object.
	 * Otherwise we look up the SKU from the requestCode, which we
	 * stored against the SKU when launching the purchase.
	 */
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// A successful purchase carries its own sku, while a failed one is identified only by the
		// request code it was launched with. Whatever the outcome, a KGAuthChangeNotification is
		// posted and the queue is run again, so a fresh purchase then goes on to receipt
		// validation.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			String 		sku = null;
			ChangeType	type = ChangeType.error;
			
			if (purchase != null)
				sku = purchase.getSku();
			else 
				if (developerPayloads != null)
				{
					if (developerPayloads.containsKey(result.getRequestCode()))
						sku = developerPayloads.get(result.getRequestCode());
				}
			
			if (result.isFailure())
			{
				IabHelper.logError(result.getMessage());
				
				// Each store response code is turned into an AuthError code and a cancelled flag
				// for the waiting handlers. processErrorMessage also drops the payload entry, so
				// the sku can be bought again later.
				switch (result.getResponse())
				{
				case(-1005):
					// Reported as cancelled with -3, the same code a PurchaseCancelled status from
					// the server produces.
					processErrorMessage(result.getRequestCode(), -3, null, true);
					break;
                case(7):
					processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_error_item_already_owned", "You already own this item."), false);

					// All good, but we should refresh the purchases
					fetchInventory(true);
                	break;
                case(2):
                	processErrorMessage(result.getRequestCode(), -2, null, false);
                	break;
                case(1):
                	processErrorMessage(result.getRequestCode(), -3, null, true);
                	break;
				case(4):
					processErrorMessage(result.getRequestCode(), -5, null, false);
					break;
               	default:
               		// In test mode, a refunded test item cannot be purchased again until
               		// it has been consumed, so consume it here.
               		if (testMode && "android.test.refunded".equals(sku))
               			deleteTestPurchase("android.test.purchased");
               		processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The store did not complete this purchase."), false);
               		break;
				}
			} 
			else 
				if (!verifyDeveloperPayload(purchase)) 
				{
					IabHelper.logError("Error purchasing. Authenticity verification failed.");
					processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_verify_failed", "We could not verify this purchase."), false);
				} 
				else 
				{
					// The payload entry is left in place here and is removed only when
					// validateAccess finishes, so the queue cannot launch a second flow for this
					// sku meanwhile.
					if (developerPayloads.containsKey(result.getRequestCode()))
					{
						sku = developerPayloads.get(result.getRequestCode());
						type = subscriptionMode() ? ChangeType.subscribe : ChangeType.purchase;
						// Adding the purchase here makes hasPurchasedProductIdentifier true on the
						// next queue pass, which sends the receipt to the server.
						inventory.addPurchase(purchase);
					} else
					{
						IabHelper.logError(StringUtils.machineFormat("Unknown payload: %d", result.getRequestCode()));
						processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The purchase data could not be verified."), false);
					}
				}

			Dictionary dict = buildNotificationDictionary(type, sku, purchase);
			dict.setObject(result, "google_iab_result");
			NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, dict);			
			processPendingCredentialRequests();
		}
	};
	
	// The receipt verifier
	String authEndPoint;
	String skuPrefix;
	
	GoogleAuthorisation()
	{
		
	}
	
	/**
	 * The endpoint becomes a format string with three %s slots filled in order by validateAccess.
	 * For example, endpoint E with uuid "abc" gives E?sku=%s&sig=%s&data=%s&uuid=abc, and an empty
	 * or null uuid adds nothing.
	 */
	public GoogleAuthorisation(String authEndPoint, String identifier, String uuid)
	{
		if (base64EncodedPublicKey == null)
			throw new InstantiationError("GoogleAuthorisation.setPublicKey() must be set to your base64 encoded key before creating any GoogleAuthorisation objects.");
		this.authEndPoint = authEndPoint + "?sku=%s&sig=%s&data=%s";
		
		if (uuid != null)
			try 
			{
				if (uuid.length() != 0)
					this.authEndPoint = this.authEndPoint + "&uuid=" + URLEncoder.encode(uuid, "UTF-8");
			} catch(UnsupportedEncodingException ex) {}


		// in-app purchase stuff
		this.skuPrefix = consistentProductId(identifier);
		
		// Connecting here starts the asynchronous setup, which ends by fetching the inventory.
		connectToGooglePlay();

		// Each of these events triggers fetchInventory, which only queries SKUs not already looked
		// up.
		NotificationCenter.addObserver(this, "fetchInventory", Application.DidFinishLaunchingNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", Application.WillEnterForegroundNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", Application.DidBecomeActiveNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", DocumentManager.OPDSChangedNotification, null);
		NotificationCenter.addObserver(this, "disconnectFromGooglePlay", Application.WillTerminateNotification, null);

		// The Document Manager notification here is so we can update the in-app
		// purchases within our own lists of documents.
		
		if (!subscriptionMode())
			NotificationCenter.addObserver(this, "fetchInventory", DocumentManager.OPDSChangedNotification, null);
			
	}
	
	/**
	 * Must be called before the constructor, which throws InstantiationError while the key is
	 * null.
	 */
	public static void setPublicKey(String key)
	{
		base64EncodedPublicKey = key;
	}

	/**
	 * Only SKUs under this instance's prefix can count as purchased. With prefix "mag",
	 * "MAG.Issue1" is lowercased to "mag.issue1", matches, and is looked up in the shared
	 * inventory, while "other.issue1" returns false.
	 */
	@Override
	public boolean hasPurchasedProductIdentifier(String sku)
	{	
		sku = consistentProductId(sku);

		if (sku.startsWith(skuPrefix))
		{
			Purchase purchase = inventory.getPurchase(sku);
			return purchase != null && verifyDeveloperPayload(purchase);
		}
		else
			return false;
	}
	
	/**
	 * Answers true only after an inventory query has returned store details for the SKU.
	 */
	public boolean canPurchaseProductIdentifier(String sku)
	{
		sku = consistentProductId(sku);
		return inventory.getSkuDetails(sku) != null;
	}
	
	/**
	 * The call is answered at once with AuthError(-1) for a foreign SKU, and otherwise is queued
	 * as a pair. The queue is started only if it is not already being processed, so a request made
	 * mid-purchase waits its turn.
	 */
	@Override
	public void requestCredentialsForProductIdentifier(String sku, AuthCompletionHandler handler)
	{
		connectToGooglePlay();
		sku = consistentProductId(sku);
		
		if (!sku.startsWith(skuPrefix))
			handler.run(sku, null, null, null, new AuthError(-1));
		else {
			pendingCredentialsRequests.add(sku);
			pendingCredentialsRequests.add(handler);
			
			if(!processingRequests)
				processPendingCredentialRequests();
		}
	}

    public String price(String sku)
    {
        return inventory.getPrice(consistentProductId(sku));
    }

    public double priceValue(String sku)
    {
        return inventory.getPriceValue(consistentProductId(sku));
    }

    public String priceCurrency(String sku)
    {
        return inventory.getPriceCurrency(consistentProductId(sku));
    }

	/**
	 * Static, so the hosting activity can forward results even before any instance exists, and it
	 * returns false when there is no helper or the helper cannot take the result.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mHelper == null) 
			return false;
		
		// Setup is not done, so the helper cannot handle the result itself
		if (!mHelper.mSetupDone && mHelper.mRequestCode == requestCode)
		{
			if (mHelper.mPurchaseListener != null)
			{
				// Report the pending purchase as failed so it is not left waiting
				IabHelper.logError("mHelper.mPurchaseListener needs to be handled despite setup not done");
				mHelper.mPurchaseListener.onIabPurchaseFinished(new IabResult(requestCode, -1002, "Null data in IAB result"), null);
			}

			return false;
		}
		
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

    // ---------------------------------------------------------------- PRIVATE METHODS --------------------------------------------------------

	int newDeveloperPayload()
	{
		requestCode += 1;
		return requestCode;
	}
	
	/**
	 * This is a reverse lookup over developerPayloads that returns 0 when the sku has no entry.
	 */
	int getDeveloperPayload(String sku)
	{
		for (int rc : developerPayloads.keySet())
			if (developerPayloads.get(rc).equals(sku))
				return rc;
		
		return 0;
	}
	
	/**
	 * True while the queue is being worked on, and cleared only when the queue is found empty or
	 * by cleanUpAuthReferences.
	 */
	boolean processingRequests;
	
	void processPendingCredentialRequests()
	{
	    //Setup may not be complete, or another async operation may be in progress - so we try again in 0.2 seconds
	    Dispatch.cancelPreviousPerformRequestsWithSelector(this, "processPendingCredentialRequests", null);
	    
	    if (!isHelperReady())
	    {
	        Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
	        return;
	    }
	    
	    if (pendingCredentialsRequests.size() > 0)
	    {
	        String sku = (String)pendingCredentialsRequests.get(0);
	        processingRequests = true;
	        
	        // In subscription mode, ownership is checked on the prefix SKU, which stands for the
	        // subscription covering every item.
	        if (hasPurchasedProductIdentifier(subscriptionMode() ? skuPrefix : sku))
	        	validateAccess(sku);
	        else {
	        	// This part is about taking purchases
	        	if (!developerPayloads.containsValue(sku))
	        		if (isHelperReady())
	        		{
		        		Integer rc = newDeveloperPayload();
		        		developerPayloads.put(rc, sku);
		        		// The request code is passed both as the flow's request code and, as text,
		        		// as its developer payload.
		        		mHelper.launchPurchaseFlow(Application.topViewController(), sku, subscriptionMode() ? "subs" : "inapp", rc, mPurchaseFinishedListener, rc.toString(), viewResultListener);
	        		}
	        }
	    } else {
	    	processingRequests = false;
	    }
	}

	/**
	 * This does nothing when the request code is unknown, for example when the entry was already
	 * cleared by cleanUpAuthReferences.
	 */
	void processErrorMessage(int requestCode, int errorCode, String errorMessage, boolean cancelled)
	{
		if (developerPayloads.containsKey(requestCode))
		{
			String sku = developerPayloads.get(requestCode);
			sendFailedNotifications(sku, errorCode, errorMessage, cancelled);
			developerPayloads.remove(requestCode);
		}
	}

    
    /**
     * The purchase's signature and original JSON are sent to the receipt endpoint, and the XML
     * reply is parsed for credentials. Once the reply is handled, the payload entry is removed and
     * the queue moves on.
     */
    void validateAccess(final String identifier)
    {
        final String sku = consistentProductId(identifier);
        
        try
        {
        	Purchase purchase = inventory.getPurchase(subscriptionMode() ? skuPrefix : sku);
        	String signature = purchase.getSignature();
        	String data = purchase.getOriginalJson();
        	// This must be read before the asynchronous request, because the callback uses it
        	// after the queue may have changed.
        	final int rc = getDeveloperPayload(sku);
        	URL url = URLUtils.URLWithString(String.format(authEndPoint, URLEncoder.encode(sku, "UTF-8"), URLEncoder.encode(signature, "UTF-8"), URLEncoder.encode(data, "UTF-8")));
	        
			// The log line uses placeholders instead of the real signature and receipt data.
			IabHelper.logNote("GoogleAuth RequestCredentials %s", String.format(authEndPoint, sku, "[SIGNATURE]", "[SIGNED DATA]"));

	        new AsynchronousDownloader(new URLRequest(url), new AsynchronousDownloadCompletionHandler(){

				@Override
				public void run(URLResponse response, byte[] data,
						Exception exception)
				{
		            boolean success = false;
		            String userID = null;
		            String password = null;
		            String errorMessage = null;
		            Dictionary headers = null;
		            int errorCode = -1;

		        	
		            if(data != null && exception == null)
		            {
		            	// The response carries credentials, so only its size is logged
		            	IabHelper.logNote("GoogleAuth RequestedCredentials: %d bytes", data.length);

		            	XMLDOMParser parser = new XMLDOMParser(data);
		                // A top-level error element is checked first, and the one nested under
		                // credentials is used only when it is absent.
		                String errorStatus = parser.stringFromQuery("/error/@status");
                        if (errorStatus == null)
                            errorStatus = parser.stringFromQuery("/credentials/error/@status");
		                
		                errorMessage = parser.stringFromQuery("/credentials/error/@message");
                        if (errorStatus != null && errorStatus.length() > 0) 
						{
							if (errorStatus.equalsIgnoreCase("PurchaseCancelled"))
								errorCode = -3;
							else if (errorStatus.equalsIgnoreCase("SubscriptionExpired"))
								errorCode = -4;
						}

                        userID = parser.stringFromQuery("/credentials/userid");
                        password = parser.stringFromQuery("/credentials/password");
                        headers = parser.dictionaryFromQuery("/credentials/header", "@name");

                        // Success needs either both a non-empty userid and password, or at least
                        // one named header. For example, a reply with only a header named X and no
                        // userid still succeeds.
                        success = (userID != null && password != null && userID.length() > 0 && password.length() > 0)
                                || (headers != null && headers.count() > 0);
		            }
		            else
		            {
		            	success = false;
		            	IabHelper.logNote("GoogleAuth RequestedCredentials error: %s", exception != null ? exception.getLocalizedMessage() : "(null)");
		            	// -2 marks a transport failure, as opposed to a reply the server sent
		            	// back.
		            	errorCode = -2;
		            }
		            
		            if (success) 
		            	sendSuccessfulNotifications(sku, userID, password, headers);
		            else
		            {
						sendFailedNotifications(sku, errorCode, errorMessage, false);
			            // Every waiting handler for the sku is failed before this notification is
			            // posted.
			            NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, buildNotificationDictionary(ChangeType.error, identifier, null));
		            }
		            
		            developerPayloads.remove(rc);
		            processPendingCredentialRequests();
				}
	        });
        } catch (UnsupportedEncodingException e) {}
    }

    void sendSuccessfulNotifications(String sku, String loginID, String password, Dictionary headers)
    {
        // All pairs matching the sku are answered. After each match, the two removals at index i
        // drop the sku and its handler, and i -= 2 makes the loop look at index i again. For
        // example, with [a,h1,b,h2,a,h3] and sku a, the list ends as [b,h2].
        for(int i=0; i<pendingCredentialsRequests.size(); i+=2)
        {
            String requestSku = (String)pendingCredentialsRequests.get(i);
            if(requestSku.equals(sku))
            {
                AuthCompletionHandler handlerBlock = (AuthCompletionHandler) pendingCredentialsRequests.get(i+1);
                handlerBlock.run(requestSku, loginID, password, headers, null);
                pendingCredentialsRequests.remove(i);
                pendingCredentialsRequests.remove(i);
                i -= 2;
            }
        }

    }

    /**
     * Uses the same removal walk as sendSuccessfulNotifications, but every handler receives the
     * same AuthError.
     */
    void sendFailedNotifications(String sku, int errorCode, String errorMessage, boolean cancelledByUser)
    {
    	AuthError error = new AuthError(errorCode, errorMessage, null, cancelledByUser);
        
        for(int i=0; i<pendingCredentialsRequests.size(); i+=2)
        {
            String requestSku = (String)pendingCredentialsRequests.get(i);
            if(requestSku.equals(sku))
            {
                AuthCompletionHandler handlerBlock = (AuthCompletionHandler) pendingCredentialsRequests.get(i+1);
                handlerBlock.run(requestSku, null, null, null, error);
                pendingCredentialsRequests.remove(i);
                pendingCredentialsRequests.remove(i);
                i -= 2;
            }
        }
    }
    
    /**
     * This no-argument form is the one the notification observers and delayed retries call.
     */
    void fetchInventory()
    {
    	fetchInventory(false);
    }
    
	/**
	 * Only SKUs not yet looked up are queried, so repeated notifications cost nothing once the
	 * inventory is current. A full refresh first empties the lookup list, which makes every
	 * relevant SKU be queried again.
	 */
	void fetchInventory(boolean fullInventory)
	{
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "fetchInventory", null);

		// If we are doing a full reset, then flush our SkuLookup store.
		if (fullInventory)
			inventory.mSkuLookups = new ArrayList<String>();
			
		connectToGooglePlay();
		
		// While setup is unfinished, another async operation is running, or a query is already
		// out, the fetch is retried after 0.2 seconds.
		if (!isHelperReady() || fetchingInventory)
		{
			Dispatch.performSelectorAfterDelay(this, "fetchInventory", null, 0.2f);
			return;
		}
		
		final ArrayList docSkus = new ArrayList();
		final ArrayList subSkus = new ArrayList();
		
		IabHelper.logDebug("GoogleAuthorisation: fetchInventory: %s refresh: %s", skuPrefix, fullInventory ? "Y" : "N");
		
		if (subscriptionMode())
		{
			if (!inventory.hasSku(skuPrefix))
				subSkus.add(skuPrefix);
		} 
		else 
		{
			// For each of the opdses that are loaded, look for the skuPrefix
			for (Document document : DocumentManager.sharedManager().documents())
			{
				// consistentProductId passes null through, which the next check skips.
				String sku = consistentProductId(document.productIdForAuthoriser(this));
				
				IabHelper.logDebug("GoogleAuthorisation: fetchInventory: storeProductId: %s", sku);

				if (sku == null)
					continue;

				if (sku.startsWith(skuPrefix))
				{
					if (!inventory.hasSku(sku))
					{
						// Only request SKUs for documents that require authorisation
						if (document.requiresAuthorisation())
							docSkus.add(sku);
					}
				}
			}
		}

		
		// If we have already retrieved the inventory and we are up to date, bomb out and don't ask for any more
		if (inventory.mSkuLookups.size() != 0 && subSkus.size() == 0 && docSkus.size() == 0)
			return;
		
		fetchingInventory = true;

		if (inventory.mSkuLookups.size() == 0)
			IabHelper.logDebug("Fetching inventory for purchases");

		if (subSkus.size() > 0)
			IabHelper.logDebug(String.format(Locale.US, "Fetching inventory for subscription: %s", subSkus.get(0)));
		
		if (docSkus.size() > 0)
			IabHelper.logDebug(String.format(Locale.US, "Fetching inventory for %d item%s", docSkus.size(), docSkus.size() == 1 ? ": " + docSkus.get(0) : "s"));
		   
		try
		{

			// The first argument is true only when no SKUs have been looked up yet.
			mHelper.queryInventoryAsync(inventory.mSkuLookups.size() == 0, docSkus, subSkus, new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {

					IabHelper.logDebug("GoogleAuthorisation: onQueryInventoryFinished: %s", result.getRequestCode());

					// Recording the SKUs as looked up only on success means a failed query asks
					// for them again in the retry 30 seconds later.
					if (result.getRequestCode() == 0 && inv != null) {
						inventory.addInventory(inv);
						inventory.addLookups(docSkus);
						inventory.addLookups(subSkus);

						NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, buildNotificationDictionary(ChangeType.restore, null, inv));
					} else {
						Dispatch.performSelectorAfterDelay(GoogleAuthorisation.this, "fetchInventory", null, 30);
					}

					fetchingInventory = false;
				}
			});
		} catch (IllegalStateException e) {
			Dispatch.performSelectorAfterDelay(this, "fetchInventory", null, 1);
		}
    }
	
	boolean isHelperReady()
	{
		// This dereferences mHelper, so callers must call connectToGooglePlay first.
		return mHelper.mSetupDone && !mHelper.mAsyncInProgress;
	}
	
	/**
	 * Pending handlers are failed before the helper is disposed, while they can still be called.
	 */
	void disconnectFromGooglePlay()
	{
		cleanUpAuthReferences();
		if (mHelper != null)
			mHelper.dispose();
	}
	
	/**
	 * An existing service connection means the helper is already connected, so nothing is reset.
	 * Otherwise all queued requests are failed and the helper's flags are cleared before setup
	 * starts again.
	 */
	void connectToGooglePlay()
	{
		if (mHelper == null)
		{
			mHelper = new IabHelper(Application.context(), base64EncodedPublicKey);
			// The logging flag is read only when the helper is created, so setTestMode must be
			// called before the first connection to affect it.
			IabHelper.showLogs = testMode; // IAP logging in LogCat follows test mode
		}
		
		if (mHelper.mServiceConn != null)
			return;
		
		cleanUpAuthReferences();

		if (!mHelper.mSetupDone)
		{
		
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						IabHelper.logError("Failed to setup in-app billing: " + result);

						storeIsAvailableFlag = false;
						return;
					}
					
					storeIsAvailableFlag = true;
					
					// IAB is fully set up. Ask for the list of items we already own
					fetchInventory();
				}
			});
		
		}
	}

	/**
	 * Every queued handler gets AuthError(-1), and an exception thrown by one handler is swallowed
	 * so the rest of the queue still drains. The helper's flags are reset so isHelperReady is
	 * false until setup succeeds again.
	 */
	void cleanUpAuthReferences()
	{
		developerPayloads.clear();
		
		for(int i=0; i<pendingCredentialsRequests.size(); i+=2)
        {
			String sku = (String)pendingCredentialsRequests.get(i);
			try {
				 AuthCompletionHandler handlerBlock = (AuthCompletionHandler) pendingCredentialsRequests.get(i+1);
				 handlerBlock.run(sku, null, null, null, new AuthError(-1));
			} catch(Exception e) {
			}
			
			pendingCredentialsRequests.remove(i);
            pendingCredentialsRequests.remove(i);
            i -= 2;
        }

		processingRequests = false;
		mHelper.mAsyncInProgress = false;
		mHelper.mPurchaseListener = null;
		mHelper.mSetupDone = false;
	}
	
    /*
	 * Authorisation implementation
	 */

    public Boolean storeIsAvailable()
    {
    	// Null means setup has not reported yet, so callers must handle three states.
    	return storeIsAvailableFlag;
    }
    

    @Override
    public String key()
    {
        return "http://schema.pugpig.com/productid/google";
    }

	// Google Specific
    
 	boolean verifyDeveloperPayload(Purchase p)
 	{
 	    // Developer payload verification is not performed
        return true;
 	}
 	

 	boolean subscriptionMode()
 	{
 		return false;
 	}

 	String consistentProductId(String identifier)
    {
    	// toLowerCase uses the default locale, and every SKU is passed through this method before
    	// it is compared or looked up.
    	return identifier == null ? null : identifier.toLowerCase();
    }

    /**
     * The dictionary has the fixed "provider" key, the "type" key, and "identifier" and "extra"
     * only when they are non-null.
     */
    static Dictionary buildNotificationDictionary(ChangeType changeType, String productID, Object extra)
    {
        Dictionary dictionary = new Dictionary();

        dictionary.setObject("Google Play", "provider");

        if(productID != null) dictionary.setObject(productID, "identifier");
        dictionary.setObject(changeType, "type");

        if(extra != null) dictionary.setObject(extra, "extra");

        return dictionary;
    }
    
	// This is to help testers debug weird in-app billing behaviour
	public static void setTestMode(boolean value)
	{
		testMode = value;
		
		if (testMode)
			IabHelper.logNote("Google Play IAP: TEST MODE IS ENABLED - DO NOT SUBMIT THIS APP TO THE STORE");
	}
	
	/*
	 * Cleaning up test data
	 */
	
	void deleteTestPurchase(final String sku)
	{
		if (!testMode)
			return;
		
		// The sku is passed as the argument so that only a pending retry for the same sku is
		// cancelled.
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "deleteTestPurchase", sku);
		
		try 
		{
			Purchase p = inventory.getPurchase(sku);
			if (p != null)
				mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
				        public void onConsumeFinished(Purchase purchase, IabResult result) {
				            inventory.erasePurchase(sku);
				            IabHelper.logDebug("Reset " + purchase.getSku());
				            new AlertView("TEST BEHAVIOUR", sku + " has been removed from purchases, but you need to stop your app and clear all data to see this change.", null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"), (String[]) null).show();
				        }
				    });
			
		} catch (IllegalStateException e) {
			Dispatch.performSelectorAfterDelay(this, "deleteTestPurchase", sku, 0.5);
		} catch (Exception e) {
	        IabHelper.logDebug(e.getMessage());			
		}
		
	}
	
	/**
	 * The view controller's callback gives no request code, so the helper's own pending request
	 * code is passed, and the result is always treated as the current purchase flow.
	 */
	ViewController.IntentCompletionHandler viewResultListener = new ViewController.IntentCompletionHandler() {
		
		@Override
		public void run(int resultCode, Intent data) {
			handleActivityResult(mHelper.mRequestCode, resultCode, data);
		}
	};
    
}
