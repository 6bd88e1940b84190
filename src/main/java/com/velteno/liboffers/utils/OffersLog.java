package com.velteno.liboffers.utils;

import android.util.Log;

/**
 * Logging for the offers library, on the Android log.
 */
public final class OffersLog
{
	private OffersLog()
	{
	}

	public static void d(String tag, String message)
	{
		Log.d(tag, message);
	}

	public static void w(String tag, String message)
	{
		Log.w(tag, message);
	}

	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}
}
