// Stand-in for Google Play's in-app billing service (stubs/): a store that serves the products
// added to it (id, price text, currency, micros) and answers every purchase unpaid: its buy intent
// starts the purchase screen, whose extras are the screen's answer (RESULT_OK with RESPONSE_CODE 1,
// user cancelled), so whoever plays the device hands that intent back as the activity result.
// It owns nothing. Only a test may call setPaid(key): purchases are then answered paid and owned,
// their data signed SHA1withRSA with that key. Register it with Robolectric for bindIntent().
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub
{
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
		ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context m_context;
	private final Map<String, String> m_products = new LinkedHashMap<>();	// id -> details JSON
	private final Map<String, String[]> m_owned = new LinkedHashMap<>();	// id -> data, signature, token
	private PrivateKey m_paidKey = null;
	private int m_orders = 0;


	public static Intent bindIntent()
	{
		return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
	}


	public StandInBillingService(Context context)
	{
		m_context = context;
	}


	public synchronized void addProduct(String id, String price, String currency, long micros)
	{
		try
		{
			m_products.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("price", price)
				.put("price_currency_code", currency).put("price_amount_micros", micros).toString());
		}
		catch (JSONException ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}


	///For tests only: answer purchases paid, signed with signingKey.
	public synchronized void setPaid(PrivateKey signingKey)
	{
		m_paidKey = signingKey;
	}


	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}


	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (m_products.containsKey(sku))
				details.add(m_products.get(sku));

		Bundle result = response(OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}


	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!m_products.containsKey(sku))
			return response(ITEM_UNAVAILABLE);
		if (m_owned.containsKey(sku))
			return response(ITEM_ALREADY_OWNED);

		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", USER_CANCELED);
		if (m_paidKey != null)
		{
			try
			{
				String data = new JSONObject().put("orderId", "STANDIN." + ++m_orders).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", "token." + m_orders).toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(m_paidKey);
				signer.update(data.getBytes(StandardCharsets.UTF_8));
				String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				m_owned.put(sku, new String[] { data, signature, "token." + m_orders });
				screen.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
			}
			catch (JSONException | GeneralSecurityException ex)
			{
				return response(ERROR);
			}
		}

		Bundle result = response(OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, m_orders, screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}


	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (Map.Entry<String, String[]> owned : m_owned.entrySet())
		{
			items.add(owned.getKey());
			data.add(owned.getValue()[0]);
			signatures.add(owned.getValue()[1]);
		}

		Bundle result = response(OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}


	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, String[]> owned : m_owned.entrySet())
		{
			if (owned.getValue()[2].equals(purchaseToken))
			{
				m_owned.remove(owned.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}


	private static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
