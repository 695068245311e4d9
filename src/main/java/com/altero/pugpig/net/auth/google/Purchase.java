/*
 * Holds one purchase's fields behind getters only; the fields are package-private, so only code in
 * this package can fill them. toString shows the raw JSON.
 */
package com.altero.pugpig.net.auth.google;

/**
 * A purchase as the store reports it: its signed JSON and the signature, both passed on to the
 * auth endpoint for verification. The billing stand-in reports none.
 */
public class Purchase
{
	String mOrderId;
	String mSku;
	String mOriginalJson;
	String mSignature;

	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
