package com.velteno.micromachines.android.gplay.InputManagerCompat;

import android.content.Context;
import android.os.Handler;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * The input device calls MainActivity makes, over Android's InputManager.
 */
public interface InputManagerCompat
{
   InputDevice getInputDevice(int id);

   int[] getInputDeviceIds();

   /**
    * Added, changed and removed devices are reported to the listener on the handler's thread
    * (the registering thread's when the handler is null).
    */
   void registerInputDeviceListener(InputDeviceListener listener, Handler handler);

   void onGenericMotionEvent(MotionEvent event);

   void onPause();

   void onResume();

   interface InputDeviceListener
   {
      void onInputDeviceAdded(int deviceId);

      void onInputDeviceChanged(int deviceId);

      void onInputDeviceRemoved(int deviceId);
   }

   class Factory
   {
      public static InputManagerCompat getInputManager(Context context)
      {
         return new InputManagerV16(context);
      }
   }
}
