// Stand-in for Google Play services' ConnectionResult (stubs/): why a GoogleApiClient could not connect,
// with the screen that resolves it when there is one.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult
{
   public static final int SUCCESS = 0;
   public static final int SIGN_IN_REQUIRED = 4;

   public final int errorCode;
   private final Intent m_resolution;

   public ConnectionResult(int errorCode, Intent resolution)
   {
      this.errorCode = errorCode;
      m_resolution = resolution;
   }

   public boolean hasResolution()
   {
      return m_resolution != null;
   }

   public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
   {
      if (m_resolution == null)
         throw new IntentSender.SendIntentException("no resolution");
      activity.startActivityForResult(m_resolution, requestCode);
   }
}
