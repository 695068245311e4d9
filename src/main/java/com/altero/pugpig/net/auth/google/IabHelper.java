/*
 * Tracks the lifecycle of an in-app billing helper: created, set up at most once, then disposed,
 * with every operation guarded by checks on those flags. startSetup builds an empty service
 * connection and reports its result to the listener before returning. It never sets mSetupDone, so
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync throw IllegalStateException and never
 * reach their listeners. getResponseDesc turns billing and helper response codes into the text
 * that IabResult stores.
 */
package com.altero.pugpig.net.auth.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.util.PPLog;

import java.util.List;

/**
 * The app's in-app billing helper, with a plain stand-in for the Play billing service it would bind to: that
 * service can't be had here, so setup always reports BILLING_UNAVAILABLE through the setup listener, the helper
 * is never set up, and nothing is bought.
 */
public class IabHelper
{
	/**
	 * Gates logDebug only; logNote and logError always write to the log.
	 */
	static boolean showLogs = false;

	/**
	 * Never set to true in this class; startSetup refuses a second run only when it is true.
	 */
	boolean mSetupDone = false;
	boolean mDisposed = false;
	boolean mAsyncInProgress = false;

	Context mContext;
	ServiceConnection mServiceConn;

	/**
	 * Never assigned here, so it stays 0 and handleActivityResult treats only request code 0 as
	 * its own.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Helper codes count down from this base, and getResponseDesc uses base minus code as the
	 * table index.
	 */
	public static final int IABHELPER_ERROR_BASE = -1000;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Keeps the application context when there is one, so the helper does not hold on to a
		// shorter-lived context such as an activity.
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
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
		// A disposed helper throws before any setup state is touched.
		checkNotDisposed();
		if (mSetupDone)
			throw new IllegalStateException("IAB helper is already set up.");

		logDebug("Starting in-app billing setup.");
		// Kept set, as after a bind attempt, so the caller does not start setup again.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
			}
		};

		// No billing service here
		if (listener != null)
			listener.onIabSetupFinished(new IabResult(0, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	public void dispose()
	{
		logDebug("Disposing.");
		// After this, every guarded call throws. dispose itself never throws, so calling it twice
		// is harmless.
		mSetupDone = false;
		mDisposed = true;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	private void checkNotDisposed()
	{
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	// The helper is never set up here, so the operations below stop at checkSetupDone.
	public void launchPurchaseFlow(ViewController vc, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData, ViewController.IntentCompletionHandler resultHandler)
	{
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is compared first, so a result meant for another caller returns false
		// even after dispose.
		if (requestCode != mRequestCode)
			return false;
		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		return true;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List moreItemSkus, final List moreSubsSkus,
			final QueryInventoryFinishedListener listener)
	{
		checkNotDisposed();
		checkSetupDone("queryInventory");
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		checkNotDisposed();
		checkSetupDone("consume");
	}

	public static String getResponseDesc(int code)
	{
		String[] iabMsgs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
				+ "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
				+ "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
				+ "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");

		// Codes at or below -1000 are helper codes. For -1003 the index is 3, giving the
		// signature-verification message. -1000 gives index 0, the shared OK entry. -1011 gives
		// index 11, which is past the end, so it gets the unknown-helper text.
		if (code <= IABHELPER_ERROR_BASE)
		{
			int index = IABHELPER_ERROR_BASE - code;
			if (index >= 0 && index < iabhelperMsgs.length)
				return iabhelperMsgs[index];
			return String.valueOf(code) + ":Unknown IAB Helper Error";
		}
		else if (code < 0 || code >= iabMsgs.length)
			return String.valueOf(code) + ":Unknown";
		// Billing codes 0 to 8 index the first table directly, so 3 gives '3:Billing Unavailable'.
		// Codes -999 to -1 and 9 upward fall into the unknown branch above.
		return iabMsgs[code];
	}

	void checkSetupDone(String operation)
	{
		if (!mSetupDone)
		{
			// Logged before throwing, so the failure appears in the log even when the caller
			// catches the exception.
			logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	static void logDebug(String fmt, Object... args)
	{
		// Every helper message carries the same prefix, so all its output can be picked out of the
		// shared log.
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
}
