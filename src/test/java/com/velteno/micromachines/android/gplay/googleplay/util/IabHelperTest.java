/*
 * Checks IabHelper's signature check. A purchase signed with the store's private key must be
 * listed only when the helper holds the matching public key. A second key pair, base64 text that
 * is not an X.509 key, and an empty key must all hide the purchase.
 */
package com.velteno.micromachines.android.gplay.googleplay.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.velteno.micromachines.android.gplay.googleplay.IABStoreTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest
{
	@Test
	public void onlyPurchasesSignedForTheGivenKeyAreAccepted() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		StandInBillingService store = new StandInBillingService(app);
		store.addProduct("coins_small", "€0.99", "EUR", 990000);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
			new ComponentName("com.android.vending", "StandInBillingService"), store);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair storeKeys = generator.generateKeyPair();
		store.setPaid(storeKeys.getPrivate());
		store.getBuyIntent(3, app.getPackageName(), "coins_small", "inapp", "payload");

		assertTrue(IABStoreTest.ownedAsSeenWith(base64(storeKeys)).hasPurchase("coins_small"));
		// another key, base64 that is no X.509 key, no key at all
		for (String key : new String[] { base64(generator.generateKeyPair()), "bm90IGEga2V5", "" })
			assertFalse(IABStoreTest.ownedAsSeenWith(key).hasPurchase("coins_small"));
	}


	private static String base64(KeyPair keys)
	{
		// This is the same encoding as IABStoreTest's overload that takes a KeyPair, which is
		// private and so cannot be called from here.
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}
}
