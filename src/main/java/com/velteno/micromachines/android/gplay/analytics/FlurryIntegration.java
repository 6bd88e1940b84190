/*
 * Starts the Flurry agent with one of three keys, chosen by the live-device bit and the analytics
 * consent flag, then assigns the shared analytics user id and marks Flurry ready for events.
 */
package com.velteno.micromachines.android.gplay.analytics;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

public class FlurryIntegration {

	private static boolean m_initialised = false;
	
	public static void init(Activity context, boolean allowAnalytics)
	{
		// Non-live devices use the development key whatever allowAnalytics says.
		if(AnalyticsManager.IsLiveDevice()){
			if(allowAnalytics){
				new FlurryAgent.Builder().withLogEnabled(false).build(context, "FLURRY_API_KEY_LIVE");
			}
			else{
				new FlurryAgent.Builder().withLogEnabled(false).build(context, "FLURRY_API_KEY_LIVE_NO_ANALYTICS");
			}
		}
		else{
			new FlurryAgent.Builder().withLogEnabled(false).build(context, "FLURRY_API_KEY_DEV");
		}
		
		FlurryAgent.setUserId(AnalyticsManager.getAnalyticsUserId());

		//signal initialised once the flag is set, so events logged in answer reach Flurry
		m_initialised = true;
		AnalyticsManager.signalProviderInitialised();
	}
	
	public static boolean isInitialised(){
		return m_initialised;
	}
	
}
