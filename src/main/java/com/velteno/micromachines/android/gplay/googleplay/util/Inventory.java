/*
 * Two HashMaps keyed by product ID, filled by IabHelper through the package-private add methods
 * while it queries. Outside code can only look entries up, and a lookup of an ID that was never
 * added gives null.
 */
package com.velteno.micromachines.android.gplay.googleplay.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and owned (verified) purchases, by product ID.
 */
public class Inventory
{
	private final Map<String, SkuDetails> m_skuDetails = new HashMap<>();
	private final Map<String, Purchase> m_purchases = new HashMap<>();


	public boolean hasDetails(String sku)
	{
		return m_skuDetails.containsKey(sku);
	}


	public SkuDetails getSkuDetails(String sku)
	{
		return m_skuDetails.get(sku);
	}


	public boolean hasPurchase(String sku)
	{
		return m_purchases.containsKey(sku);
	}


	public Purchase getPurchase(String sku)
	{
		return m_purchases.get(sku);
	}


	void addSkuDetails(SkuDetails details)
	{
		m_skuDetails.put(details.m_sku, details);
	}


	/**
	 * put replaces any earlier purchase that has the same product ID.
	 */
	void addPurchase(Purchase purchase)
	{
		m_purchases.put(purchase.getSku(), purchase);
	}
}
