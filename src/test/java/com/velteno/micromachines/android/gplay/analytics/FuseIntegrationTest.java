package com.velteno.micromachines.android.gplay.analytics;

import static org.junit.Assert.*;

import com.fusepowered.FuseSDK;
import com.fusepowered.RewardedInfo;
import com.velteno.micromachines.android.gplay.MainActivity;
import com.velteno.standin.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FuseIntegrationTest
{
   private final RewardedInfo m_coins = new RewardedInfo("coins", 50);

   @Before
   public void setUp() throws Exception
   {
      Engine.reset();
      FuseSDK.reset();
      AnalyticsManagerTest.set(FuseIntegration.class, "m_initialised", false);
      AnalyticsManagerTest.set(FuseIntegration.class, "m_zoneId", null);
      FuseSDK.zones.put("video", m_coins);
   }

   private static void startFuse()
   {
      Engine.analyticsFlags = 0x1;
      Robolectric.buildActivity(MainActivity.class).setup();
      AnalyticsManager.instance().initialiseAnalytics(true);
      // This also drops the calls made during startup, such as signalProviderInitialised, and sets
      // analyticsFlags back to 0.
      Engine.reset();
   }

   @Test
   public void callsBeforeTheSessionStartsDoNothing()
   {
      FuseIntegration.PreloadAdForZone("video");
      FuseIntegration.ShowAdForZone("video");
      assertFalse(FuseIntegration.IsPreloadedAdAvailable());
      assertNull(FuseIntegration.GetRewardForZone("video"));
      // The call list is the failure message, so any stray callback shows up in the report.
      assertTrue(Engine.calls().toString(), Engine.calls().isEmpty());
   }

   @Test
   public void preloadedRewardedAdShowsRewardsAndCompletesWhenClosed()
   {
      startFuse();
      FuseIntegration.PreloadAdForZone("empty");
      assertEquals(false, Engine.last("nativeAdPreloaded")[0]);
      assertFalse(FuseIntegration.IsPreloadedAdAvailable());
      FuseIntegration.PreloadAdForZone("video");
      assertEquals(true, Engine.last("nativeAdPreloaded")[0]);
      assertTrue(FuseIntegration.IsPreloadedAdAvailable());
      assertSame(m_coins, FuseIntegration.GetRewardForZone("video"));

      FuseIntegration.ShowAdForZone("video");
      assertNull(Engine.last("nativeAdCompleted"));
      FuseSDK.closeAd();
      // Calls 0 and 1 are the two nativeAdPreloaded calls. The reward and then the completion come
      // only after closeAd, never at ShowAdForZone.
      assertEquals("[nativeAdRewarded(" + m_coins + "), nativeAdCompleted(true)]",
                   Engine.calls().subList(2, 4).toString());
   }

   @Test
   public void adWithoutRewardOrThatCannotShow()
   {
      startFuse();
      // A zone with a null reward completes with true and gives no nativeAdRewarded, even though
      // it was never preloaded. The unknown zone "empty" completes at once with false.
      FuseSDK.zones.put("banner", null);
      FuseIntegration.ShowAdForZone("banner");
      FuseSDK.closeAd();
      FuseIntegration.ShowAdForZone("empty");
      assertEquals("[nativeAdCompleted(true), nativeAdCompleted(false)]", Engine.calls().toString());
   }
}
