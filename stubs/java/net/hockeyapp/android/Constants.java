// Stand-in for the HockeyApp SDK's Constants (stubs/): loadFromContext fills in where crash files go and
// the app and device facts a crash report carries.
package net.hockeyapp.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Constants
{
   public static String FILES_PATH;
   public static String APP_PACKAGE;
   public static String APP_VERSION;
   public static String ANDROID_VERSION;
   public static String PHONE_MANUFACTURER;
   public static String PHONE_MODEL;

   public static void loadFromContext(Context context)
   {
      FILES_PATH = context.getFilesDir().getAbsolutePath();
      APP_PACKAGE = context.getPackageName();
      try
      {
         APP_VERSION = Integer.toString(context.getPackageManager().getPackageInfo(APP_PACKAGE, 0).versionCode);
      }
      catch (PackageManager.NameNotFoundException e)
      {
         APP_VERSION = null;
      }
      ANDROID_VERSION = Build.VERSION.RELEASE;
      PHONE_MANUFACTURER = Build.MANUFACTURER;
      PHONE_MODEL = Build.MODEL;
   }
}
