/*
 * Exercises MainActivity's device services under Robolectric: the storage permission request and
 * its answer, gamepad tracking driven by InputManagerGlobal listener messages, the download module
 * against a local HttpServer, the utility calls with the mail intent, and preferences. Each test
 * clears Engine first and then reads back what the app reported through Engine.calls and
 * Engine.last. The helpers build input devices by writing framework fields, push listener
 * messages, and run the main looper so that posted callbacks land before the assertions. The
 * download tests poll with await, because downloadFile returns before its request finishes, as the
 * gate in the first download test shows.
 */
package com.velteno.micromachines.android.gplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;
import com.velteno.micromachines.android.gplay.GVDB.GVDBFileDownloadModule;
import com.velteno.micromachines.android.gplay.InputManagerCompat.InputManagerCompat;
import com.velteno.micromachines.android.gplay.Utils.UtilsModule;
import com.velteno.standin.engine.Engine;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest
{
   /**
    * The single permission that launching the activity is expected to request.
    */
   private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

   @Before
   public void reset()
   {
      // Clears what Engine has recorded, so that padChanges and the counts in await start from
      // nothing in each test.
      Engine.reset();
   }

   private static MainActivity launch()
   {
      // setup() runs the whole create, start and resume sequence, so anything the activity does on
      // start-up has already happened when this returns.
      return Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   private static byte[] utf8(String s)
   {
      return s.getBytes(StandardCharsets.UTF_8);
   }

   private static void idle()
   {
      // Runs the tasks queued on the main looper, so that callbacks posted by listeners or
      // background work have reached Engine before the caller asserts.
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void storagePermissionIsRequestedAndItsAnswerKept()
   {
      MainActivity activity = launch();
      // Robolectric records the request instead of showing a dialog, which lets the test read back
      // its request code and permission list.
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      assertEquals(101, request.requestCode);
      assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
      assertEquals(1, activity.m_filePermissionStatus);
      activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
      assertEquals(3, activity.m_filePermissionStatus);
      assertFalse(activity.isFinishing());

      // Each pass launches a fresh activity and answers it with either a denial or an empty result
      // array; both must give status 2 and finish the activity.
      for (int[] answer : new int[][] { { PackageManager.PERMISSION_DENIED }, {} })
      {
         activity = launch();
         activity.onRequestPermissionsResult(101, new String[] { STORAGE }, answer);
         assertEquals(2, activity.m_filePermissionStatus);
         assertTrue(activity.isFinishing());
      }

      // When the application already holds the permission, launch asks for nothing and the status
      // goes straight to 3.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
      activity = launch();
      assertNull(shadowOf(activity).getLastRequestedPermission());
      assertEquals(3, activity.m_filePermissionStatus);
   }

   private static ShadowInputManager inputManager()
   {
      // The shadow behind the application's InputManager; devices added here are the ones the
      // activity finds when it enumerates input devices at launch.
      return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
   }

   private static InputDevice device(int id, int sources)
   {
      // ShadowInputDevice sets only a name, so the id and the source bit mask are written into the
      // framework fields by reflection; a mask can combine bits, e.g. SOURCE_KEYBOARD |
      // SOURCE_JOYSTICK.
      InputDevice device = ShadowInputDevice.makeInputDeviceNamed("device " + id);
      ReflectionHelpers.setField(device, "mId", id);
      ReflectionHelpers.setField(device, "mSources", sources);
      return device;
   }

   // As the system does on a device change: InputManagerGlobal tells its listeners (1 added, 2 removed, 3 changed).
   private static void notifyListeners(int what, int id)
   {
      // The call is made by reflection so that the message reaches each registered
      // InputDeviceListener as the platform would send it; idle() then runs the posted handler
      // work so the activity has reacted before the caller asserts.
      ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
            from(int.class, what), from(int.class, id));
      idle();
   }

   private static void add(InputDevice device)
   {
      // The shadow learns of the device before the added message goes out, so a listener that
      // looks the id up finds it.
      inputManager().addInputDevice(device);
      notifyListeners(1, device.getId());
   }

   private static void remove(int id)
   {
      // The device leaves the shadow before the removed message, so a listener's lookup by id no
      // longer finds it.
      inputManager().removeInputDevice(id);
      notifyListeners(2, id);
   }

   private static String padChanges()
   {
      // Lists the first argument of every onGamepadConnectionChange call in order; e.g. one
      // connect followed by one disconnect gives "[true, false]".
      return Engine.calls("onGamepadConnectionChange").stream().map(args -> args[0]).collect(Collectors.toList()).toString();
   }

   @Test
   public void gamepadsConnectAndDisconnect()
   {
      inputManager().addInputDevice(device(5, InputDevice.SOURCE_GAMEPAD));
      MainActivity activity = launch();
      assertEquals("[true]", padChanges());

      // Only moves between having no pad and having at least one get reported: adding joystick 6
      // while pad 5 is present, and removing 5 while 6 remains, add nothing; removing the last one
      // gives false.
      add(device(6, InputDevice.SOURCE_JOYSTICK));
      remove(5);
      assertEquals("[true]", padChanges());
      remove(6);
      assertEquals("[true, false]", padChanges());
      add(device(8, InputDevice.SOURCE_GAMEPAD));
      assertEquals("[true, false, true]", padChanges());

      final List<String> calls = new ArrayList<String>();
      // The activity's input manager is replaced by a proxy that records each method name and
      // forwards to the original; List.add returns true here, so the ternary forwards every call.
      final Object real = ReflectionHelpers.getField(activity, "m_inputManager");
      ReflectionHelpers.setField(activity, "m_inputManager", Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { InputManagerCompat.class }, (proxy, method, args) -> calls.add(method.getName()) ? method.invoke(real, args) : null));
      // A generic motion event has to reach the input manager as exactly one onGenericMotionEvent
      // call, with no other method called on it.
      activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, 0f, 0));
      assertEquals("[onGenericMotionEvent]", calls.toString());
   }

   @Test
   public void gamepadSourceRules()
   {
      // A keyboard alone is not a pad, so launching reports no change.
      InputDevice keyboard = device(3, InputDevice.SOURCE_KEYBOARD);
      inputManager().addInputDevice(keyboard);
      launch();
      assertEquals("[]", padChanges());

      // A device that gains the joystick source joins; losing it again makes it leave.
      ReflectionHelpers.setField(keyboard, "mSources", InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_JOYSTICK);
      notifyListeners(3, 3);
      ReflectionHelpers.setField(keyboard, "mSources", InputDevice.SOURCE_KEYBOARD);
      notifyListeners(3, 3);
      assertEquals("[true, false]", padChanges());

      // A D-pad shares the gamepad's button class bit, but is no pad; an unknown device's removal is ignored.
      add(device(4, InputDevice.SOURCE_DPAD));
      remove(99);
      assertEquals("[true, false]", padChanges());
   }

   private static Object[] await(String call, int count) throws InterruptedException
   {
      // Polls every 20 ms for up to 10 seconds, running the main looper each time, because
      // download results come in after downloadFile returns.
      long end = System.currentTimeMillis() + 10000;
      while (Engine.calls(call).size() < count && System.currentTimeMillis() < end)
      {
         Thread.sleep(20);
         idle();
      }
      // The count must match exactly, so an extra call fails as well as a missing one; the
      // arguments of the latest call are returned.
      assertEquals(count, Engine.calls(call).size());
      return Engine.last(call);
   }

   private static String read(Object path) throws Exception
   {
      // Treats the path argument that Engine received as a file path and reads the whole file as
      // UTF-8.
      return new String(Files.readAllBytes(new File((String) path).toPath()), StandardCharsets.UTF_8);
   }

   @Test
   public void liveUpdateAndOverridesDownloads() throws Exception
   {
      MainActivity activity = launch();
      String version = UtilsModule.getAppVersion();
      final List<String> requested = new ArrayList<String>();
      final CompletableFuture<Void> gate = new CompletableFuture<Void>();
      // Port 0 lets the system choose a free port, which is read back through getAddress().
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The handler records each path and then blocks on gate, which holds the first download open
      // while the second call is made.
      server.createContext("/", exchange -> {
         requested.add(exchange.getRequestURI().getPath());
         gate.join();
         byte[] body = utf8("data of " + exchange.getRequestURI().getPath());
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      try
      {
         String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/gv";
         GVDBFileDownloadModule module = GVDBFileDownloadModule.instance();
         // A first argument of true asks for the live update; false, as in the later calls, asks
         // for the overrides file.
         module.downloadFile(base, true, true);
         // Asked again while the first download runs: ignored.
         module.downloadFile(base, false, false);
         // The gate opens only after the repeated call, so that call ran while the first download
         // was still in progress.
         gate.complete(null);
         Object[] live = await("onDownloadedLiveUpdate", 1);
         // The file is saved in the cache directory under a name that carries the app version,
         // fetched from base/version/LiveUpdates.bin; e.g. version 1.0 gives LiveUpdates_1.0.bin
         // from /gv/1.0/LiveUpdates.bin.
         assertArrayEquals(new Object[] { activity.getCacheDir() + "/LiveUpdates_" + version + ".bin", true }, live);
         assertEquals("data of /gv/" + version + "/LiveUpdates.bin", read(live[0]));

         // Once the first download has finished, the module takes a new request.
         module.downloadFile(base, false, false);
         Object[] overrides = await("onDownloadedOverrides", 1);
         assertEquals(activity.getCacheDir() + "/overrides_" + version + ".bin", overrides[0]);
         assertEquals("data of /gv/" + version + "/overrides.bin", read(overrides[0]));
         // Two requests in all: the call made while the gate was closed never reached the server.
         assertEquals(2, requested.size());
      }
      finally
      {
         server.stop(0);
      }
   }

   @Test
   public void failedDownloadStillTellsEngineAndFreesModule() throws Exception
   {
      launch();
      int port;
      // The socket is closed again before the download starts, so nothing listens on that port and
      // the connection fails.
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
      {
         port = socket.getLocalPort();
      }
      String base = "http://127.0.0.1:" + port;
      GVDBFileDownloadModule.instance().downloadFile(base, true, false);
      // A failed download still reports to Engine, with false as the second argument.
      assertEquals(false, await("onDownloadedLiveUpdate", 1)[1]);
      // A second request gets through after the failure, so the failure released the module.
      GVDBFileDownloadModule.instance().downloadFile(base, true, false);
      await("onDownloadedLiveUpdate", 2);

      // A server that takes the connection and never answers: the read gives up after its timeout.
      try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
      {
         // The socket stays open until await returns, so the connection is accepted and only the
         // read can fail; the module has to give up within await's 10 seconds.
         GVDBFileDownloadModule.instance().downloadFile("http://127.0.0.1:" + silent.getLocalPort(), false, false);
         await("onDownloadedOverrides", 1);
      }
   }

   @Test
   public void utilitiesAndEmail() throws Exception
   {
      MainActivity activity = launch();
      assertEquals(activity.getCacheDir().toString(), UtilsModule.getCacheDirectory());
      assertEquals(Environment.getExternalStorageDirectory().toString(), UtilsModule.getExternalStorageDirectory());
      String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      assertEquals(version, UtilsModule.getAppVersion());

      File log = new File(activity.getCacheDir(), "log.txt");
      Files.write(log.toPath(), utf8("log"));
      // sendEmail takes every string as a byte array and returns true here, where the activity is
      // running.
      assertTrue(UtilsModule.instance().sendEmail(utf8("help@example.com"), utf8("Bug"), utf8("It broke"), utf8(log.getPath())));
      // The started activity holds the mail inside EXTRA_INTENT, so it is unwrapped before the
      // checks.
      Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals("message/rfc822", mail.getType());
      assertArrayEquals(new String[] { "help@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
      assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
      // After a blank line the body gets device details in a fixed order: manufacturer, model, app
      // version and OS release.
      assertEquals("It broke\n\nManufacturer: " + Build.MANUFACTURER + "\nDevice: " + Build.MODEL
            + "\nApp Version: " + version + "\nOS Version: " + Build.VERSION.RELEASE, mail.getStringExtra(Intent.EXTRA_TEXT));
      assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));

      // A path to a file that does not exist still starts a mail, only without an EXTRA_STREAM
      // attachment.
      UtilsModule.instance().sendEmail(utf8("a@b.c"), utf8(""), utf8(""), utf8("/no/such/file"));
      mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
   }

   @Test
   public void preferencesKeepValues()
   {
      // A value written through one activity instance can be read through a new one, so it
      // outlives the activity; a key never written gives null.
      launch().setPreferenceString("playerName", "Ana");
      MainActivity activity = launch();
      assertEquals("Ana", activity.getPreferenceString("playerName"));
      assertNull(activity.getPreferenceString("missing"));
   }
}
