// Stand-in for Google Play services' GooglePlayServicesUtil (stubs/): the services are present on this
// device; an error dialog says what the error code means.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;

public final class GooglePlayServicesUtil
{
   private GooglePlayServicesUtil() {}

   public static int isGooglePlayServicesAvailable(Context context)
   {
      return ConnectionResult.SUCCESS;
   }

   public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener)
   {
      String message = errorCode == ConnectionResult.SUCCESS ? "Could not sign in to Google Play Games."
                                                             : "Google Play services error " + errorCode + ".";
      return new AlertDialog.Builder(activity).setTitle("Google Play services").setMessage(message)
         .setPositiveButton(android.R.string.ok, null).setOnCancelListener(cancelListener).create();
   }
}
