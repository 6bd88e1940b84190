// Stand-in for the Flurry Analytics SDK's FlurryAgent (stubs/): records the API key a session is built
// with, the user id and every event it is given.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
   public static String apiKey;
   public static String userId;
   public static final List<Object[]> events = new ArrayList<Object[]>(); // {name, parameters}

   private FlurryAgent() {}

   public static void reset()
   {
      apiKey = null;
      userId = null;
      events.clear();
   }

   public static void setUserId(String id)
   {
      userId = id;
   }

   public static void logEvent(String eventId, Map<String, String> parameters)
   {
      events.add(new Object[] {eventId, new HashMap<String, String>(parameters)});
   }

   public static class Builder
   {
      public Builder withLogEnabled(boolean enabled)
      {
         return this;
      }

      public void build(Context context, String key)
      {
         apiKey = key;
      }
   }
}
