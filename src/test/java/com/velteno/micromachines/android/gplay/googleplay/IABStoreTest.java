/*
 * Tests IABStore against StandInBillingService, which is bound through Robolectric in place of the
 * Play billing service; leaving it unbound makes setup fail. Tests drive setup and purchases as
 * the engine does and read the nativePurchaseError and nativeValidatePurchase calls recorded by
 * Engine. The billing helper works on threads named IabHelper that post back to the main looper,
 * so settle must follow each asynchronous step. The subclass built in setUp lets m_ownedCode and
 * m_buyThrows change the store's answers.
 */
package com.velteno.micromachines.android.gplay.googleplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.fusepowered.FuseSDK;
import com.fusepowered.data.VerifiedPurchase;
import com.velteno.micromachines.android.gplay.MainActivity;
import com.velteno.micromachines.android.gplay.analytics.AnalyticsManager;
import com.velteno.micromachines.android.gplay.analytics.FuseIntegration;
import com.velteno.micromachines.android.gplay.googleplay.util.IabHelper;
import com.velteno.micromachines.android.gplay.googleplay.util.Inventory;
import com.velteno.micromachines.android.gplay.googleplay.util.Purchase;
import com.velteno.standin.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IABStoreTest
{
	private Application m_app;
	private MainActivity m_activity;
	private StandInBillingService m_store;
	private int m_ownedCode = 0;	// what the store answers to getPurchases in the unreachable test
	private boolean m_buyThrows = false;	// the store's getBuyIntent throws


	@Before
	public void setUp()
	{
		Engine.reset();
		m_app = RuntimeEnvironment.getApplication();
		m_store = new StandInBillingService(m_app)
		{
			@Override
			public Bundle getPurchases(int api, String pkg, String type, String token)
			{
				Bundle owned = super.getPurchases(api, pkg, type, token);
				owned.putInt("RESPONSE_CODE", m_ownedCode);
				return owned;
			}

			@Override
			public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload)
			{
				if (m_buyThrows)
					throw new IllegalStateException("busy");
				return super.getBuyIntent(api, pkg, sku, type, payload);
			}
		};
		// Prices are given in micros: 4990000 / 1000000 = 4.99, as getProductPriceValue(1) shows.
		m_store.addProduct("coins_small", "€0.99", "EUR", 990000);
		m_store.addProduct("unlock_all", "€4.99", "EUR", 4990000);
		m_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}


	private void register()
	{
		// Without this binding, bindService finds no billing service and setup fails, as in
		// buyWhileUnreachableFailsAndUpdateRetriesAfterTenSeconds.
		shadowOf(m_app).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
			new ComponentName("com.android.vending", "StandInBillingService"), m_store);
	}


	/** As the engine does: setup, then the product list. */
	private IABStore startStore()
	{
		IABStore iab = IABStore.createInstance();
		IABStore.setup(m_activity);
		// The engine's names differ in case from the store's skus. Tests still find the prices and
		// expect errors reported with the engine's spelling. The flags mark Coins_Small as
		// consumable and Unlock_All as not, which the consume test relies on.
		iab.setupProducts(new String[] { "Coins_Small", "Unlock_All" }, new boolean[] { true, false });
		settle();
		return iab;
	}


	/** Runs the main looper until no billing worker is left and nothing is queued. */
	public static void settle()
	{
		// That is at most 500 rounds of 10 ms, about 5 seconds, before the test fails.
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			// workers first: once none is left, all they post is queued
			if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("IabHelper")) && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			try { Thread.sleep(10); } catch (InterruptedException ex) { throw new AssertionError(ex); }
		}
		fail("billing did not settle");
	}


	/** Buys product i and answers with what the store's purchase screen returns. */
	private void buyAndAnswer(IABStore iab, int i)
	{
		// The started activity is handed back as the result data, so an older intent must not
		// remain queued ahead of it.
		shadowOf(m_app).clearNextStartedActivities();
		assertTrue(iab.buy(i));
		assertEquals(IABStore.REQUEST_PURCHASE_ID, shadowOf(m_activity).getLastIntentSenderRequest().requestCode);
		shadowOf(m_activity).callOnActivityResult(IABStore.REQUEST_PURCHASE_ID, Activity.RESULT_OK, shadowOf(m_app).getNextStartedActivity());
	}


	private KeyPair paidStore() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		// The store gets the private half. The public half, passed to ownedAsSeenWith, is what
		// makes a helper accept these purchases.
		m_store.setPaid(keys.getPrivate());
		return keys;
	}


	/** The store's paid purchase screen answers: the product is owned. */
	private void own(String sku)
	{
		m_store.getBuyIntent(3, m_app.getPackageName(), sku, "inapp", "payload-1");
	}


	/** The owned purchases a helper holding the given key accepts. */
	public static Inventory ownedAsSeenWith(String base64Key)
	{
		// A new helper is built for each call, so the same store can be viewed through different
		// keys. The array carries the inventory out of the listener, and settle makes sure the
		// listener has run before it is read.
		IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), base64Key);
		helper.startSetup(r -> {});
		settle();
		Inventory[] found = new Inventory[1];
		helper.queryInventoryAsync((r, inventory) -> found[0] = inventory);
		settle();
		return found[0];
	}


	private static Inventory ownedAsSeenWith(KeyPair keys)
	{
		// NO_WRAP gives a single line of base64 for the X.509 encoding of the public key.
		return ownedAsSeenWith(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
	}


	@Test
	public void setupListsProductsWithTheirPrices()
	{
		register();
		IABStore iab = startStore();

		assertTrue(iab.isSetupComplete());
		assertEquals("€0.99", iab.getProductPrice(0));
		assertEquals("EUR", iab.getProductCurrencyCode(0));
		assertEquals(4.99f, iab.getProductPriceValue(1), 1e-6f);
		assertEquals("€4.99", iab.getProductPrice("unlock_all"));
		// Indexes outside the two products (2, -1 and 7) give null or 0.
		assertNull(iab.getProductPrice(2));
		assertNull(iab.getProductCurrencyCode(-1));
		assertEquals(0f, iab.getProductPriceValue(7), 0f);
	}


	@Test
	public void unpaidPurchaseReachesTheEngineAsAnErrorAndFreesTheStore()
	{
		register();
		IABStore iab = startStore();

		buyAndAnswer(iab, 0);

		// The store has no paid key here, so the purchase fails. The engine hears the failure with
		// an empty package name, and the later buy(1) shows that the store was freed.
		assertArrayEquals(new Object[] { "", "Coins_Small", 1 }, Engine.last("nativePurchaseError"));
		assertTrue(iab.buy(1));
	}


	@Test
	public void secondBuyBeforeTheFirstStartsIsRefusedAndAFlowThatCannotStartFreesTheStore() throws Exception
	{
		register();
		IABStore iab = startStore();
		boolean[] answers = new boolean[2];
		// The buys run on a separate thread, as the game's calls would. The first starts a flow,
		// and the second is refused while that flow is still pending.
		Thread game = new Thread(() -> { answers[0] = iab.buy(0); answers[1] = iab.buy(1); });
		game.start();
		game.join();
		settle();
		assertTrue(answers[0]);
		assertFalse(answers[1]);
		// A cancelled result ends the pending flow and frees the store for the next buy.
		shadowOf(m_activity).callOnActivityResult(IABStore.REQUEST_PURCHASE_ID, Activity.RESULT_CANCELED, null);

		m_buyThrows = true;
		// buy still returns true even though the flow cannot start; the engine then gets
		// IABHELPER_UNKNOWN_ERROR, and the store is free again for buyAndAnswer.
		assertTrue(iab.buy(1));
		assertArrayEquals(new Object[] { "", "Unlock_All", IabHelper.IABHELPER_UNKNOWN_ERROR }, Engine.last("nativePurchaseError"));
		m_buyThrows = false;
		buyAndAnswer(iab, 0);
	}


	@Test
	public void paidPurchaseSignedWithAnotherKeyIsRefused() throws Exception
	{
		register();
		// The generated key is not given to IABStore, so the purchase is signed with a key that
		// IABStore's check does not accept.
		paidStore();
		IABStore iab = startStore();

		buyAndAnswer(iab, 1);

		assertArrayEquals(new Object[] { "", "Unlock_All", IabHelper.IABHELPER_VERIFICATION_FAILED }, Engine.last("nativePurchaseError"));
		assertTrue(Engine.calls("nativeValidatePurchase").isEmpty());
	}


	@Test
	public void buyWhileUnreachableFailsAndUpdateRetriesAfterTenSeconds()
	{
		IABStore iab = startStore();	// no billing service: setup fails
		ConnectivityManager connectivity = m_app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(connectivity);
		network.setActiveNetworkInfo(null);

		assertFalse(iab.buy(0));

		register();
		network.setActiveNetworkInfo(online);
		// Nine seconds on the looper clock are not enough for update to retry setup. One more
		// second makes ten, and the retry succeeds now that the service is bound.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		iab.update();
		settle();
		assertFalse(iab.isSetupComplete());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		iab.update();
		settle();
		assertTrue(iab.isSetupComplete());
		assertTrue(iab.buy(0));
	}


	@Test
	public void restoreQueuesNoPurchaseWhoseSignatureFails() throws Exception
	{
		register();
		paidStore();
		own("coins_small");
		IABStore iab = startStore();

		assertTrue(iab.restore());
		settle();
		// update is where any queued purchase would reach nativeValidatePurchase, and none does.
		iab.update();

		assertTrue(Engine.calls("nativeValidatePurchase").isEmpty());
	}


	@Test
	public void consumeConsumesOnlyAConsumableTransientPurchase() throws Exception
	{
		register();
		KeyPair keys = paidStore();
		IABStore iab = startStore();
		own("unlock_all");
		own("coins_small");
		// The transient purchase is set directly, using a purchase accepted under the test's key.
		// Unlock_All is not consumable, so it stays owned. Coins_Small is consumed, and the field
		// is cleared.
		iab.m_transientPurchase = ownedAsSeenWith(keys).getPurchase("unlock_all");
		iab.consume();
		settle();
		assertTrue(ownedAsSeenWith(keys).hasPurchase("unlock_all"));

		iab.m_transientPurchase = ownedAsSeenWith(keys).getPurchase("coins_small");
		iab.consume();
		settle();
		assertNull(iab.m_transientPurchase);
		assertFalse(ownedAsSeenWith(keys).hasPurchase("coins_small"));
	}


	@Test
	public void canPurchaseNeedsSetupAndProductsAndSetupCompleteTheirDetails()
	{
		register();
		IABStore iab = IABStore.createInstance();
		assertFalse(iab.canPurchase());
		IABStore.setup(m_activity);
		shadowOf(Looper.getMainLooper()).idle();
		// Setup alone is not enough. Once setupProducts runs, canPurchase turns true at once, but
		// isSetupComplete waits until the product details arrive after settle.
		assertFalse(iab.canPurchase());

		iab.setupProducts(new String[] { "Coins_Small" }, new boolean[] { true });
		assertTrue(iab.canPurchase());
		assertFalse(iab.isSetupComplete());
		settle();
		assertTrue(iab.isSetupComplete());

		assertTrue(iab.buy(0));	// busy: still both, but no second purchase
		assertTrue(iab.canPurchase() && iab.isSetupComplete());
		assertFalse(iab.buy(0));
	}


	@Test
	public void onlyResponseThreeMarksTheStoreUnreachable()
	{
		register();
		IABStore iab = startStore();
		// Each row is tracked from a store that can purchase. Code 3 turns purchasing off. Codes 5
		// and 6 leave it off. Code 1 turns it back on, 3 turns it off again, and 0 restores it.
		// Only 3 switches purchasing off.
		int[][] steps = { { 3, 0 }, { 5, 0 }, { 6, 0 }, { 1, 1 }, { 3, 0 }, { 0, 1 } };	// response, can purchase after
		for (int[] step : steps)
		{
			m_ownedCode = step[0];
			iab.queryAllProducts();
			settle();
			assertEquals("response " + step[0], step[1] == 1, iab.canPurchase());
		}
	}


	@Test
	public void analyticsLogsTheVerifiedPurchase() throws Exception
	{
		register();
		KeyPair keys = paidStore();
		own("coins_small");
		Purchase purchase = ownedAsSeenWith(keys).getPurchase("coins_small");
		FuseSDK.reset();
		// Fuse is started directly, without going through the analytics layer, so
		// logVerifiedPurchase has a started Fuse to log to.
		FuseIntegration.init(m_activity, true);

		AnalyticsManager.logVerifiedPurchase(0.99f, "EUR", purchase);

		VerifiedPurchase logged = (VerifiedPurchase)FuseSDK.purchases.get(0)[0];
		assertEquals("0", logged.purchaseState);
		assertEquals("coins_small", logged.productId);
		assertEquals("payload-1", logged.developerPayload);
		assertEquals(purchase.getToken(), logged.purchaseToken);
		assertEquals(purchase.getOrderId(), logged.orderId);
		assertEquals(purchase.getPurchaseTime(), logged.purchaseTime);
		assertFalse(logged.purchaseToken.isEmpty() || logged.orderId.isEmpty());
	}
}
