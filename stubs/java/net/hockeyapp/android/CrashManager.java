// Stand-in for the HockeyApp SDK's CrashManager (stubs/): records the app id of each registration.
package net.hockeyapp.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CrashManager
{
   public static final List<String> registered = new ArrayList<String>();

   public static void register(Context context, String appIdentifier)
   {
      registered.add(appIdentifier);
   }
}
