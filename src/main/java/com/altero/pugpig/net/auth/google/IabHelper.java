package com.altero.pugpig.net.auth.google;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.util.PPLog;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) helper. It binds to the Play billing service; where no such service
 * is installed, setup reports BILLING_UNAVAILABLE through the setup listener and nothing else runs.
 */
public class IabHelper
{
	static boolean showLogs = false;

	boolean mSetupDone = false;
	boolean mDisposed = false;
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";

	Context mContext;
	BillingService mService;
	ServiceConnection mServiceConn;

	int mRequestCode;
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	String mSignatureBase64;

	final Handler mHandler = new Handler(Looper.getMainLooper());

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
		logDebug("IAB helper created.");
	}

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		checkNotDisposed();
		if (mSetupDone)
			throw new IllegalStateException("IAB helper is already set up.");

		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				if (mDisposed)
					return;
				logDebug("Billing service connected.");
				mService = new BillingService(service);
				String packageName = mContext.getPackageName();
				try
				{
					int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK)
					{
						if (listener != null)
							listener.onIabSetupFinished(new IabResult(0, response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e)
				{
					if (listener != null)
						listener.onIabSetupFinished(new IabResult(0, IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}

				mSetupDone = true;
				if (listener != null)
					listener.onIabSetupFinished(new IabResult(0, BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
		serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty() && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
			return;

		// No billing service on this device
		if (listener != null)
			listener.onIabSetupFinished(new IabResult(0, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	public void dispose()
	{
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null && mService != null)
		{
			try
			{
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e)
			{
				// not bound
			}
		}
		mDisposed = true;
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	private void checkNotDisposed()
	{
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	/**
	 * Starts the store's buy screen through the view controller; its result comes back to
	 * resultHandler and then to handleActivityResult.
	 */
	public void launchPurchaseFlow(ViewController vc, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData, ViewController.IntentCompletionHandler resultHandler)
	{
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		IabResult result;

		if (vc == null)
		{
			flagEndAsync();
			result = new IabResult(requestCode, IABHELPER_SEND_INTENT_FAILED, "No screen to show the purchase on.");
			if (listener != null) listener.onIabPurchaseFinished(result, null);
			return;
		}

		try
		{
			logDebug("Constructing buy intent for %s, item type: %s", sku, itemType);
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				logError("Unable to buy item, Error response: " + getResponseDesc(response));
				flagEndAsync();
				result = new IabResult(requestCode, response, "Unable to buy item");
				if (listener != null) listener.onIabPurchaseFinished(result, null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			if (pendingIntent == null || !vc.launchIntent(pendingIntent.getIntentSender(), resultHandler))
			{
				flagEndAsync();
				mPurchaseListener = null;
				result = new IabResult(requestCode, IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
				if (listener != null) listener.onIabPurchaseFinished(result, null);
			}
		} catch (RemoteException e)
		{
			logError("RemoteException while launching purchase flow for sku " + sku);
			flagEndAsync();
			result = new IabResult(requestCode, IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			if (listener != null) listener.onIabPurchaseFinished(result, null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		IabResult result;
		if (requestCode != mRequestCode)
			return false;

		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		flagEndAsync();

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null)
		{
			logError("Null data in IAB activity result.");
			result = new IabResult(requestCode, IABHELPER_BAD_RESPONSE, "Null data in IAB result");
			if (listener != null) listener.onIabPurchaseFinished(result, null);
			return true;
		}

		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		if (resultCode == android.app.Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
		{
			if (purchaseData == null || dataSignature == null)
			{
				logError("BUG: either purchaseData or dataSignature is null.");
				result = new IabResult(requestCode, IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				if (listener != null) listener.onIabPurchaseFinished(result, null);
				return true;
			}

			Purchase purchase;
			try
			{
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
			} catch (JSONException e)
			{
				logError("Failed to parse purchase data.");
				result = new IabResult(requestCode, IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				if (listener != null) listener.onIabPurchaseFinished(result, null);
				return true;
			}

			if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature))
			{
				logError("Purchase signature verification FAILED for sku " + purchase.getSku());
				result = new IabResult(requestCode, IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
				if (listener != null) listener.onIabPurchaseFinished(result, purchase);
				return true;
			}

			if (listener != null)
				listener.onIabPurchaseFinished(new IabResult(requestCode, BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		else if (resultCode == android.app.Activity.RESULT_OK)
		{
			logDebug("Result code was OK but in-app billing response was not OK: %s", getResponseDesc(responseCode));
			result = new IabResult(requestCode, responseCode, "Problem purchashing item.");
			if (listener != null) listener.onIabPurchaseFinished(result, null);
		}
		else if (resultCode == android.app.Activity.RESULT_CANCELED)
		{
			logDebug("Purchase canceled - Response: %s", getResponseDesc(responseCode));
			result = new IabResult(requestCode, IABHELPER_USER_CANCELLED, "User canceled.");
			if (listener != null) listener.onIabPurchaseFinished(result, null);
		}
		else
		{
			logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
			result = new IabResult(requestCode, IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			if (listener != null) listener.onIabPurchaseFinished(result, null);
		}
		return true;
	}

	/**
	 * Queries owned items (and optionally SKU details) on a background thread; the listener runs
	 * on the main thread with request code 0 and, on failure, a null inventory.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List moreItemSkus, final List moreSubsSkus,
			final QueryInventoryFinishedListener listener)
	{
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run()
			{
				IabResult result = new IabResult(0, BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try
				{
					inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
				} catch (IabException ex)
				{
					result = ex.getResult();
				}

				flagEndAsync();

				final IabResult result_f = result;
				final Inventory inv_f = inv;
				if (!mDisposed && listener != null)
				{
					mHandler.post(new Runnable() {
						public void run()
						{
							listener.onQueryInventoryFinished(result_f, inv_f);
						}
					});
				}
			}
		}).start();
	}

	Inventory queryInventory(boolean querySkuDetails, List moreItemSkus, List moreSubsSkus) throws IabException
	{
		try
		{
			Inventory inv = new Inventory();
			int r = queryPurchases(inv, ITEM_TYPE_INAPP);
			if (r != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(r, "Error refreshing inventory (querying owned items).");

			if (querySkuDetails || (moreItemSkus != null && moreItemSkus.size() > 0))
			{
				r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
				if (r != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(r, "Error refreshing inventory (querying prices of items).");
			}

			r = queryPurchases(inv, ITEM_TYPE_SUBS);
			if (r != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");

			if (querySkuDetails || (moreSubsSkus != null && moreSubsSkus.size() > 0))
			{
				r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
				if (r != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
			}
			return inv;
		} catch (RemoteException e)
		{
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e)
		{
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException
	{
		String continueToken = null;
		do
		{
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
				return IABHELPER_BAD_RESPONSE;

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

			for (int i = 0; i < purchaseDataList.size(); ++i)
			{
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				if (verifyPurchase(mSignatureBase64, purchaseData, signature))
				{
					Purchase purchase = new Purchase(itemType, purchaseData, signature);
					if (!TextUtils.isEmpty(purchase.getToken()))
						inv.addPurchase(purchase);
				}
				else
					logError("Purchase signature verification failed: not adding item.");
			}

			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));

		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(String itemType, Inventory inv, List moreSkus) throws RemoteException, JSONException
	{
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
		if (moreSkus != null)
			for (Object sku : moreSkus)
				if (!skuList.contains(sku.toString()))
					skuList.add(sku.toString());

		if (skuList.size() == 0)
			return BILLING_RESPONSE_RESULT_OK;

		// The service takes at most 20 SKUs per request
		for (int start = 0; start < skuList.size(); start += 20)
		{
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skuList.subList(start, Math.min(start + 20, skuList.size()))));
			Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);

			if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST))
			{
				int response = getResponseCodeFromBundle(skuDetails);
				return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
			}

			for (String thisResponse : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
				inv.addSkuDetails(new SkuDetails(itemType, thisResponse));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		checkNotDisposed();
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run()
			{
				IabResult result;
				try
				{
					consume(purchase);
					result = new IabResult(0, BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				} catch (IabException ex)
				{
					result = ex.getResult();
				}

				flagEndAsync();

				final IabResult result_f = result;
				if (!mDisposed && listener != null)
				{
					mHandler.post(new Runnable() {
						public void run()
						{
							listener.onConsumeFinished(purchase, result_f);
						}
					});
				}
			}
		}).start();
	}

	void consume(Purchase itemInfo) throws IabException
	{
		if (!ITEM_TYPE_INAPP.equals(itemInfo.mItemType))
			throw new IabException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + itemInfo.mItemType + "' can't be consumed.");
		try
		{
			String token = itemInfo.getToken();
			if (TextUtils.isEmpty(token))
				throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + itemInfo.getSku());

			int response = mService.consumePurchase(3, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
		} catch (RemoteException e)
		{
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo);
		}
	}

	public static String getResponseDesc(int code)
	{
		String[] iabMsgs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
				+ "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
				+ "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
				+ "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");

		if (code <= IABHELPER_ERROR_BASE)
		{
			int index = IABHELPER_ERROR_BASE - code;
			if (index >= 0 && index < iabhelperMsgs.length)
				return iabhelperMsgs[index];
			return String.valueOf(code) + ":Unknown IAB Helper Error";
		}
		else if (code < 0 || code >= iabMsgs.length)
			return String.valueOf(code) + ":Unknown";
		return iabMsgs[code];
	}

	void checkSetupDone(String operation)
	{
		if (!mSetupDone)
		{
			logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	int getResponseCodeFromBundle(Bundle b)
	{
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		else if (o instanceof Integer)
			return (Integer) o;
		else if (o instanceof Long)
			return (int) ((Long) o).longValue();
		return IABHELPER_BAD_RESPONSE;
	}

	int getResponseCodeFromIntent(Intent i)
	{
		return getResponseCodeFromBundle(i.getExtras());
	}

	synchronized void flagStartAsync(String operation)
	{
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation(" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: %s", operation);
	}

	synchronized void flagEndAsync()
	{
		logDebug("Ending async operation: %s", mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	/**
	 * Checks the store's RSA signature of the purchase data against the app's public key. A missing
	 * key, data or signature fails.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		try
		{
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e)
		{
			logError("Signature verification error: " + e);
			return false;
		}
	}

	static void logDebug(String fmt, Object... args)
	{
		if (showLogs)
			PPLog.Log("IabHelper: " + fmt, args);
	}

	static void logNote(String fmt, Object... args)
	{
		PPLog.Log("IabHelper: " + fmt, args);
	}

	static void logError(String msg)
	{
		PPLog.Log("IabHelper: In-app billing error: %s", msg);
	}

	static class IabException extends Exception
	{
		final IabResult mResult;

		IabException(int response, String message)
		{
			super(message);
			mResult = new IabResult(0, response, message);
		}

		IabResult getResult() { return mResult; }
	}

	/**
	 * Client side of the billing service's binder interface (version 3 calls, in their
	 * declaration order).
	 */
	static class BillingService
	{
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		final IBinder mRemote;

		BillingService(IBinder remote) { mRemote = remote; }

		int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
		{
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				data.writeString(type);
				mRemote.transact(TRANSACTION_isBillingSupported, data, reply, 0);
				reply.readException();
				return reply.readInt();
			} finally
			{
				reply.recycle();
				data.recycle();
			}
		}

		Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException
		{
			Parcel data = Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				data.writeString(type);
				data.writeInt(1);
				skusBundle.writeToParcel(data, 0);
				return transactForBundle(TRANSACTION_getSkuDetails, data);
			} finally
			{
				data.recycle();
			}
		}

		Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
		{
			Parcel data = Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return transactForBundle(TRANSACTION_getBuyIntent, data);
			} finally
			{
				data.recycle();
			}
		}

		Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException
		{
			Parcel data = Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return transactForBundle(TRANSACTION_getPurchases, data);
			} finally
			{
				data.recycle();
			}
		}

		int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException
		{
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				data.writeString(purchaseToken);
				mRemote.transact(TRANSACTION_consumePurchase, data, reply, 0);
				reply.readException();
				return reply.readInt();
			} finally
			{
				reply.recycle();
				data.recycle();
			}
		}

		private Bundle transactForBundle(int code, Parcel data) throws RemoteException
		{
			Parcel reply = Parcel.obtain();
			try
			{
				mRemote.transact(code, data, reply, 0);
				reply.readException();
				return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
			} finally
			{
				reply.recycle();
			}
		}
	}
}
