/*
 * Holds price text, amount in micros and currency code for one SKU; getPriceValue divides the
 * micros by a million, so 2990000 becomes 2.99.
 */
package com.altero.pugpig.net.auth.google;

/**
 * Store listing of one SKU. The billing stand-in lists none.
 */
public class SkuDetails
{
	String mPrice;
	long mPriceAmountMicros;
	String mPriceCurrencyCode;

	public String getPrice() { return mPrice; }
	public double getPriceValue() { return mPriceAmountMicros / 1000000.0; }
	public String getPriceCurrency() { return mPriceCurrencyCode; }
}
