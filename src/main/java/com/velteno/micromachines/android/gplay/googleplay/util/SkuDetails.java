/*
 * Parses one product-detail JSON object. A missing productId throws JSONException, which fails the
 * whole inventory query as a bad response; the price fields default to empty strings or zero.
 */
package com.velteno.micromachines.android.gplay.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as listed by the store (one entry of getSkuDetails' DETAILS_LIST).
 */
public class SkuDetails
{
	/**
	 * Package-private; Inventory reads it directly as the map key.
	 */
	final String m_sku;
	private final String m_price;
	private final String m_currencyCode;
	private final int m_currencyMicros;


	SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		m_sku = o.getString("productId");
		m_price = o.optString("price");
		m_currencyCode = o.optString("price_currency_code");
		m_currencyMicros = (int)o.optLong("price_amount_micros");
	}


	public String getPrice()
	{
		return m_price;
	}


	public String getCurrencyCode()
	{
		return m_currencyCode;
	}


	public int getCurrencyMicros()
	{
		return m_currencyMicros;
	}
}
