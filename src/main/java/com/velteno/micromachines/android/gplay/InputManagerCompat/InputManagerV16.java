/*
 * Implements InputManagerCompat directly on the platform InputManager, which the constructor
 * fetches once from the context. Device queries return the platform's answers as they are. Each
 * registered listener is wrapped in an adapter that forwards the three device callbacks unchanged.
 * The motion, pause and resume hooks have empty bodies.
 */
package com.velteno.micromachines.android.gplay.InputManagerCompat;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Hands every call on to android.hardware.input.InputManager, which reports device changes
 * itself, so motion events and pause / resume need no work here.
 */
class InputManagerV16 implements InputManagerCompat
{
   private final InputManager m_inputManager;

   InputManagerV16(Context context)
   {
      // The result of INPUT_SERVICE is cast to InputManager.
      m_inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
   }

   @Override
   public InputDevice getInputDevice(int id)
   {
      return m_inputManager.getInputDevice(id);
   }

   @Override
   public int[] getInputDeviceIds()
   {
      return m_inputManager.getInputDeviceIds();
   }

   @Override
   public void registerInputDeviceListener(final InputDeviceListener listener, Handler handler)
   {
      // Each call registers a new wrapper, so registering one listener twice delivers every device
      // event to it twice. The handler passes straight through and picks the callback thread.
      m_inputManager.registerInputDeviceListener(new InputManager.InputDeviceListener()
      {
         @Override
         public void onInputDeviceAdded(int deviceId)
         {
            listener.onInputDeviceAdded(deviceId);
         }

         @Override
         public void onInputDeviceChanged(int deviceId)
         {
            listener.onInputDeviceChanged(deviceId);
         }

         @Override
         public void onInputDeviceRemoved(int deviceId)
         {
            listener.onInputDeviceRemoved(deviceId);
         }
      }, handler);
   }

   @Override
   public void onGenericMotionEvent(MotionEvent event)
   {
   }

   @Override
   public void onPause()
   {
   }

   @Override
   public void onResume()
   {
   }
}
