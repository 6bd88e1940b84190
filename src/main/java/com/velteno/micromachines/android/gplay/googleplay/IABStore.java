package com.velteno.micromachines.android.gplay.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velteno.micromachines.android.gplay.AlertDialogBuilderCompat;
import com.velteno.micromachines.android.gplay.FileDownloaderService;
import com.velteno.micromachines.android.gplay.R;
import com.velteno.micromachines.android.gplay.googleplay.util.IabHelper;
import com.velteno.micromachines.android.gplay.googleplay.util.IabResult;
import com.velteno.micromachines.android.gplay.googleplay.util.Inventory;
import com.velteno.micromachines.android.gplay.googleplay.util.Purchase;
import com.velteno.micromachines.android.gplay.googleplay.util.SkuDetails;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class IABStore
{
	private static final int STATE_NOT_SET_UP       = 0x0000;// IAB not initialised yet.
	private static final int STATE_IAB_INIT         = 0x0001;// IAB is initialised.
	private static final int STATE_PRODUCTS_READY   = 0x0002;// Product information is present.
	private static final int STATE_PRODUCTS_QUERIED = 0x0004;// Product details have been queried.
	private static final int STATE_CAN_PURCHASE    = 	STATE_IAB_INIT | STATE_PRODUCTS_READY;
	private static final int STATE_UNREACHABLE    = 	0x0008;// GPlay is unreachable.
	private static final int STATE_PURCHASING     = 	0x0010;// Initiating a purchase.
	private static final int STATE_VALIDATING     = 	0x0020;// Validating a purchase.
	private static final int STATE_BUSY           = 	STATE_PURCHASING | STATE_VALIDATING;

	public static final int REQUEST_PURCHASE_ID = 498640;// Not supposed to be unique relative to anything.
	/**
	 * In milliseconds.
	 */
	private static final int RECONNECTION_TIME = 10000;		// Retry connection every ten seconds.
	private static final int PAYLOAD_LENGTH = 64;

	private static IABStore s_instance = null;

	private class Product
	{
		public String m_rawProductID;
		public String m_productID;
		public String m_price;
		public String m_currencyCode;
		public int m_currencyMicros;
		public boolean m_consumable;
	}

	private Activity m_activity = null;
	private Product[] m_products = null;
	private int m_state = STATE_NOT_SET_UP;

	private long m_retryTime = 0;
	private int m_gameID = 0;

	private IabHelper m_iabHelper = null;
	private String m_pendingProductID = null;
	private String m_pendingPayload = null;
	public Purchase m_transientPurchase = null;

	// Validation request queue
	private ConcurrentLinkedQueue<Purchase> m_validateRequestQueue = new ConcurrentLinkedQueue<>();


	/**
	 * Replaces any existing instance.
	 */
	public static IABStore createInstance()
	{
		s_instance = new IABStore();
		return s_instance;
	}


	public static IABStore getInstance()
	{
		if (s_instance == null)
			createInstance();
		return s_instance;
	}


	/**
	 * The activity must be set before setupIAB(), which hands it to the helper.
	 */
	public static void setup(Activity activity)
	{
		IABStore store = getInstance();
		store.m_activity = activity;
		store.setupIAB();		
	}


	private IABStore()
	{
		logMsg("IABStore.IABStore()");

	}


	private static void logMsg(String msg)
	{
		// Do nothing
	}


	/**
	 * productIDs and consumable must have the same length; each ID is stored lowercased beside its
	 * raw form, with price data unset and micros -1 until queried. Setting PRODUCTS_READY starts
	 * the query if IAB is already initialised.
	 */
	public void setupProducts(String[] productIDs, boolean[] consumable)
	{
		logMsg("IABStore.setupProducts(" + productIDs + ")");

		m_products = new Product[productIDs.length];
		for (int i = 0; i < m_products.length; ++i)
		{
			m_products[i] = new Product();
			m_products[i].m_rawProductID = productIDs[i];
			m_products[i].m_productID = convertProductID(productIDs[i]);
			m_products[i].m_price = null;
			m_products[i].m_currencyCode = null;
			m_products[i].m_currencyMicros = -1;
			m_products[i].m_consumable = consumable[i];

			logMsg("[" + i + "] = " + productIDs[i]);
		}

		applyStateFlag(STATE_PRODUCTS_READY);
	}


	/**
	 * Requires setupProducts() to have run, since it walks m_products; the query itself runs on
	 * the UI thread.
	 */
	public void queryAllProducts()
	{
		logMsg("IABStore.queryAllProducts()");

		// Construct a list of product IDs.
		final List<String> productList = new ArrayList<String>();
		for (Product product : m_products)
			productList.add(product.m_productID);

		m_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					m_iabHelper.queryInventoryAsync(true, productList, m_queryAllInventoryListener);
				}
				catch (Exception ex)
				{
					logMsg("Failed to query all products: " + ex);
				}
			}
		});
	}


	/**
	 * Returns true when a purchase flow has been scheduled, not when it succeeds; if the store
	 * cannot purchase, a reconnection is attempted and false is returned.
	 */
	public boolean buy(int index)
	{
		logMsg("IABStore.buy(" + index + ")");

		boolean result = false;

		if (!canPurchase())
			retrySetup();
		else
		{
			if (!isPurchaseInProgress())
			{
				String productID = getProductID(index);
				if (productID != null)
				{
					// Set here, on the caller's thread, so a second buy() before the UI-thread task
					// runs is refused.
					applyStateFlag(STATE_PURCHASING);

					m_activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								m_pendingProductID = productID;
								m_pendingPayload = generatePayload();
								m_iabHelper.launchPurchaseFlow(m_activity, productID, REQUEST_PURCHASE_ID,  // Value not supposed to be unique relative to anything else.
									m_purchaseFinishedListener, m_pendingPayload);
							}
							catch (Exception ex)
							{
								logMsg("Failed to buy product: " + ex);
								// The game hears of the failure, and the store is free again.
								doPurchaseError(productID, IabHelper.IABHELPER_UNKNOWN_ERROR);
							}
						}
					});

					// Purchase in progress has been kicked off.
					result = true;
				}
			}
		}

		return result;
	}


	/**
	 * Only purchases of products marked consumable are consumed; others are left alone.
	 */
	public void consume()
	{
		logMsg("IABStore.consume()");

		if (!canPurchase())
			retrySetup();
		else
		{
			if (m_transientPurchase != null)
			{
				// Consume certain purchases which are for virtual currency packs.
				Product product = getProduct(m_transientPurchase.getSku());
				if (product != null && product.m_consumable)
				{
					// Captured now so the UI-thread task consumes this purchase even if
					// m_transientPurchase changes before it runs.
					final Purchase consumablePurchase = m_transientPurchase;

					m_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								logMsg("Consuming transient purchase... (" + consumablePurchase + ")");
								m_iabHelper.consumeAsync(consumablePurchase, m_consumeFinishedListener);
							}
							catch (Exception ex)
							{
								logMsg("Failed to consume product: " + ex);
							}
						}
					});
				}
			}
		}
	}// consume()


	/**
	 * Clearing VALIDATING allows update() to take the next queued purchase.
	 */
	public void endValidation()
	{
		logMsg("IABStore.endValidation");

		m_transientPurchase = null;
		removeStateFlag(STATE_VALIDATING);
	}


	/**
	 * Owned purchases are queued and validated later, one per update() call.
	 */
	public boolean restore()
	{
		logMsg("IABStore.restore()");

		boolean result = false;

		if (!canPurchase())
			retrySetup();
		else
		{
			// This does what it says on the label: restores localised purchase.
			if (!isPurchaseInProgress())
			{
				m_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							m_iabHelper.queryInventoryAsync(m_restoreInventoryListener);
						}
						catch (Exception ex)
						{
							logMsg("Failed to restore products: " + ex);
						}
					}
				});

				// Restore has been kicked off.
				result = true;
			}
		}

		return result;
	}// restore()


	public Product getProduct(int index)
	{
		if (m_products == null || index < 0 || index >= m_products.length || m_products[index] == null)
			return null;

		return m_products[index];
	}


	public Product getProduct(String productID)
	{
		int rawIndex = getProductIndex(productID);
		return getProduct(rawIndex);
	}


	public String getProductID(int index)
	{
		String productID;

		Product product = getProduct(index);
		if (product != null)
			productID = product.m_productID;
		else
			productID = null;

		return productID;
	}


	/**
	 * Compares against the lowercased IDs, so lookups must use that form; -1 makes getProduct()
	 * return null.
	 */
	public int getProductIndex(String productID)
	{
		// Returns -1 if the ID is unknown.
		int index;

		int i = 0;
		while (i < m_products.length && !m_products[i].m_productID.equals(productID))
			++i;

		if (i < m_products.length)
			index = i;
		else
			index = -1;

		return index;
	}


	public float getProductPriceValue(int index)
	{
		// Doesn't return string as float has already been converted to a string.
		float result;

		Product product = getProduct(index);
		if (product != null)
			result =  ((float)product.m_currencyMicros) / 1000000.0f;
		else
			result = 0.0f;

		return result;
	}


	public String getProductPrice(int index)
	{
		String result;

		Product product = getProduct(index);
		if (product != null)
			result =  product.m_price;
		else
			result = null;

		return result;
	}


	public String getProductCurrencyCode(int index)
	{
		String result;

		Product product = getProduct(index);
		if (product != null)
			result =  product.m_currencyCode;
		else
			result = null;

		return result;
	}


	public String getProductPriceValue(String productID)
	{
		String result;

		int rawIndex = getProductIndex(productID);
		result = getProductPrice(rawIndex);

		return result;
	}


	public String getProductPrice(String productID)
	{
		String result;

		int rawIndex = getProductIndex(productID);
		result = getProductPrice(rawIndex);

		return result;
	}


	public String getProductCurrencyCode(String productID)
	{
		String result;

		int rawIndex = getProductIndex(productID);
		result = getProductCurrencyCode(rawIndex);

		return result;
	}


	public void update()
	{
		// Retry connection?
		if (m_retryTime != 0 && System.currentTimeMillis() >= m_retryTime)
			retrySetup();
		else
		{
			// Validate single purchase from the queue.
			if (!isPurchaseInProgress() && !m_validateRequestQueue.isEmpty())
			{
				Purchase purchaseToValidate = m_validateRequestQueue.remove();
				validatePurchase(purchaseToValidate, true);
			}
		}
	}


	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		logMsg("IABStore.activityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		m_iabHelper.handleActivityResult(requestCode, resultCode, data);	
	}


	//////////////////////////////////////////////////////////////////////
	// Private utility functions
	//////////////////////////////////////////////////////////////////////

	///Create the IAB helper and start its setup.
	private void setupIAB()
	{
		logMsg("IABStore.setupIAB()");

		// Each call creates a new helper, replacing the previous one, whose service is let go.
		if (m_iabHelper != null)
			m_iabHelper.dispose();
		m_iabHelper = new IabHelper(m_activity, FileDownloaderService.getBase64PublicKey());
		m_iabHelper.enableDebugLogging(false);

		m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(final IabResult result)
			{
				logMsg("onIabSetupFinished(success=" + result.isSuccess() + ")");

				if (result.isSuccess())
					applyStateFlag(STATE_IAB_INIT);
				else
					applyStateFlag(STATE_UNREACHABLE);
			}
		});
	}


	///Try to reconnect the IABHelper.
	private void retrySetup()
	{
		logMsg("IABStore.retrySetup()");

		// When online, clearing UNREACHABLE triggers setup or the product query through
		// removeStateFlag(); otherwise the next try is scheduled ten seconds from now.
		if (isReachable())
		{
			// Devices internet connection is online.
			// Try reconnecting the validator.
			m_retryTime = 0;
			removeStateFlag(STATE_UNREACHABLE);
		}
		else
			m_retryTime = System.currentTimeMillis() + RECONNECTION_TIME;
	}


	///Check if the internet connection is reachable.
	private boolean isReachable()
	{
		ConnectivityManager cmanager = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cmanager.getActiveNetworkInfo();
		// A connection that is still being made counts as reachable.
		boolean result = (netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting());

		return result;
	}


	///@returns The product ID in lower case.
	private String convertProductID(String productID)
	{
		return productID.toLowerCase();
	}


	//////////////////////////////////////////////////////////////////////
	// State flag manipulators, queries
	//////////////////////////////////////////////////////////////////////

	public boolean canPurchase()
	{
		// True only when exactly IAB_INIT and PRODUCTS_READY are set, ignoring busy and queried
		// flags. For example 0x03 or 0x17 pass, but 0x0B (UNREACHABLE also set) or 0x01 (no
		// products) fail.
		return ((m_state & ~(STATE_BUSY |  STATE_PRODUCTS_QUERIED)) == STATE_CAN_PURCHASE);
	}


	public boolean isSetupComplete()
	{
		// True only for state 0x07 (initialised, products set and queried); PURCHASING and
		// VALIDATING are ignored, UNREACHABLE makes it false.
		return ((m_state & ~STATE_BUSY) == (STATE_PRODUCTS_QUERIED | STATE_PRODUCTS_READY | STATE_IAB_INIT));
	}


	private boolean isPurchaseInProgress()
	{
		return ((m_state & (STATE_BUSY)) != 0);
	}


	private void applyStateFlag(int flags)
	{
		logMsg("IABStore.applyStateFlag(" + flags + ")");

		// Apply?
		if ((m_state & flags) == flags)
			// They already are, ignore the request.
			return;

		// Which one?
		switch (flags)
		{
			case STATE_UNREACHABLE:
			{
				// Arms the timer that update() checks to call retrySetup().
				m_retryTime = System.currentTimeMillis() + RECONNECTION_TIME;
				break;
			}
			default:
				// No special functionality.
		}

		// Apply.
		m_state |= flags;

		// Queries products only when the state is exactly 0x03, so reaching it again after the
		// query (0x07) or while busy never starts a second query.
		if (m_state == STATE_CAN_PURCHASE)
			queryAllProducts();
	}


	private void removeStateFlag(int flags)
	{
		logMsg("IABStore.removeStateFlag(" + flags + ")");

		// Remove?
		if ((m_state & flags) != 0)
		{
			// Need to remove.
			m_state &= ~flags;

			// Removing any set flag while IAB is not initialised restarts the helper setup;
			// otherwise products that are ready but not yet queried get queried.
			if ((m_state & STATE_IAB_INIT) == 0)
			{
				// IAB Service has not initialised yet.
				setupIAB();
			}
			else if ((m_state & (STATE_PRODUCTS_READY | STATE_PRODUCTS_QUERIED)) == STATE_PRODUCTS_READY)
				queryAllProducts();
		}
	}


	/**
	 * Stores the purchase before the native call so that consume() and endValidation() act on it;
	 * the raw product ID is sent in its original case, not the lowercased one. Sets VALIDATING,
	 * which holds back further queued validations in update() until endValidation().
	 */
	private void validatePurchase(Purchase purchase, boolean hide)
	{
		logMsg("IABStore.validatePurchase(" + purchase + ")");

		// Validate with C++ code.
		String productID = purchase.getSku();
		m_transientPurchase = purchase;
		Product product = getProduct(productID);

		nativeValidatePurchase(purchase.getPackageName(), product.m_rawProductID, purchase.getOrderId(), purchase.getDeveloperPayload(), purchase.getToken(), hide);

		applyStateFlag(STATE_VALIDATING);
	}


	private void doPurchaseError(String productID, int responseCode)
	{
		nativePurchaseError("", getProduct(productID).m_rawProductID, responseCode);
		removeStateFlag(STATE_PURCHASING);
	}


	//////////////////////////////////////////////////////////////////////
	// IAB helper callbacks
	//////////////////////////////////////////////////////////////////////

	// Listener called when the product details have been queried
	private IabHelper.QueryInventoryFinishedListener m_queryAllInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
		{
			logMsg("IABStore.m_queryAllInventoryListener.onQueryInventoryFinished(result=" + result.isSuccess() + ", " + inventory + ")");
			checkResultForUnreachable(result);

			if (result.isFailure())
				logMsg("Failed to query all product information!");
			else if (inventory == null)
				logMsg("No product information to query from!");
			else if (m_products == null || m_products.length == 0)
			{
				logMsg("No products to query into!");
				applyStateFlag(STATE_PRODUCTS_QUERIED);
			}
			else
			{
				for (int i = 0; i < m_products.length; ++i)
				{
					String productId = m_products[i].m_productID;

					if (inventory.hasDetails(productId))
					{
						SkuDetails information = inventory.getSkuDetails(productId);
						m_products[i].m_price = information.getPrice();
						m_products[i].m_currencyCode = information.getCurrencyCode();
						m_products[i].m_currencyMicros = information.getCurrencyMicros();
						logMsg("[" + i + "] " + productId + " = " + m_products[i].m_price +
							" (micro " + m_products[i].m_currencyCode + " " + m_products[i].m_currencyMicros + ")");
					}
				}

				logMsg("Products retrieved.");
				applyStateFlag(STATE_PRODUCTS_QUERIED);
			}
		}
	};// m_queryAllInventoryListener


	// Listener called when the owned purchases have been queried
	private IabHelper.QueryInventoryFinishedListener m_restoreInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
		{
			logMsg("IABStore.m_restoreInventoryListener.onQueryInventoryFinished(result=" + result.isSuccess() + ", " + inventory + ")");
			checkResultForUnreachable(result);

			// Assume that if the query succeeded, the products were present.
			if (!result.isFailure()  && inventory != null && m_products != null && m_products.length != 0)
			{
				// Each owned product found is queued rather than validated at once.
				for (int i = 0; i < m_products.length; ++i)
				{
					// Grab ID of product.
					String productID = m_products[i].m_productID;

					// Grab purchase if it exists.
					if (inventory.hasPurchase(productID))
					{
						Purchase purchase = inventory.getPurchase(productID);
						logMsg("[" + i + "] " + productID + " sent for validation...");

						// Queue the purchase for validation.
						m_validateRequestQueue.add(purchase);
					}
				}
			}

		}
	};// m_restoreInventoryListener


	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(final IabResult result, final Purchase purchase)
		{
			logMsg("IABStore.m_purchaseFinishedListener.onIabPurchaseFinished(result=" + result.isSuccess() + ", " + purchase + ")");
			// Cleared first so that any path below, including errors, leaves the store free for
			// another purchase.
			removeStateFlag(STATE_PURCHASING);
			checkResultForUnreachable(result);

			if (result.isSuccess())
			{
				// The payload must match the one generated in buy(), tying this response to the
				// pending request; on a mismatch the purchase is reported as an error and not
				// validated.
				if (purchase.getDeveloperPayload().equals(m_pendingPayload))
				{
					int index = getProductIndex(purchase.getSku());
					logMsg("[" + index + "] " + purchase.getSku() + " sent for validation...");

					// Validate the purchase.
					validatePurchase(purchase, false);
				}
				else
					doPurchaseError(purchase.getSku(), -1003);

				m_pendingProductID = null;
			}
			else if (result.isFailure())
			{
				switch (result.getResponse())
				{
					// m_pendingProductID is kept here because checkPurchaseAlreadyBought() looks
					// it up when no purchase object came back.
					case 7:
						// Product has already been bought, treat it like a restore and continue transaction as a validation.
						checkPurchaseAlreadyBought(purchase);
						break;
					default:
						// Legitimate failure, report purchase error back to the C++ and end transaction.
						if (purchase != null)
							doPurchaseError(purchase.getSku(), result.getResponse());
						else
							doPurchaseError(m_pendingProductID, result.getResponse());
						m_pendingProductID = null;
						break;
				}
	 		}

			// Cleared on every path, so a later response with this payload no longer matches.
			m_pendingPayload = null;
		}
	};// m_purchaseFinishedListener


	// Callback for when a consumption is finished
	private IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			checkResultForUnreachable(result);

			m_transientPurchase = null;
			logMsg("IABStore.m_consumeFinishedListener.onConsumeFinished(" + purchase + ", result=" + result.isSuccess() + ")");
		}
	};// m_consumeFinishedListener


	private void checkPurchaseAlreadyBought(final  Purchase purchase)
	{
		// The dialog is built up front but shown only when a positive button was set; the early
		// returns below skip showing it. It cannot be cancelled, so validation starts only after
		// the user taps OK.
		final AlertDialog.Builder dlgAlert  = AlertDialogBuilderCompat.createBuilder(m_activity);
		dlgAlert.setTitle(m_activity.getResources().getString(R.string.purchase));
		dlgAlert.setMessage(m_activity.getResources().getString(R.string.purchased_already));
		dlgAlert.setCancelable(false);

		logMsg("IABStore.checkPurchaseAlreadyBought(" + purchase + ")");

		m_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Get the purchase object.
					m_iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
					{
						public void onQueryInventoryFinished(IabResult gotInventoryResult, final Inventory inventory)
						{
							checkResultForUnreachable(gotInventoryResult);

							if (inventory == null)
							{
								// Query failed, no purchases could be queried: the game hears of it.
								doPurchaseError(purchase != null ? purchase.getSku() : m_pendingProductID, gotInventoryResult.getResponse());
								return;
							}
							else if (purchase != null)
							{
								// This purchase should exist in specified inventory, since it was used as defining result.
								// If it doesn't, odd things have happened
								if (inventory.hasPurchase(purchase.getSku()))
								{
									dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();

											// Validate the purchase.
											validatePurchase(inventory.getPurchase(purchase.getSku()), false);
										}
									});
								}
								else
								{
									// Odd circumstance of being told purchased previously but got an unknown purchase object.
									doPurchaseError(purchase.getSku(), gotInventoryResult.getResponse());
									return;
								}
							}
							else
							{
								// No purchase object was supplied, look up the pending product instead.
								if (inventory.hasPurchase(m_pendingProductID))
								{
									// Product needs to be queried/validated.
									final Purchase newPurchase = inventory.getPurchase(m_pendingProductID);
									// Cleared once the owned purchase is found, so the pending ID
									// no longer refers to it.
									m_pendingProductID = null;

									dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();

											// Validate the purchase.
											validatePurchase(newPurchase, false);
										}
									});
								}
								else
								{
									// Something weird has happened.
									doPurchaseError(m_pendingProductID, gotInventoryResult.getResponse());
									return;
								}
							}

							dlgAlert.create().show();
						}// onQueryInventoryFinished
					});
				}
				catch (Exception ex)
				{
					logMsg("Failed purchase check: " + ex);
				}
			}
		});
	}


	private void checkResultForUnreachable(final IabResult result)
	{
		logMsg("IABStore.checkResultForUnreachable(" + result + ")");
		// If result was ok, ensure that the state flag is not set.
		if (result.isSuccess())
			removeStateFlag(STATE_UNREACHABLE);
		else
		{
			// Not successful, analyse result code.
			switch (result.getResponse())
			{
				// Only code 3 marks the service unreachable; 5 and 6 leave the flag as it is, and
				// every other code, like success, clears it.
				case 3:
					applyStateFlag(STATE_UNREACHABLE);
					break;
				case 5:
				case 6:
					// Leave the reachability state unchanged.
					break;
				default:
					removeStateFlag(STATE_UNREACHABLE);
					break;
			}
		}
	}// checkResultForUnreachable


	///Generate a random payload, used to match a purchase response to its request.
	private static String generatePayload()
	{
		String result = "";

		Random roller = new SecureRandom();
		for (int i = 0; i < PAYLOAD_LENGTH; ++i)
			result += (char)(roller.nextInt('Z' - '0') + '0');

		return result;
	}


	//////////////////////////////////////////////////////////////////////
	// Native code calls
	//////////////////////////////////////////////////////////////////////

	///Native method for IAP Validation in Game
	private native void nativeValidatePurchase(String packageName, String productID, String orderID, String devPay, String token, boolean hide);


	///Native method for IAP Purchase Error in Game
	private native void nativePurchaseError(String packageName, String productID, int error);
}// IABStore
