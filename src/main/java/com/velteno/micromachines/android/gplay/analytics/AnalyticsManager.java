/*
 * Routes game analytics events to Flurry and Fuse, each gated by a bit mask read from native code
 * and by a per-call provider mask. The expected order is: construct with the activity, call
 * onCreate to fetch the flags, then call initialiseAnalytics to start each enabled provider. Event
 * calls reach a provider only after its integration reports itself initialised, and the three
 * event methods return early once javaSetEnabled(false) has been called. The class also keeps a
 * persistent per-install user id and forwards verified purchases to Fuse.
 */
package com.velteno.micromachines.android.gplay.analytics;

import android.app.Activity;

import com.velteno.micromachines.android.gplay.MainActivity;
import com.velteno.micromachines.android.gplay.googleplay.util.Purchase;
import com.flurry.android.FlurryAgent;
import com.fusepowered.FuseSDK;
import com.fusepowered.data.VerifiedPurchase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class AnalyticsManager {
	// ***** STATICS ******
	
	private static AnalyticsManager sInstance;
	
	/**
	 * Static and shared; it can only move from true to false.
	 */
	private static boolean m_enabled = true;
	/**
	 * Bit 0x2 gates Flurry and bit 0x1 gates Fuse in initialiseAnalytics, and IsLiveDevice reads
	 * bit 0x200. The value stays 0 until onCreate runs, so no provider starts before then.
	 */
	private static int m_configFlags = 0;
	
	
	// Cached purchase, used by logVerifiedPurchase when
	// no purchase is passed in.
	public static Purchase m_cachedPurchase = null;
	
	/**
	 * Implemented in native code; its return value becomes m_configFlags.
	 */
	public static native int nativeConfigureAnalytics();	
	/**
	 * Each integration calls this when its start-up finishes: Flurry right away, and Fuse on
	 * session start or on session login error.
	 */
	public static native void signalProviderInitialised();
	
	
	// ***** MEMBERS ******
	
	private Activity mActivity;
	
	// ***** METHODS ******
	
	public AnalyticsManager(Activity activity){
		mActivity=activity;
		// Registers the latest instance for instance() and getAnalyticsUserId.
		sInstance = this;
	}
	
	public void onCreate(){
		// query the analytics configuration from native code
		m_configFlags = nativeConfigureAnalytics();
	}
	
	public void initialiseAnalytics(boolean allowAnalytics){
		// For example, flags 0x3 start both providers, 0x2 starts only Flurry and 0 starts
		// neither. allowAnalytics is passed through so each integration picks its own mode.
		if((m_configFlags & 0x2) != 0){
			FlurryIntegration.init(mActivity, allowAnalytics);
			
		}
		
		if((m_configFlags & 0x1) != 0){
			FuseIntegration.init(mActivity, allowAnalytics);
		}
	}
	
	// ------------------------------------------------------
	
	static public AnalyticsManager instance(){
		return sInstance;
	}
	static public boolean IsLiveDevice(){
		return (m_configFlags & 0x200) != 0;
	}
	
	
    public static void javaSetEnabled(boolean enabled){
    	// once disabled, remains disabled
    	if(!enabled){
    		// Only a false argument is stored, so calling javaSetEnabled(true) after a disable has
    		// no effect.
    		m_enabled = enabled;
    	}
    }

	public static void javaLogSimpleEvent(String eventName, int providerFlags)
	{
		if(!m_enabled){
			return;
		}
		
		// The provider must be initialised and the caller's mask must also select it. For example,
		// providerFlags 0x1 skips Flurry even when Flurry is running.
		if(FlurryIntegration.isInitialised() &&
		  (providerFlags & 0x2) != 0)
		{

			HashMap<String, String> eventParameters = new HashMap<String, String>();
			addTimeStamp(eventParameters);
			FlurryAgent.logEvent(eventName, eventParameters);
		}
		
		if(FuseIntegration.isInitialised() &&
		  (providerFlags & 0x1) != 0)
		{
			// No id and value in the simple case
			FuseSDK.registerEvent(eventName);
		}	
	}
	
	public static void javaLogEvent(String eventName, int providerFlags, String []pairs)
	{
		if(!m_enabled){
			return;
		}
		
		// Only Flurry receives these events; bit 0x1 in providerFlags has no effect here.
		if(FlurryIntegration.isInitialised() &&
		  (providerFlags & 0x2) != 0)
		{
			HashMap<String, String> eventParameters = new HashMap<String, String>();
			// pairs is read as key, value, key, value. A trailing odd element is dropped by the
			// integer division, and a repeated key keeps its last value. For example,
			// {"a","1","b"} yields only a=1.
			for(int i = 0; i < pairs.length / 2; ++i)
			{
				eventParameters.put(pairs[i * 2], pairs[i * 2 + 1]);
			}
			addTimeStamp(eventParameters);
			FlurryAgent.logEvent(eventName, eventParameters);
		}
	}

	public static void javaLogFuseEvent(String eventName, int providerFlags,
		String eventID, String eventValue, String[] parameterIDs, float[] parameterValues)
	{
		if(!m_enabled){
			return;
		}
		
		if(FuseIntegration.isInitialised() &&
		  (providerFlags & 0x1) != 0)
		{
			HashMap<String, Number> eventParameters = new HashMap<String, Number>();
			// parameterValues must be at least as long as parameterIDs. Each float is boxed into a
			// Number value.
			for(int i = 0; i < parameterIDs.length; ++i)
			{
				eventParameters.put(parameterIDs[i], parameterValues[i]);
			}
			
			// No timestamp is added for Fuse events
			FuseSDK.registerEvent(eventName, eventID, eventValue, eventParameters);
		}
	}
	
	public static String getAnalyticsUserId(){
		// if stored value exists, return it
		// else, generate new GUID, store it and return it
		MainActivity ma = (MainActivity)(AnalyticsManager.instance().mActivity);

		String analyticsUserId = ma.getPreferenceString("jalmera_mm_userid");
		// A null result triggers a new random UUID, which is saved so that later calls return the
		// same id.
		if(analyticsUserId == null){		
			// generate new id
			analyticsUserId = UUID.randomUUID().toString();			
			// and store it in prefs
			ma.setPreferenceString("jalmera_mm_userid", analyticsUserId);
		}
		
		// Maximum of 64 - truncate (unlikely to ever occur!)
		if(analyticsUserId.length() > 64){
			// A UUID string has 36 characters, so truncation only affects a longer value already
			// stored under this key.
			analyticsUserId = analyticsUserId.substring(0, 64);
		}
		return analyticsUserId;
	}

	private static void addTimeStamp(HashMap<String, String> map)
	{
		SimpleDateFormat dateFormatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss", Locale.US);
		// A fixed US locale and UTC keep the digits and zone the same whatever the device
		// settings.
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateString = dateFormatter.format(new Date());
		map.put("TimeStamp", dateString);
	}
	

	@SuppressWarnings("deprecation")
	public static void logVerifiedPurchase(float localizedPrice, String currencyCode, Purchase purch){
		// If Fuse has not started, the purchase is dropped and the cache is left untouched.
		if(FuseIntegration.isInitialised()){
			// consumables come in with a Purchase param
			// non-consumables need to use the cached value
			// (which is used here and then nulled)
			Purchase p = purch;
			if(p == null){
				p = m_cachedPurchase;
				// Clearing the cache after reading it means each cached purchase is reported at
				// most once; a second call with null reports nothing.
				m_cachedPurchase = null;
			}
			if(p != null){
				// The purchase state is sent as its decimal string.
				VerifiedPurchase vPurch = new VerifiedPurchase(Integer.toString(p.getPurchaseState()), p.getToken(),
						p.getSku(),  p.getOrderId(), p.getPurchaseTime(),  p.getDeveloperPayload());
				
				FuseSDK.registerInAppPurchase(vPurch, localizedPrice, currencyCode);
			}
		}
	}
}
