// Stand-in for the Facebook SDK's FacebookSdk (stubs/): holds the application id and the logging
// behaviours; initialising for a new application (a new process) starts with no token and an empty graph.
package com.facebook;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk
{
	private static final Set<LoggingBehavior>	s_loggingBehaviors = new HashSet<LoggingBehavior>();
	private static String						s_applicationId;
	private static Context						s_applicationContext;
	
	private FacebookSdk()
	{
	}
	
	public static void setApplicationId(String applicationId)
	{
		s_applicationId = applicationId;
	}
	
	public static void sdkInitialize(Context context)
	{
		if (s_applicationId == null || s_applicationId.isEmpty())
		{
			throw new FacebookException("A valid Facebook app id must be set");
		}
		
		if (context.getApplicationContext() != s_applicationContext)
		{
			s_applicationContext = context.getApplicationContext();
			AccessToken.setCurrentAccessToken(null);
			Graph.reset();
		}
	}
	
	public static void setClientToken(String clientToken)
	{
		// Only requests made without a user token would send it, and the app makes none.
	}
	
	public static void clearLoggingBehaviors()
	{
		s_loggingBehaviors.clear();
	}
	
	public static void addLoggingBehavior(LoggingBehavior behavior)
	{
		s_loggingBehaviors.add(behavior);
	}
	
	static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior)
	{
		return s_loggingBehaviors.contains(behavior);
	}
}
