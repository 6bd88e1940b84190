// Stand-in for NativeActivity's native glue (stubs/): Robolectric cannot run NativeActivity.onCreate, which
// loads the engine's native code, so this shadow runs Activity.onCreate in its place.
package com.velteno.standin.engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
   @RealObject private NativeActivity m_nativeActivity;

   @Implementation
   protected void onCreate(Bundle savedInstanceState)
   {
      reflector(ActivityReflector.class, m_nativeActivity).onCreate(savedInstanceState);
   }

   @ForType(Activity.class)
   interface ActivityReflector
   {
      @Direct
      void onCreate(Bundle savedInstanceState);
   }
}
