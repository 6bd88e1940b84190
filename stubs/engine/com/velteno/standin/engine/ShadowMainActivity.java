// Stand-in for the engine's side of MainActivity (stubs/): records each native call.
package com.velteno.standin.engine;

import com.velteno.micromachines.android.gplay.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity
{
   @Implementation protected void nativeSetUpBreakpad(String path) { Engine.record("nativeSetUpBreakpad", path); }
   @Implementation protected void nativeSetupUtils() { Engine.record("nativeSetupUtils"); }
   @Implementation protected void setLocalNotificationPayload(String payload) { Engine.record("setLocalNotificationPayload", payload); }
   @Implementation protected void setRemoteNotificationPayload(String payload) { Engine.record("setRemoteNotificationPayload", payload); }
   @Implementation protected void onGamepadConnectionChange(boolean connected) { Engine.record("onGamepadConnectionChange", connected); }
   @Implementation protected void setStorageDirectory(String storageDirectory) { Engine.record("setStorageDirectory", storageDirectory); }
}
