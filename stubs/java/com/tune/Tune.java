// Stand-in for the Tune attribution SDK (stubs/): records the ids it is started with, the activity given
// as referral source and each session measured.
package com.tune;

import android.app.Activity;
import android.content.Context;

public class Tune
{
   private static Tune s_instance;

   public final String advertiserId;
   public final String conversionKey;
   public Activity referralSource;
   public int sessions;

   private Tune(String advertiserId, String conversionKey)
   {
      this.advertiserId = advertiserId;
      this.conversionKey = conversionKey;
   }

   public static Tune init(Context context, String advertiserId, String conversionKey)
   {
      s_instance = new Tune(advertiserId, conversionKey);
      return s_instance;
   }

   public static Tune getInstance()
   {
      return s_instance;
   }

   public void setReferralSources(Activity activity)
   {
      referralSource = activity;
   }

   public void measureSession()
   {
      sessions++;
   }
}
