/*
 * Checks that UuidManager keeps one user UUID in the Cache under UserId until it expires, and that
 * it gives out the advertising ID while tracking is not limited and null once it is.
 */
package com.velteno.liboffers.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.velteno.liboffers.http.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UuidManagerTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void uuidIsMadeOnceAndKeptAcrossRestartsUntilItExpires()
	{
		String uuid = UuidManagerFactory.create(context).getUuid();
		// Parsing and printing the string again gives the same string only when it is a UUID in
		// canonical lower-case form.
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertEquals(uuid, UuidManagerFactory.create(context).getUuid());

		// An expiry one millisecond in the past makes the stored ID stale, so the next manager
		// makes a new one.
		new Cache(context).replaceCacheItemForId("UserId", uuid, new Date(System.currentTimeMillis() - 1));
		assertNotEquals(uuid, UuidManagerFactory.create(context).getUuid());
	}

	@Test
	public void advertisingIdIsWithheldWhenTrackingIsLimited()
	{
		UuidManager manager = UuidManagerFactory.create(context);
		AdvertisingIdClient.setDevice("38400000-8cf0-11bd-b23e-10b96e40000d", false);
		// The same manager sees a change made after it was built, so the ID is read on each call.
		assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", manager.advertisingIdentifier());
		AdvertisingIdClient.setDevice("38400000-8cf0-11bd-b23e-10b96e40000d", true);
		assertNull(manager.advertisingIdentifier());
	}
}
