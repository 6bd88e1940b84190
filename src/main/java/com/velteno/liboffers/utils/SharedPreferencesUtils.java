package com.velteno.liboffers.utils;

import android.content.Context;

/**
 * Small helpers over the application's private shared preferences.
 */
public final class SharedPreferencesUtils
{
	private SharedPreferencesUtils()
	{
	}

	public static boolean getBoolean(Context context, String name, String key, boolean defaultValue)
	{
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	/**
	 * Written with commit, so the value is on disk before this returns.
	 */
	public static void setBoolean(Context context, String name, String key, boolean value)
	{
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
}
