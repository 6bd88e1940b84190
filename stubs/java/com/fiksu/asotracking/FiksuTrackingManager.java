// Stand-in for the Fiksu app-store attribution SDK (stubs/): records the application it is started with.
package com.fiksu.asotracking;

import android.app.Application;

public final class FiksuTrackingManager
{
   public static Application application;

   private FiksuTrackingManager() {}

   public static void initialize(Application app)
   {
      application = app;
   }
}
