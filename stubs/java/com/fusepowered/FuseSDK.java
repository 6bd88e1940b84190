// Stand-in for the Fuse ads SDK's FuseSDK (stubs/): a session that starts at once (or fails with
// sessionError), ad zones held in memory that whoever plays the ad server fills, and a record of the
// events and purchases it is given. Answers come back through the session's listener.
package com.fusepowered;

import android.app.Activity;

import com.fusepowered.data.VerifiedPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FuseSDK
{
   /** The ad server's zones: a zone listed has an ad ready; its value is the ad's reward, or null. */
   public static final Map<String, RewardedInfo> zones = new HashMap<String, RewardedInfo>();
   /** When set, sessions fail to start with this error. */
   public static FuseError sessionError;

   // What the app gave
   public static String appId;
   public static final List<Object[]> events = new ArrayList<Object[]>();    // {name} or {name, id, value, parameters}
   public static final List<Object[]> purchases = new ArrayList<Object[]>(); // {purchase, price, currency}

   private static FuseSDKListener s_listener;
   private static String s_showing;

   private FuseSDK() {}

   public static void reset()
   {
      zones.clear();
      sessionError = null;
      appId = null;
      events.clear();
      purchases.clear();
      s_showing = null;
   }

   public static void startSession(String appID, Activity activity, FuseSDKListener listener, HashMap<String, String> options)
   {
      appId = appID;
      s_listener = listener;
      if (sessionError != null)
         listener.sessionLoginError(sessionError);
      else
         listener.sessionStartReceived();
   }

   public static void preloadAdForZoneID(String zoneId)
   {
      boolean available = zones.containsKey(zoneId);
      s_listener.adAvailabilityResponse(available, zoneId, available ? 1 : 0);
   }

   public static boolean isAdAvailableForZoneID(String zoneId)
   {
      return zones.containsKey(zoneId);
   }

   public static RewardedInfo getRewardedInfoForZoneID(String zoneId)
   {
      return zones.get(zoneId);
   }

   public static void showAdForZoneID(String zoneId, HashMap<String, String> options)
   {
      if (zones.containsKey(zoneId))
         s_showing = zoneId;
      else
         s_listener.adFailedToDisplay();
   }

   /** Whoever watches the ad closes it; a rewarded ad gives its reward first. */
   public static void closeAd()
   {
      if (s_showing == null)
         return;
      RewardedInfo reward = zones.get(s_showing);
      s_showing = null;
      if (reward != null)
         s_listener.rewardedAdCompleteWithObject(reward);
      s_listener.adWillClose();
   }

   public static void registerEvent(String name)
   {
      events.add(new Object[] {name});
   }

   public static void registerEvent(String name, String paramName, String paramValue, HashMap<String, Number> variables)
   {
      events.add(new Object[] {name, paramName, paramValue, variables});
   }

   public static void registerInAppPurchase(VerifiedPurchase purchase, float price, String currency)
   {
      purchases.add(new Object[] {purchase, price, currency});
   }
}
