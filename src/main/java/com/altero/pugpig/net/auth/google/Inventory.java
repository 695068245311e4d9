/*
 * Collects SKU details, purchases and looked-up SKUs in two maps and a list. Every getter
 * lower-cases its argument and treats null as absent. The price getters go through getSkuDetails
 * and return null or 0 for an unknown SKU. addInventory and addLookups merge in the results of
 * later queries.
 */
package com.altero.pugpig.net.auth.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store knows: SKU details and owned purchases, keyed by lower-case SKU, plus the list
 * of SKUs already looked up.
 */
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	ArrayList<String> mSkuLookups = new ArrayList<String>();

	public Inventory() {}

	public SkuDetails getSkuDetails(String sku) { return sku == null ? null : mSkuMap.get(sku.toLowerCase()); }

	public Purchase getPurchase(String sku) { return sku == null ? null : mPurchaseMap.get(sku.toLowerCase()); }

	/**
	 * A SKU counts as known if it has details or was merely looked up, so a lookup that found no
	 * listing still answers true.
	 */
	public boolean hasSku(String sku) { return sku != null && (mSkuMap.containsKey(sku.toLowerCase()) || mSkuLookups.contains(sku.toLowerCase())); }

	public String getPrice(String sku)
	{
		SkuDetails d = getSkuDetails(sku);
		return d == null ? null : d.getPrice();
	}

	public double getPriceValue(String sku)
	{
		SkuDetails d = getSkuDetails(sku);
		return d == null ? 0 : d.getPriceValue();
	}

	public String getPriceCurrency(String sku)
	{
		SkuDetails d = getSkuDetails(sku);
		return d == null ? null : d.getPriceCurrency();
	}

	public void erasePurchase(String sku)
	{
		if (sku != null)
			mPurchaseMap.remove(sku.toLowerCase());
	}

	/**
	 * The key is getSku() exactly as stored, while getPurchase and erasePurchase look up the
	 * lower-cased SKU.
	 */
	public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }

	public void addInventory(Inventory inv)
	{
		if (inv == null)
			return;
		mSkuMap.putAll(inv.mSkuMap);
		// Entries from inv replace ones with the same key; the lookups list of inv is not copied.
		mPurchaseMap.putAll(inv.mPurchaseMap);
	}

	public void addLookups(List skus)
	{
		if (skus == null)
			return;
		// Each entry's toString is lower-cased and added only if it is not already present, so the
		// list has no duplicates.
		for (Object sku : skus)
			if (sku != null && !mSkuLookups.contains(sku.toString().toLowerCase()))
				mSkuLookups.add(sku.toString().toLowerCase());
	}
}
