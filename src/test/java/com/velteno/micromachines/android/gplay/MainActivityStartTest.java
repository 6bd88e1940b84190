/*
 * Launches MainActivity and checks the Engine call log it leaves: the storage directory goes
 * first, analytics and the three UI bridges are set up once each, the crash handler is set up
 * before nativeSetupUtils, and destroying the activity tears each bridge down once.
 */
package com.velteno.micromachines.android.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velteno.standin.engine.Engine;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest
{
   @Before
   public void setUp()
   {
      // Engine keeps a static call log, so it is cleared before each launch.
      Engine.reset();
   }

   @Test
   public void startTellsTheEngineItsSetupThenShutsDown()
   {
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

      String storage = (String) Engine.last("setStorageDirectory")[0];
      // The storage directory is the app's OBB folder, ending in Android/obb plus the package
      // name.
      assertTrue(storage, storage.endsWith("Android/obb/com.velteno.micromachines.android.gplay"));
      assertEquals(1, Engine.calls("nativeConfigureAnalytics").size());
      assertEquals(1, Engine.calls("UITextBoxInterface.initialise").size());
      assertEquals(1, Engine.calls("UITextRenderingInterface.initialise").size());
      assertEquals(1, Engine.calls("SystemMessageAlert.initialise").size());
      assertNotNull(Engine.last("nativeSetUpBreakpad")[0]);
      List<Engine.Call> calls = Engine.calls();
      assertEquals("setStorageDirectory", calls.get(0).name);
      // find gives the first call with the name or null, so a missing call has index -1 and fails
      // the ordering check.
      assertTrue(calls.toString(), calls.indexOf(find(calls, "nativeSetupUtils")) > calls.indexOf(find(calls, "nativeSetUpBreakpad")));

      controller.pause().stop().destroy();
      assertEquals(1, Engine.calls("UITextBoxInterface.destroy").size());
      assertEquals(1, Engine.calls("UITextRenderingInterface.destroy").size());
      assertEquals(1, Engine.calls("SystemMessageAlert.destroy").size());
   }

   private static Engine.Call find(List<Engine.Call> calls, String name)
   {
      for (Engine.Call call : calls)
         if (call.name.equals(name))
            return call;
      return null;
   }
}
