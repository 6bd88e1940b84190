// Stand-in for the Facebook SDK's AppEventsLogger (stubs/): logs the app activation event it would send.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
	public static void activateApp(Context context)
	{
		Log.i("FacebookSDK.AppEvents", "fb_mobile_activate_app " + context.getPackageName());
	}
}
