package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the running application.
 */
public final class DeviceUtils
{
	private DeviceUtils()
	{
	}

	/**
	 * The application's package name: the conversion server matches it against the target bundle
	 * ids of earlier appstore opens.
	 */
	public static String getApplicationName(Context context)
	{
		return context.getPackageName();
	}

	/**
	 * The versionName from the manifest, or null when the package cannot be read.
	 */
	public static String getApplicationVersion(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
