/*
 * Turns the Google purchase flow into a single subscription: every product identifier is granted
 * or refused according to whether the SKU held in skuPrefix has been purchased. subscribe() starts
 * the purchase of that SKU through the parent's credentials request. Credential requests from
 * subscribers are queued in the parent's pending list, and processing starts only when none is
 * already running.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

public class GoogleSubscriptionAuthorisation extends GoogleAuthorisation
{
	GoogleSubscriptionAuthorisation()
	{/* Empty */}
	
	public GoogleSubscriptionAuthorisation(String skuPrefix, String key, String changeParams)
	{
		super(skuPrefix, key, changeParams);
	}
	
	@Override
	public String key() 
	{
		return null; // We are subscribing here
	}

	@Override
	boolean subscriptionMode() 
	{
		return true;
	}

	@Override 
	public boolean hasPurchasedProductIdentifier(String identifier)
	{
		return isSubscribed();
	}
	
	@Override
	public void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler completionHandler)
	{
		identifier = consistentProductId(identifier);
		
		if (!isSubscribed())
		{
			// Non-subscribers are refused at once with error code -4, getting the normalised
			// identifier and null credentials.
			completionHandler.run(identifier, null, null, null, new AuthError(-4));
			return;
		}
		
		// Identifier and handler go into the same list one after the other, so keep this pair
		// order.
		pendingCredentialsRequests.add(identifier);
		pendingCredentialsRequests.add(completionHandler);
		
		// A request made while processing is running only waits in the queue.
		if (!processingRequests)
			processPendingCredentialRequests();
	}
	
	public void subscribe()
	{
		// Calls the parent implementation directly, skipping the subscription check above, so a
		// non-subscriber can reach the purchase of the skuPrefix SKU.
		super.requestCredentialsForProductIdentifier(skuPrefix, new AuthCompletionHandler() 
		{
			@Override
			public void run(String publicationIdentifier, String username, String password, Dictionary params, AuthError error) 
			{
				if (error != null)
					AuthHelper.displayAuthError(error);
				
				// The change notification is posted whether or not an error occurred, after any
				// error is shown.
				NotificationCenter.postNotification("KGAuthChangeNotification", GoogleSubscriptionAuthorisation.this);
			}
		});
	}
	
	public boolean isSubscribed()
	{
		return super.hasPurchasedProductIdentifier(skuPrefix);
	}
	
	public String price()
	{
		return super.price(skuPrefix);
	}
}
