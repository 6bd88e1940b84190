// Stand-in for Google Play services' AdvertisingIdClient (stubs/): answers with the advertising id
// and limit-ad-tracking flag that whoever plays the device set; with no id set, Play services is
// unavailable and the lookup throws IOException.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient
{
	private static String s_id;
	private static boolean s_limitAdTracking;

	public static synchronized void setDevice(String id, boolean limitAdTracking)
	{
		s_id = id;
		s_limitAdTracking = limitAdTracking;
	}

	public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException
	{
		if (s_id == null)
		{
			throw new IOException("Google Play services unavailable");
		}
		return new Info(s_id, s_limitAdTracking);
	}

	public static final class Info
	{
		private final String m_id;
		private final boolean m_limitAdTracking;

		public Info(String id, boolean limitAdTracking)
		{
			m_id = id;
			m_limitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return m_id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return m_limitAdTracking;
		}
	}
}
