package com.velteno.liboffers.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Items with an expiry date, kept in the application's shared preferences so they survive a
 * restart.
 */
public class Cache
{
	private static final String PREFERENCES_NAME = "OffersCache";
	private static final String EXPIRY_SUFFIX = ".expires";

	private final SharedPreferences preferences;

	// ------------------------------------------------------------------
	public Cache(Context context)
	{
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The item stored under id, or null when there is none or it has expired; an expired item is
	 * removed.
	 */
	public String getCacheItemForId(String id)
	{
		String item = preferences.getString(id, null);
		if (item != null && preferences.getLong(id + EXPIRY_SUFFIX, 0) <= System.currentTimeMillis())
		{
			preferences.edit().remove(id).remove(id + EXPIRY_SUFFIX).commit();
			return null;
		}
		return item;
	}

	// ------------------------------------------------------------------
	public void replaceCacheItemForId(String id, String item, Date expiryDate)
	{
		preferences.edit().putString(id, item).putLong(id + EXPIRY_SUFFIX, expiryDate.getTime()).commit();
	}
}
