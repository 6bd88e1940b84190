// Stand-in for the device (stubs/): starts MainActivity under Robolectric as a launcher tap would, prints each
// call the engine stand-in receives and the dialogs on screen, answers the storage permission request as a
// user allowing it, then pauses and destroys the activity.
package com.velteno.standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velteno.micromachines.android.gplay.FileDownloaderService;
import com.velteno.micromachines.android.gplay.MainActivity;
import com.velteno.standin.engine.Engine;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartApp
{
   public static void main(String[] args)
   {
      Result result = JUnitCore.runClasses(Device.class);
      for (Failure failure : result.getFailures())
         System.out.println(failure.getTrace());
      System.exit(result.wasSuccessful() ? 0 : 1);
   }

   @RunWith(RobolectricTestRunner.class)
   public static class Device
   {
      @Test
      public void launch()
      {
         Engine.echo = true;
         // The device runs the expansion download service the app starts and binds.
         Application app = RuntimeEnvironment.getApplication();
         ServiceController<FileDownloaderService> service = Robolectric.buildService(FileDownloaderService.class).create();
         Intent bind = new Intent(app, FileDownloaderService.class);
         shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
         Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
         System.out.println("== MainActivity starts");
         ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
         MainActivity activity = controller.get();
         shadowOf(Looper.getMainLooper()).idle();
         Intent started;
         for (int id = 1; (started = shadowOf(app).getNextStartedService()) != null; id++)
            if (started.hasExtra("EPI"))
               service.withIntent(started).startCommand(0, id);
         shadowOf(Looper.getMainLooper()).idle();
         printDialogs();

         if (shadowOf(activity).getLastRequestedPermission() != null)
         {
            System.out.println("== The user allows " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The answer always uses request code 101 and WRITE_EXTERNAL_STORAGE, whatever the
            // activity asked for. On Android, onRequestPermissionsResult receives the request code
            // and permissions that were passed to requestPermissions.
            activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                new int[] {PackageManager.PERMISSION_GRANTED});
            System.out.println("file permission status: " + activity.m_filePermissionStatus);
         }

         System.out.println("== MainActivity pauses and is destroyed");
         controller.pause().stop().destroy();
         shadowOf(Looper.getMainLooper()).idle();
      }

      private static void printDialogs()
      {
         for (Dialog dialog : ShadowDialog.getShownDialogs())
         {
            if (!dialog.isShowing())
               continue;
            if (dialog instanceof AlertDialog)
            {
               ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
               System.out.println("[dialog] " + dialog.getClass().getSimpleName() + ": " + shown.getTitle() + " / " + shown.getMessage());
            }
            else
               System.out.println("[dialog] " + dialog.getClass().getSimpleName());
         }
      }
   }
}
