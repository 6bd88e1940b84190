/*
 * Robolectric tests that launch MainActivity and check how it wires its outside services: native
 * crash dumps uploaded to a local HTTP server, CrashManager registration and attribution sessions
 * on each resume, and the Google sign-in state machine driven through the resolution screen. setUp
 * clears the static state that these services and Engine keep between tests, and tearDown restores
 * the upload URL and stops the server that crashService starts. Uploads run on threads named
 * NativeCrashManager, so tests join them with awaitUploads before checking results, and sign-in
 * steps that finish on the main looper are drained with idle before the state is read.
 */
package com.velteno.micromachines.android.gplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.SignInActivity;
import com.sun.net.httpserver.HttpServer;
import com.tune.Tune;
import com.velteno.standin.engine.Engine;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityServicesTest
{
   /**
    * Read when JUnit builds the test instance, before any test changes the static field, so
    * tearDown can put the upload URL back for the next test.
    */
   private final String m_defaultUploadUrl = NativeCrashManager.uploadUrl;
   private HttpServer m_server;
   /**
    * Written by the test thread and read by the server's handler thread, hence volatile; it is the
    * HTTP status every request gets.
    */
   private volatile int m_status;

   @Before
   public void setUp()
   {
      // Engine, CrashManager and GoogleApiClient keep static records, so each test starts from
      // empty ones and a signed-out client.
      Engine.reset();
      CrashManager.registered.clear();
      GoogleApiClient.signedIn = false;
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
   }

   @After
   public void tearDown()
   {
      // crashService rewrites the static upload URL; restoring it and stopping the server keeps
      // one test's port out of the next test.
      NativeCrashManager.uploadUrl = m_defaultUploadUrl;
      if (m_server != null)
         m_server.stop(0);
   }

   // A crash service on this machine answering with m_status; returns the requests it received
   private List<String> crashService() throws Exception
   {
      final List<String> received = Collections.synchronizedList(new ArrayList<String>());
      // Port 0 lets the system pick a free port, which is then read back into the URL; the %s slot
      // receives the app id, as the path asserted in the first test shows.
      m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      m_server.createContext("/", exchange -> {
         // Each request is recorded as its method, URI, a newline and the body decoded as UTF-8,
         // so tests can match both the path and the uploaded text.
         received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                      + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
         // A length of -1 sends the status with no response body.
         exchange.sendResponseHeaders(m_status, -1);
         exchange.close();
      });
      m_server.start();
      NativeCrashManager.uploadUrl = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/api/2/apps/%s/crashes/upload";
      return received;
   }

   /**
    * Writes a small file with the given name into the app's files folder for the activity to find
    * as a pending crash dump.
    */
   private static File dump(String name) throws Exception
   {
      File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
      Files.write(dump.toPath(), "MDMP minidump".getBytes(StandardCharsets.UTF_8));
      return dump;
   }

   private static void awaitUploads() throws InterruptedException
   {
      // Joins each live thread named NativeCrashManager for up to ten seconds; if none exists the
      // loop returns at once.
      for (Thread thread : Thread.getAllStackTraces().keySet())
         if (thread.getName().equals("NativeCrashManager"))
            thread.join(10000);
   }

   @Test
   public void dumpsAreSentWithTheirLogAndRemovedOnceTakenAndCrashManagerRegistersOnEachResume() throws Exception
   {
      List<String> received = crashService();
      File dump = dump("a1.dmp");
      // The first launch meets a 500 answer, so its upload is refused and the dump must stay on
      // disk.
      m_status = 500;
      Robolectric.buildActivity(MainActivity.class).setup();
      awaitUploads();
      assertTrue(dump.exists()); // refused: kept for the next start
      m_status = 200;
      // The second launch sees 200, so the same dump is sent again and then removed; received
      // therefore holds two requests, the refused one first.
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      awaitUploads();

      assertEquals(Constants.FILES_PATH, Engine.last("nativeSetUpBreakpad")[0]);
      assertEquals(2, received.size());
      String upload = received.get(1);
      assertTrue(upload, upload.startsWith("POST /api/2/apps/YOUR_HOCKEYAPP_APP_ID/crashes/upload\n"));
      // The upload body carries the dump bytes along with a log naming the package, version,
      // Android release, maker, model and date.
      for (String part : new String[] {"MDMP minidump", "Package: com.velteno.micromachines.android.gplay\n", "Version: 1\n",
                                       "Android: " + Build.VERSION.RELEASE + "\n", "Manufacturer: " + Build.MANUFACTURER + "\n",
                                       "Model: " + Build.MODEL + "\n", "Date: "})
         assertTrue(part, upload.contains(part));
      assertFalse(dump.exists());
      assertFalse(new File(Constants.FILES_PATH, "a1.log").exists());

      // Two setups gave two resumes and so two registrations; one more pause and resume makes
      // three, each with the same app id.
      assertEquals(2, CrashManager.registered.size());
      controller.pause().resume();
      assertEquals(Collections.nCopies(3, "YOUR_HOCKEYAPP_APP_ID"), CrashManager.registered);
   }

   @Test
   public void attributionStartsWithTheAppAndMeasuresASessionOnEachResume()
   {
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity activity = controller.get();
      assertSame(activity.getApplication(), FiksuTrackingManager.application);
      Tune tune = Tune.getInstance();
      assertEquals("YOUR_TUNE_ADVERTISER_ID YOUR_TUNE_CONVERSION_KEY", tune.advertiserId + " " + tune.conversionKey);
      assertSame(activity, tune.referralSource);
      // setup resumes once, giving one session; each later resume adds one.
      assertEquals(1, tune.sessions);
      controller.pause().resume();
      assertEquals(2, tune.sessions);
   }

   private static Object field(MainActivity activity, String name) throws Exception
   {
      Field field = MainActivity.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(activity);
   }

   private static String state(MainActivity activity) throws Exception
   {
      // Keeps the text after the first 17 characters of the state's string form, which the tests
      // compare with names such as SignedIn.
      return field(activity, "m_googlePlayState").toString().substring(17);
   }

   // The sign-in screen the failed connect started, checked to be for RC_SIGN_IN
   private static Intent signInScreen(Activity activity)
   {
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(9001, started.requestCode);
      assertEquals(SignInActivity.class.getName(), started.intent.getComponent().getClassName());
      return started.intent;
   }

   @Test
   public void signInThroughTheResolutionConnectsAndASuspensionReconnects() throws Exception
   {
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity activity = controller.get();
      // The launch's connect fails, so the activity has started the sign-in screen and waits in
      // NotSignedIn.
      Intent signIn = signInScreen(activity);
      assertEquals("NotSignedIn", state(activity));

      // Signing in through the screen and returning RESULT_OK moves to SigningIn; the connection
      // finishes only when the main looper runs, which idle does.
      Robolectric.buildActivity(SignInActivity.class, signIn).setup().get().signIn();
      shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
      assertEquals("SigningIn", state(activity));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("SignedIn", state(activity));

      GoogleApiClient client = (GoogleApiClient) field(activity, "m_googleApiClient");
      // A suspension drops back to SigningIn and the reconnect again completes on the main looper.
      client.suspend(1);
      assertEquals("SigningIn", state(activity));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("SignedIn", state(activity));

      // Stopping the activity disconnects the client.
      controller.pause().stop();
      assertFalse(client.connected);
   }

   @Test
   public void cancelledSignInShowsAnErrorAndALaterFailureLeavesItNotSignedIn() throws Exception
   {
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity activity = controller.get();
      // Cancelling the sign-in screen shows an alert dialog and leaves the state at Error.
      shadowOf(activity).receiveResult(signInScreen(activity), Activity.RESULT_CANCELED, null);
      assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
      assertEquals("Error", state(activity));

      // A full stop, restart and resume cycle tries to connect again; that failure ends in
      // NotSignedIn without opening the sign-in screen a second time.
      controller.pause().stop().restart().start().resume();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("NotSignedIn", state(activity));
      assertNull(shadowOf(activity).getNextStartedActivityForResult());
   }
}
