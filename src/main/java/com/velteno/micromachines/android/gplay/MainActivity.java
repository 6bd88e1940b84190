/*
 * Hosts the game's native code inside a NativeActivity and provides the Android services it relies
 * on. onCreate passes the storage path to native code, asks for storage permission, and starts the
 * expansion-file downloader if the files are missing. It then sets up gamepad tracking, analytics,
 * UI helper modules, crash reporting and a Google Play Games client, and ends with
 * nativeSetupUtils. Lifecycle callbacks keep the immersive UI, wake lock, downloader stub and
 * Games client attached while the activity is visible. Downloader, permission, input-device and
 * Games callbacks update shared fields, and gamepad and notification events are passed to native
 * methods.
 */
package com.velteno.micromachines.android.gplay;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.velteno.micromachines.android.gplay.GVDB.GVDBFileDownloadModule;
import com.velteno.micromachines.android.gplay.InputManagerCompat.InputManagerCompat;
import com.velteno.micromachines.android.gplay.Notifications.NotificationManagerModule;
import com.velteno.micromachines.android.gplay.TimeServer.TimeServerModule;
import com.velteno.micromachines.android.gplay.UIInterface.ReportPlayerAlert;
import com.velteno.micromachines.android.gplay.UIInterface.SystemMessageAlert;
import com.velteno.micromachines.android.gplay.UIInterface.UITextBoxInterface;
import com.velteno.micromachines.android.gplay.UIInterface.UITextRenderingInterface;
import com.velteno.micromachines.android.gplay.Utils.UtilsModule;
import com.velteno.micromachines.android.gplay.analytics.AnalyticsManager;
import com.velteno.micromachines.android.gplay.googleplay.IABStore;
import com.velteno.micromachines.android.gplay.http.DCHttpManager;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.tune.Tune;

import java.util.ArrayList;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;

public class MainActivity
    extends NativeActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback, InputManagerCompat.InputDeviceListener,
               GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, IDownloaderClient
{
   /**
    * Runs when the class is initialised, so the native library is loaded before any of the native
    * methods declared below can be called, including setStorageDirectory at the very start of
    * onCreate.
    */
   static
   {
      System.loadLibrary("MM");
   }

   /**
    * Request codes for activities started for a result; onActivityResult uses them to tell the
    * sign-in resolution result apart from the achievements screen.
    */
   private static int RC_SIGN_IN = 9001;
   private static int RC_ACHIEVEMENTS_SHOWN = 9002;

   /**
    * App id used by both NativeCrashManager.handleDumpFiles in onCreate and CrashManager.register
    * in checkForCrashes.
    */
   private static final String HOCKEY_APP_ID = "YOUR_HOCKEYAPP_APP_ID";

   /**
    * Created in onCreate, acquired in every onResume and released in every onPause, so the two
    * calls stay paired.
    */
   private PowerManager.WakeLock m_wakeLock;

   private AnalyticsManager m_analytics;

   /**
    * Ids of the attached devices that report gamepad or joystick sources; native code is told only
    * when this list goes from empty to non-empty or back.
    */
   private ArrayList<Integer> m_attachedGamePadDeviceIds;
   private InputManagerCompat m_inputManager;

   Facebook       m_facebook;

   private IDownloaderService m_remoteService;
   /**
    * Non-null only after StartDownload finds that a download is needed; onStart, onResume and
    * onStop use it only in that case.
    */
   private IStub m_downloaderClientStub;

   /**
    * Starts true and is cleared when no expansion file is needed, when the files are already
    * present, when the download service reports nothing to do, or when the download completes. If
    * StartDownload throws, it stays true.
    */
   private boolean m_waitingForDownload = true;

   private ProgressDialog m_progressDialog;

   private GoogleApiClient m_googleApiClient;
   /**
    * Sign-in flags used by onConnectionFailed: the first prevents a second resolution from
    * starting while one is on screen, and the auto-start flag allows only one automatic sign-in
    * attempt.
    */
   private boolean mResolvingConnectionFailure = false;
   private boolean mAutoStartSignInFlow = true;
   private boolean mSignInClicked = false;

   // Manager objects to facilitate communication between native and java
   private UtilsModule m_utils = new UtilsModule(this);
   private TimeServerModule m_timeServer = new TimeServerModule(this);
   private GVDBFileDownloadModule m_gvdbFileDownloader = new GVDBFileDownloadModule(this);
   private NotificationManagerModule m_notificationManager = new NotificationManagerModule(this);
   private UITextBoxInterface m_uiTextBoxInterface = new UITextBoxInterface(this);
   private UITextRenderingInterface m_uiTextRenderingInterface = new UITextRenderingInterface(this);
   private DCHttpManager m_httpManager = new DCHttpManager();
   private SystemMessageAlert m_systemMessageAlert = new SystemMessageAlert(this);
   private ReportPlayerAlert m_reportPlayerAlert = new ReportPlayerAlert(this);

   /**
    * Permission progress: 0 means not yet checked or not granted, 1 means a request is pending, 2
    * means the user refused, and 3 means granted.
    */
   public int m_filePermissionStatus = 0;

   /**
    * Holds the display rotation read in onCreate, one of the Surface rotation constants 0 to 3.
    */
   private int m_rotationIndex = 0;
   private final long plenty = 2147483648000L;
   public boolean m_nameEntered = false;
   public String m_playerName = "";

   /**
    * Google Play Games sign-in state. Each constant carries an integer id equal to its position,
    * from 0 for not signed in to 3 for error.
    */
   public enum googlePlayState {
      eGooglePlayState_NotSignedIn(0),
      eGooglePlayState_SigningIn(1),
      eGooglePlayState_SignedIn(2),
      eGooglePlayState_Error(3);

      private final int mID;
      private googlePlayState(int id) { mID = id; }
   }
   private googlePlayState  m_googlePlayState;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // Called before super.onCreate, because NativeActivity.onCreate starts the native code and
      // the path must already be set by then.
      setStorageDirectory(getStorageDirectory());
      super.onCreate(savedInstanceState);

      // Hide the status bar
      setSystemUIVisibilityFlags();
      systemUIChangeListener();

      // Remember the current display rotation
      WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      // getRotation returns the display's rotation relative to its natural orientation.
      m_rotationIndex = windowMgr.getDefaultDisplay().getRotation();

      PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      // FULL_WAKE_LOCK keeps the screen and keyboard lights on while held, so the game screen does
      // not dim during play.
      m_wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

      // Verify we have file permissions before proceeding.
      if (!hasFilePermission())
      {
         // The request is asynchronous: onCreate keeps going, and the answer arrives later in
         // onRequestPermissionsResult, which may finish the activity.
         requestFilePermission();
      }

      // Download the expansion file if it is missing
      if(ExpansionFileDownloader.shouldTryToDownloadExpansionFile(MainActivity.this.getApplicationContext()))
      {
         if (!ExpansionFileDownloader.expansionFilesDelivered(getApplicationContext()))
         {
            Log.v("EGO", "[AppLifeCycle] MS: Expansion File is missing. Initialising downloader");
            // Only this branch can leave m_waitingForDownload true, and only when StartDownload
            // finds that a download is actually needed.
            StartDownload();
         }
         else
         {
            Log.v("EGO", "[AppLifeCycle] MS: Expansion File found.");
            this.m_waitingForDownload = false;
         }
      }
      else
         this.m_waitingForDownload = false;

      // Created before onActivityResult can run, since that method passes every unmatched request
      // code to it.
      m_facebook = new Facebook(this);

      // Input manager for detecting game pad connection changes
      m_attachedGamePadDeviceIds = new ArrayList<Integer>();
      m_inputManager = InputManagerCompat.Factory.getInputManager(getApplicationContext());
      // Registers the pads that are already attached before the listener is installed; pads
      // attached later arrive through onInputDeviceAdded.
      registerAllGamepadDevices();
      m_inputManager.registerInputDeviceListener(this, null);

      // create analytics
      m_analytics = new AnalyticsManager(this);
      // Analytics is built here rather than at field initialisation, so it is set up inside
      // onCreate along with the other modules.
      m_analytics.onCreate();

      // Initialise text box and text rendering interface
      m_uiTextBoxInterface.onCreate();
      m_uiTextRenderingInterface.onCreate();

      m_systemMessageAlert.onCreate();
      // The alert modules are torn down in onDestroy in the same order they are created here.
      m_reportPlayerAlert.onCreate();

      // A bundle is not passed when calling this on resume as we can have resumed
      // from a suspend state. When resuming from a killed state
      // the bundle will be passed to the oncreate call so this will work as desired.
      this.onNewIntent(this.getIntent());

      // Set up breakpad
      Constants.loadFromContext(this);
      // loadFromContext must run first so that Constants.FILES_PATH is filled in; the native crash
      // handler writes its dumps under that path.
      nativeSetUpBreakpad(Constants.FILES_PATH);
      // Called after the native handler is set up, using the same app id that checkForCrashes
      // registers on every resume.
      NativeCrashManager.handleDumpFiles(this, HOCKEY_APP_ID);

      // Initialize Google Play state
      m_googlePlayState = googlePlayState.eGooglePlayState_NotSignedIn;
      // The client is only built here; onStart connects it and onStop disconnects it.
      m_googleApiClient = new GoogleApiClient.Builder(this)
         .addConnectionCallbacks(this)
         .addOnConnectionFailedListener(this)
         .addApi(Games.API).addScope(Games.SCOPE_GAMES)
         .build();

      // Initailising the Fiksu analytics manager
      FiksuTrackingManager.initialize(this.getApplication());

      // Initialising Tune
      Tune.init(this, "YOUR_TUNE_ADVERTISER_ID", "YOUR_TUNE_CONVERSION_KEY");

      // finalise init by this one
      nativeSetupUtils();
   }

   @Override
   public void onNewIntent(Intent intent)
   {
      // Intents with no extras are still stored by setIntent below; they just forward no payload.
      Bundle extras = intent.getExtras();
      if(extras != null)
      {
         // If both keys are present, only the local payload is forwarded. The payload may be null
         // if the "payload" extra is missing.
         if(extras.containsKey("local"))
         {
            String payload = extras.getString("payload");
            setLocalNotificationPayload(payload);
         }
         else if(extras.containsKey("remote"))
         {
            String payload = extras.getString("payload");
            setRemoteNotificationPayload(payload);
         }
      }
      // Replaces the activity's intent so that a later getIntent, including the one in
      // StartDownload, sees the latest launch.
      setIntent(intent);
   }

   @Override
   public boolean onGenericMotionEvent (MotionEvent event)
   {
      //this appears to be a native activity derived from a base activity that doesn't forward this event to the input manager
      // so we do it manually
      m_inputManager.onGenericMotionEvent(event);

      return super.onGenericMotionEvent(event);
   }

   public void systemUIChangeListener()
   {
      // Each call installs a new listener on the decor view, replacing the previous one, so
      // calling it from both onCreate and onResume does not stack listeners.
      final View decorView = getWindow().getDecorView();
      decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
      {
         @Override
         public void onSystemUiVisibilityChange(int visibility)
         {
            // When the system shows the bars again, for example after a swipe, the fullscreen bit
            // clears and the flags are applied again to hide them.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            {
               setSystemUIVisibilityFlags();
            }
         }
      });
   }

   public void setSystemUIVisibilityFlags()
   {
      // From KitKat on, immersive sticky hides both bars and brings them back only briefly on a
      // swipe.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
         getWindow().getDecorView().setSystemUiVisibility
         (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
         );
      }
      else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
      {
         //for below kitkat(4.4)
         getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
         // The first call resets all flags to visible, and this call then sets low profile with
         // fullscreen for older releases that lack immersive mode.
         getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();

      //hide bars
      setSystemUIVisibilityFlags();

      Log.v("EGO", "[AppLifeCycle] onResume()");
      if (m_downloaderClientStub !=  null)
      {
         // Reattaches the downloader stub after a pause, so progress callbacks reach this activity
         // again.
         m_downloaderClientStub.connect(this);
      }

      systemUIChangeListener();
      m_wakeLock.acquire();
      m_inputManager.onResume();
      // Registers the crash manager on every resume, so crash reports are checked each time the
      // app comes to the foreground.
      checkForCrashes();

      //Tune Analytics
      Tune.getInstance().setReferralSources(this);
      // Relies on the Tune.init call in onCreate having created the instance.
      Tune.getInstance().measureSession();
   }

   @Override
   public void onPause()
   {
      super.onPause();
      Log.v("EGO", "[AppLifeCycle] onPause()");
      // Releases the lock taken in onResume; wake locks are reference counted by default, so the
      // acquire and release calls must stay balanced.
      m_wakeLock.release();
      m_inputManager.onPause();
   }

   @Override
   public void onDestroy()
   {
      // Native-facing UI modules are torn down before super.onDestroy, which shuts down the native
      // activity.
      m_uiTextRenderingInterface.destroy();
      m_uiTextBoxInterface.destroy();

      m_systemMessageAlert.destroy();
      m_reportPlayerAlert.destroy();

      super.onDestroy();
      Log.v("EGO", "[AppLifeCycle] onDestroy()");

   }

   @Override
   public void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
      Log.v("EGO", "[AppLifeCycle] onDetachedFromWindow()");

      // terminate the app's process
      android.os.Process.killProcess(android.os.Process.myPid());
   }

   private void checkForCrashes()
   {
      if (HOCKEY_APP_ID != null)
      {
         CrashManager.register(this, HOCKEY_APP_ID);
      }
   }

   private void StartDownload()
   {
      try
      {
         // Build an Intent to start this activity from the Notification
         final Intent thisIntent = getIntent();
         // Builds a relaunch intent for this activity with the same action and categories as the
         // current launch. The download notification uses it to bring the game back.
         final Intent notifierIntent = new Intent(this, getClass());
         // NEW_TASK is needed because the intent is launched from a notification, outside any
         // activity; CLEAR_TOP reuses an existing instance instead of stacking a new one.
         notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         notifierIntent.setAction(thisIntent.getAction());
         if (thisIntent.getCategories() != null)
         {
            for (String category : thisIntent.getCategories())
            {
               notifierIntent.addCategory(category);
            }
         }
         // Start the download service (if required)
         final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
         Log.v("EGO", "[AppLifeCycle] MS: Start the download service");
         // Returns NO_DOWNLOAD_REQUIRED when the expansion files are already valid; any other
         // result means the service has work to do.
         int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, FileDownloaderService.class);
         if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
         {
            Log.v("EGO", "[AppLifeCycle] MS: initialize activity to show progress");
            // The stub receives the service's callbacks; it is connected in onStart and onResume,
            // and in the retry handler.
            m_downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, FileDownloaderService.class);
            m_progressDialog = new ProgressDialog(this);
            m_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_progressDialog.setMessage("Downloading Assets");
            // The dialog cannot be dismissed by the user, so it blocks the screen until
            // onDownloadStateChanged reports completion.
            m_progressDialog.setCancelable(false);
            m_progressDialog.show();
         }
         else
         {
            Log.v("EGO", "[AppLifeCycle] MS: No download required");
            this.m_waitingForDownload = false;
         }
      }
      catch (PackageManager.NameNotFoundException e)
      {
         Log.v("EGO", "[AppLifeCycle] MS: Cannot find own package! MAYDAY!");
         e.printStackTrace();
      }
      catch (Exception e)
      {
         Log.v("EGO", "[AppLifeCycle] MS: " + e.getMessage());
         e.printStackTrace();
      }
   }

   @Override
   protected void onStart()
   {
      // Connecting before super.onStart lets the downloader stub and Games client start binding as
      // soon as the activity becomes visible.
      if (m_downloaderClientStub != null)
      {
         m_downloaderClientStub.connect(this);
      }
      if( m_googleApiClient != null )
      {
         m_googleApiClient.connect();
      }

      super.onStart();
   }

   @Override
   protected void onStop()
   {
      // Disconnecting in onStop pairs with the connects in onStart, so no service callbacks arrive
      // while the activity is hidden.
      if (m_downloaderClientStub != null)
      {
         m_downloaderClientStub.disconnect(this);
      }
      if( m_googleApiClient != null )
      {
         m_googleApiClient.disconnect();
      }
      super.onStop();
   }

   // IDownloaderClient
   @Override public void onServiceConnected(Messenger m)
   {
      // Creates a proxy for the download service and gives it the stub's messenger, so the service
      // sends progress and state changes to this activity's callbacks.
      m_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
      m_remoteService.onClientUpdated(m_downloaderClientStub.getMessenger());
   }

   @Override
   public void onDownloadProgress(DownloadProgressInfo progress)
   {
      // Integer percent in long arithmetic.
      // mOverallTotal must be non-zero.
      final long percent = (progress.mOverallProgress * 100) / progress.mOverallTotal;
      Log.v("EGO", "[AppLifeCycle] MS: DownloadProgress:" + Long.toString(percent) + "%");
      m_progressDialog.setProgress((int)percent);
   }

   @Override
   public void onDownloadStateChanged(int newState)
   {
      // Every state is logged through its string resource; states not listed in the switch only
      // produce this log line.
      Log.v("EGO", "[AppLifeCycle] MS: DownloadStateChanged : " + getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
      switch (newState)
      {
         case IDownloaderClient.STATE_DOWNLOADING:
            Log.v("EGO", "[AppLifeCycle] MS: Downloading...");
            break;
         case IDownloaderClient.STATE_COMPLETED:
            // Completion closes the progress dialog and clears the waiting flag; nothing else in
            // this class reacts to that flag.
            m_progressDialog.setMessage("Preparing Assets");
            m_progressDialog.dismiss();
            this.m_waitingForDownload = false;
            break;
         case IDownloaderClient.STATE_FAILED_CANCELED:
         case IDownloaderClient.STATE_FAILED_FETCHING_URL:
         case IDownloaderClient.STATE_FAILED_UNLICENSED:
         case IDownloaderClient.STATE_FAILED:
         case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            // All five failure states share one alert, whose single Retry button is handled below.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Error");
            alert.setMessage("Download Failed");
            alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id)
               {
                  // Retry throws away the old dialog and lets go of the old stub's service. StartDownload
                  // makes a new dialog and stub only if a download is still required; the stub in use is
                  // connected again.
                  m_progressDialog.dismiss();
                  m_progressDialog = null;
                  m_downloaderClientStub.disconnect(MainActivity.this);
                  StartDownload();
                  m_downloaderClientStub.connect(MainActivity.this);
               }
            });
            alert.show();
            break;
      }
   }

   private String getStorageDirectory()
   {
      // Builds the path as the external storage root followed by /Android/obb/ and the package
      // name, for example <root>/Android/obb/<package>. This is where expansion files are placed.
      return Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + getApplicationContext().getPackageName();
   }

   public String getPackageName()
   {
      // Returns the application context's package name, which is the same string used for the obb
      // path above.
      return getApplicationContext().getPackageName();
   }


   public String getPreferenceString(String key)
   {
      // getPreferences opens this activity's own private preference file. A missing key returns
      // null.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      return prefs.getString(key, null);
   }

   public void setPreferenceString(String key, String value)
   {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      // apply writes to disk in the background, but the in-memory value is visible to
      // getPreferenceString right away.
      prefs.edit().putString(key, value).apply();
   }

   private boolean hasFilePermission()
   {
      // Only WRITE_EXTERNAL_STORAGE is checked. When it is granted, the status is set to 3 as a
      // side effect.
      int hasWriteExternalAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (hasWriteExternalAccess != PackageManager.PERMISSION_GRANTED)
      {
         return false;
      }

      m_filePermissionStatus = 3;
      return true;
   }

   private boolean requestFilePermission()
   {
      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
      {

      }

      // Marks the request as pending; onRequestPermissionsResult later changes it to 3 or 2. This
      // method always returns true.
      m_filePermissionStatus = 1;
      // Request code 101 must match the check in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[]  {permission}, 101);

      return true;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      if (requestCode == 101)
      {
         // An empty result array, which happens when the request is cancelled, is treated as a
         // refusal.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            m_filePermissionStatus = 3;
         }
         else
         {
            Log.e("Permissions", "Can't run without WRITE_EXTERNAL_STORAGE permission.");
            m_filePermissionStatus = 2;
            // A refusal closes the activity, because the game cannot run without writing to
            // storage.
            finish();
         }
      }
   }

   @Override
   public void onInputDeviceAdded(int deviceId)
   {
      InputDevice inputDevice = m_inputManager.getInputDevice(deviceId);
      int sources = inputDevice.getSources();
      // A device counts as a pad when all the bits of either the gamepad or the joystick source
      // are set.
      if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK))
      {
         registerGamepadDevice(deviceId);
      }
   }


   @Override
   public void onInputDeviceChanged(int deviceId)
   {
      // A device that is not yet tracked may have gained pad sources; a tracked one is dropped
      // only if it has lost both source types.
      if(m_attachedGamePadDeviceIds.indexOf(deviceId) == -1)
      {
         InputDevice inputDevice = m_inputManager.getInputDevice(deviceId);
         int sources = inputDevice.getSources();
         if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK))
         {
            registerGamepadDevice(deviceId);
         }
      }
      else
      {
         InputDevice inputDevice = m_inputManager.getInputDevice(deviceId);
         int sources = inputDevice.getSources();
         if (!((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) && !((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK))
         {
            unregisterGamepadDevice(deviceId);
         }
      }
   }

   @Override
   public void onInputDeviceRemoved(int deviceId)
   {
      // Only tracked devices are passed on, so removing a keyboard or touch device never reaches
      // native code.
      if(m_attachedGamePadDeviceIds.indexOf(deviceId) != -1)
      {
         unregisterGamepadDevice(deviceId);
      }
   }

   private void registerAllGamepadDevices()
   {
      int[] deviceIds = m_inputManager.getInputDeviceIds();
      for (int i = 0; i < deviceIds.length; ++i)
      {
         // Each id comes from the input manager's current device list, so the lookup is for a
         // device that is currently attached.
         final InputDevice gamepadDevice = m_inputManager.getInputDevice(deviceIds[i]);
         final int sources = gamepadDevice.getSources();

         if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK))
         {
            registerGamepadDevice(deviceIds[i]);
         }
      }
   }

   private void registerGamepadDevice(int deviceId)
   {

      // Checked before adding, so that only the change from zero pads to one notifies native code.
      boolean bFirstGamePad = m_attachedGamePadDeviceIds.size() == 0;

      // if we aren't already tracking this device add it to the list
      if(m_attachedGamePadDeviceIds.indexOf(deviceId) == -1)
      {
         m_attachedGamePadDeviceIds.add(deviceId);

         // if this is the first game pad device to be detected inform the Native side of the change
         if(bFirstGamePad)
         {
            Log.v("EGO", "Pad connected");
            // For example, if pad A and then pad B attach, native code gets true once; if A is
            // then removed, it gets nothing; once B is removed as well, it gets false.
            onGamepadConnectionChange(true);
         }
      }
   }

   private void unregisterGamepadDevice(int deviceId)
   {
      // if we are tracking this device remove it from the list
      int index = m_attachedGamePadDeviceIds.indexOf(deviceId);
      if(index != -1)
      {
         // Removes by position using the index found above; passing the int id directly would also
         // be treated as a position, not as the id value.
         m_attachedGamePadDeviceIds.remove(index);

         if(m_attachedGamePadDeviceIds.size() == 0)
         {
            onGamepadConnectionChange(false);
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == RC_SIGN_IN)
      {
         // Clearing both flags after the resolution screen returns allows a later connection
         // failure to start a new resolution.
         mSignInClicked = false;
         mResolvingConnectionFailure = false;
         if (resultCode == RESULT_OK)
         {
            m_googleApiClient.connect();
            m_googlePlayState = googlePlayState.eGooglePlayState_SigningIn;
         }
         else
         {
            // Bring up an error dialog to alert the user
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), this, requestCode, null);
            if (errorDialog != null)
            {
               errorDialog.show();
            }

            m_googlePlayState = googlePlayState.eGooglePlayState_Error;
         }
      }
      else if( requestCode == RC_ACHIEVEMENTS_SHOWN )
      {
         // We've returned to the app (so the Achievements Dialogue is no longer on screen)
      }
      else if( requestCode == IABStore.REQUEST_PURCHASE_ID )
      {
         // The purchase flow's result (IABStore's request code) goes to the store
         IABStore.getInstance().activityResult( requestCode, resultCode, data );
      }
      else
         {
            // Forward any other result to Facebook
            m_facebook.onActivityResult( requestCode, resultCode, data );
         }
   }

   private native void nativeSetUpBreakpad(String path);
   private native void nativeSetupUtils();
   private native void setLocalNotificationPayload(String payload);
   private native void setRemoteNotificationPayload(String payload);
   private native void onGamepadConnectionChange(boolean connected);
   /**
    * Called at the start of onCreate, before super.onCreate, unlike the other native methods.
    */
   private native void setStorageDirectory(String storageDirectory);


   @Override
   public void onConnected( Bundle connectionHint)
   {
      //update state
      m_googlePlayState = googlePlayState.eGooglePlayState_SignedIn;
   }
   @Override
   public void onConnectionFailed( ConnectionResult connectionResult )
   {
      // A failure reported while a resolution screen is already showing is ignored; the result
      // arrives in onActivityResult.
      if( mResolvingConnectionFailure )
      {
         // Already resolving a failure, so don't start another resolution
         return;
      }

      // The automatic attempt happens only once, because its flag is cleared here. Later failures
      // take the else branch unless mSignInClicked is set.
      if( mSignInClicked || mAutoStartSignInFlow )
      {
         // Attempt to resolve error
         mAutoStartSignInFlow = false;
         mSignInClicked = false;
         mResolvingConnectionFailure = true;
         // hasResolution means the failure can be fixed by showing the user a screen, such as
         // account selection or consent.
         if( connectionResult.hasResolution() )
         {
            try
            {
               // The flag stays set while the resolution screen shows; RC_SIGN_IN's result clears it
               connectionResult.startResolutionForResult( this, RC_SIGN_IN );
            }
            catch( IntentSender.SendIntentException e )
            {
               // If the resolution intent cannot be sent, the client simply tries to connect again
               // and the state shows a sign-in in progress.
               m_googleApiClient.connect();
               m_googlePlayState = googlePlayState.eGooglePlayState_SigningIn;
            }
         }
         else
         {
            // Non-resolvable error
            m_googlePlayState = googlePlayState.eGooglePlayState_Error;
         }
      }
      else
         {
            // No sign-in attempt is allowed, so the failure just leaves the player signed out.
            m_googlePlayState = googlePlayState.eGooglePlayState_NotSignedIn;
         }
   }
   @Override
   public void onConnectionSuspended(int cause)
   {
      // Reconnects straight away after any suspension cause, and the state shows signing in until
      // onConnected fires.
      m_googleApiClient.connect();
      m_googlePlayState = googlePlayState.eGooglePlayState_SigningIn;
   }
}
