/*
 * Parses one purchase JSON object into read-only fields. productId is required, so JSON without it
 * makes the constructor throw JSONException; every other field falls back to an empty string or
 * zero.
 */
package com.velteno.micromachines.android.gplay.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it (INAPP_PURCHASE_DATA). Only purchases whose
 * signature IabHelper has verified are handed out.
 */
public class Purchase
{
	private final String m_orderId;
	private final String m_packageName;
	private final String m_sku;
	private final long m_purchaseTime;
	private final int m_purchaseState;
	private final String m_developerPayload;
	private final String m_token;


	/**
	 * Package-private, so purchases are built by IabHelper from the purchase data string the store
	 * sends.
	 */
	Purchase(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		m_orderId = o.optString("orderId");
		m_packageName = o.optString("packageName");
		m_sku = o.getString("productId");
		m_purchaseTime = o.optLong("purchaseTime");
		m_purchaseState = o.optInt("purchaseState");
		m_developerPayload = o.optString("developerPayload");
		// Read from "token", else "purchaseToken", else empty. An empty token makes
		// IabHelper.consumeAsync report IABHELPER_MISSING_TOKEN without calling the service.
		m_token = o.optString("token", o.optString("purchaseToken"));
	}


	public String getOrderId()
	{
		return m_orderId;
	}


	public String getPackageName()
	{
		return m_packageName;
	}


	public String getSku()
	{
		return m_sku;
	}


	public long getPurchaseTime()
	{
		return m_purchaseTime;
	}


	public int getPurchaseState()
	{
		return m_purchaseState;
	}


	public String getDeveloperPayload()
	{
		return m_developerPayload;
	}


	public String getToken()
	{
		return m_token;
	}
}
