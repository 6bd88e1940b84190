package com.velteno.micromachines.android.gplay.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for one-off ("inapp") products.
 * Queries and consumption run on a worker thread; every listener is called on the main thread.
 * Each purchase's signature is checked against the public key given at construction; a purchase
 * that fails the check (or a key that does not decode) is refused.
 */
public class IabHelper
{
	// Billing responses (0..8 come from the service) and the helper's own failures.
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context m_context;
	private final String m_signatureBase64;
	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
	private boolean m_debugLog = false;
	private volatile IInAppBillingService m_service = null;
	private ServiceConnection m_connection = null;

	// The purchase flow in progress, finished by handleActivityResult().
	private int m_requestCode;
	private OnIabPurchaseFinishedListener m_purchaseListener = null;


	/**
	 * base64PublicKey is the app's licence key (X.509, base64); it is kept only to verify
	 * purchase signatures and is never logged.
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
		m_context = context.getApplicationContext();
		m_signatureBase64 = base64PublicKey;
	}


	public void enableDebugLogging(boolean enable)
	{
		m_debugLog = enable;
	}


	/**
	 * Binds to the billing service; the listener hears 0 once it is bound and supports in-app
	 * products at API 3, else BILLING_UNAVAILABLE (or the service's answer).
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (service != null)
						response = service.isBillingSupported(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException ex)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}

				if (response == BILLING_RESPONSE_RESULT_OK)
					m_service = service;
				logDebug("Setup finished: " + response);
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				m_service = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!m_context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		else
			m_connection = connection;
	}


	/**
	 * Lets go of the billing service that startSetup() bound; the helper is not used after this.
	 */
	public void dispose()
	{
		if (m_connection != null)
			m_context.unbindService(m_connection);
		m_connection = null;
		m_service = null;
	}


	/**
	 * Queries the owned purchases and, when querySkuDetails is set, the details of moreSkus.
	 * The inventory is null unless the result is a success.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				IInAppBillingService service = m_service;
				final Inventory inventory = new Inventory();
				int response;
				try
				{
					if (service == null)
						response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
					else
						response = queryPurchases(service, inventory);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(service, inventory, moreSkus);
				}
				catch (RemoteException ex)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				catch (JSONException ex)
				{
					response = IABHELPER_BAD_RESPONSE;
				}

				final IabResult result = new IabResult(response, "Inventory query");
				logDebug(result.toString());
				m_mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
					}
				});
			}
		}, TAG).start();
	}


	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(false, null, listener);
	}


	/**
	 * Asks the service for a buy intent and starts it for result; the outcome reaches the
	 * listener through handleActivityResult() with the same request code.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload)
	{
		IInAppBillingService service = m_service;
		int response;
		try
		{
			if (service == null)
				response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
			else
			{
				Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, m_context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
				response = getResponseCode(buyIntentBundle);
				if (response == BILLING_RESPONSE_RESULT_OK)
				{
					PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					if (buyIntent == null)
						response = IABHELPER_BAD_RESPONSE;
					else
					{
						m_requestCode = requestCode;
						m_purchaseListener = listener;
						logDebug("Launching buy intent for " + sku);
						activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
						return;
					}
				}
			}
		}
		catch (RemoteException ex)
		{
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		catch (IntentSender.SendIntentException ex)
		{
			response = IABHELPER_SEND_INTENT_FAILED;
		}

		m_purchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase of " + sku), null);
	}


	/**
	 * Finishes the purchase flow started with requestCode; other results are ignored. A purchase
	 * whose signature does not verify is reported as IABHELPER_VERIFICATION_FAILED.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != m_requestCode || m_purchaseListener == null)
			return;

		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		m_purchaseListener = null;

		int response;
		Purchase purchase = null;
		if (data == null)
			response = IABHELPER_BAD_RESPONSE;
		else if (resultCode == Activity.RESULT_CANCELED)
			response = IABHELPER_USER_CANCELLED;
		else if (resultCode != Activity.RESULT_OK)
			response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
		else
		{
			response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response == BILLING_RESPONSE_RESULT_OK && (purchaseData == null || signature == null))
				response = IABHELPER_BAD_RESPONSE;
			else if (response == BILLING_RESPONSE_RESULT_OK)
			{
				try
				{
					purchase = new Purchase(purchaseData);
					if (!verifyPurchase(purchaseData, signature))
						response = IABHELPER_VERIFICATION_FAILED;
				}
				catch (JSONException ex)
				{
					response = IABHELPER_BAD_RESPONSE;
				}
			}
		}

		logDebug("Purchase finished: " + response);
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
	}


	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				IInAppBillingService service = m_service;
				int response;
				try
				{
					if (TextUtils.isEmpty(purchase.getToken()))
						response = IABHELPER_MISSING_TOKEN;
					else if (service == null)
						response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
					else
						response = service.consumePurchase(API_VERSION, m_context.getPackageName(), purchase.getToken());
				}
				catch (RemoteException ex)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}

				final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				logDebug(result.toString());
				m_mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, TAG).start();
	}


	//////////////////////////////////////////////////////////////////////
	// Private utility functions
	//////////////////////////////////////////////////////////////////////

	///Adds every owned purchase whose signature verifies; the others are left out.
	private int queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException
	{
		String continuationToken = null;
		do
		{
			Bundle owned = service.getPurchases(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;

			ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (items == null || data == null || signatures == null || data.size() != signatures.size())
				return IABHELPER_BAD_RESPONSE;

			for (int i = 0; i < data.size(); ++i)
			{
				if (verifyPurchase(data.get(i), signatures.get(i)))
					inventory.addPurchase(new Purchase(data.get(i)));
				else
					logDebug("Signature of an owned purchase failed; not added.");
			}

			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continuationToken));

		return BILLING_RESPONSE_RESULT_OK;
	}


	private int querySkuDetails(IInAppBillingService service, Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException
	{
		ArrayList<String> skus = new ArrayList<>();
		if (moreSkus != null)
			skus.addAll(moreSkus);
		if (skus.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;

		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = service.getSkuDetails(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, query);
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		if (list == null)
		{
			int response = getResponseCode(details);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}

		for (String json : list)
			inventory.addSkuDetails(new SkuDetails(json));
		return BILLING_RESPONSE_RESULT_OK;
	}


	///A missing RESPONSE_CODE means OK; the service may send it as an int or a long.
	private static int getResponseCode(Bundle bundle)
	{
		Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
		if (code == null)
			return BILLING_RESPONSE_RESULT_OK;
		return code instanceof Number ? ((Number)code).intValue() : IABHELPER_BAD_RESPONSE;
	}


	///SHA1withRSA over the purchase JSON, with the X.509 key given at construction.
	private boolean verifyPurchase(String purchaseData, String signature)
	{
		if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(m_signatureBase64))
			return false;

		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_signatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception ex)
		{
			// Undecodable key or signature, or no RSA support: refuse.
			return false;
		}
	}


	private void logDebug(String msg)
	{
		if (m_debugLog)
			Log.d(TAG, msg);
	}
}
