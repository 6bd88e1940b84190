// Stand-in for Google Play services' analytics GoogleAnalytics (stubs/): one instance per process,
// handing out a tracker for each tracking id it is asked for.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics
{
	private static GoogleAnalytics s_instance;

	private GoogleAnalytics()
	{
	}

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (s_instance == null)
		{
			s_instance = new GoogleAnalytics();
		}
		return s_instance;
	}

	public Tracker newTracker(String trackingId)
	{
		return new Tracker(trackingId);
	}
}
