package com.velteno.micromachines.android.gplay;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

import net.hockeyapp.android.Constants;

/**
 * Sends the engine's minidumps to the crash service. Breakpad writes them as *.dmp files into
 * Constants.FILES_PATH; each goes up with a short log of the app and device (multipart POST, parts
 * "attachment0" and "log"), and both files are deleted once the service has taken them. A failed upload
 * leaves them for the next start.
 */
public class NativeCrashManager
{
   // Upload address, "%s" standing for the app id. Runs and tests point it elsewhere with the system
   // property or by setting the field.
   public static String uploadUrl = System.getProperty("hockeyapp.upload.url",
      "https://rink.hockeyapp.net/api/2/apps/%s/crashes/upload");

   public static void handleDumpFiles(Activity activity, final String appId)
   {
      if (Constants.FILES_PATH == null)
      {
         return;
      }
      final File[] dumps = new File(Constants.FILES_PATH).listFiles(new FilenameFilter()
      {
         @Override
         public boolean accept(File dir, String name)
         {
            return name.endsWith(".dmp");
         }
      });
      if (dumps == null || dumps.length == 0)
      {
         return;
      }

      // Network work stays off the UI thread
      new Thread("NativeCrashManager")
      {
         @Override
         public void run()
         {
            for (File dump : dumps)
            {
               File log = new File(dump.getPath().replaceAll("\\.dmp$", ".log"));
               try
               {
                  writeLog(log);
                  if (upload(String.format(uploadUrl, appId), dump, log))
                  {
                     dump.delete();
                     log.delete();
                  }
               }
               catch (IOException e)
               {
                  Log.w("EGO", "Crash report not sent: " + e);
               }
            }
         }
      }.start();
   }

   private static void writeLog(File log) throws IOException
   {
      FileWriter writer = new FileWriter(log);
      try
      {
         writer.write("Package: " + Constants.APP_PACKAGE + "\n"
                    + "Version: " + Constants.APP_VERSION + "\n"
                    + "Android: " + Constants.ANDROID_VERSION + "\n"
                    + "Manufacturer: " + Constants.PHONE_MANUFACTURER + "\n"
                    + "Model: " + Constants.PHONE_MODEL + "\n"
                    + "Date: " + new Date() + "\n");
      }
      finally
      {
         writer.close();
      }
   }

   // True when the service answered 2xx
   private static boolean upload(String url, File dump, File log) throws IOException
   {
      String boundary = UUID.randomUUID().toString();
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try
      {
         connection.setDoOutput(true);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
         OutputStream out = connection.getOutputStream();
         try
         {
            writePart(out, boundary, "attachment0", dump);
            writePart(out, boundary, "log", log);
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
         }
         finally
         {
            out.close();
         }
         int status = connection.getResponseCode();
         Log.v("EGO", "Crash report " + dump.getName() + ": HTTP " + status);
         return status / 100 == 2;
      }
      finally
      {
         connection.disconnect();
      }
   }

   private static void writePart(OutputStream out, String boundary, String name, File file) throws IOException
   {
      out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                 + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
      InputStream in = new FileInputStream(file);
      try
      {
         byte[] buffer = new byte[8192];
         for (int read; (read = in.read(buffer)) > 0; )
         {
            out.write(buffer, 0, read);
         }
      }
      finally
      {
         in.close();
      }
      out.write("\r\n".getBytes("UTF-8"));
   }
}
