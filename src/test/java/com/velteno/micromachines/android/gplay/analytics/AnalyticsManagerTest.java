package com.velteno.micromachines.android.gplay.analytics;

import static org.junit.Assert.*;

import com.flurry.android.FlurryAgent;
import com.fusepowered.FuseError;
import com.fusepowered.FuseSDK;
import com.fusepowered.data.VerifiedPurchase;
import com.velteno.micromachines.android.gplay.MainActivity;
import com.velteno.micromachines.android.gplay.googleplay.util.Purchase;
import com.velteno.standin.engine.Engine;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest
{
   @Before
   public void setUp() throws Exception
   {
      Engine.reset();
      FlurryAgent.reset();
      FuseSDK.reset();
      // The providers' state is static and would outlive a test
      set(AnalyticsManager.class, "m_enabled", true);
      set(FlurryIntegration.class, "m_initialised", false);
      set(FuseIntegration.class, "m_initialised", false);
      AnalyticsManager.m_cachedPurchase = null;
   }

   /**
    * Writes a static field, which is why the instance argument is null. getDeclaredField sees only
    * fields declared on owner itself, and setAccessible lets private fields be written.
    * FuseIntegrationTest reuses this method.
    */
   static void set(Class<?> owner, String name, Object value) throws Exception
   {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
   }

   private static void launch(int flags, boolean allowAnalytics)
   {
      Engine.analyticsFlags = flags;
      Robolectric.buildActivity(MainActivity.class).setup();
      AnalyticsManager.instance().initialiseAnalytics(allowAnalytics);
   }

   @Test
   public void liveFlagsStartFlurryAndFuseWithAUserIdKeptAcrossLaunches()
   {
      launch(0x203, true);
      assertEquals(1, Engine.calls("nativeConfigureAnalytics").size());
      assertEquals("FLURRY_API_KEY_LIVE", FlurryAgent.apiKey);
      assertEquals("FUSE_APP_ID", FuseSDK.appId);
      assertEquals(2, Engine.calls("signalProviderInitialised").size());
      String userId = FlurryAgent.userId;
      assertEquals(36, userId.length());

      launch(0x203, true);
      assertEquals(userId, FlurryAgent.userId);
   }

   @Test
   public void flagsChooseProvidersAndFlurryKeyAndOnlyStartedOnesLog()
   {
      // Here Fuse's session fails and Flurry is not selected. The event below is flagged for both
      // providers, yet it reaches neither: Flurry never got a key and Fuse did not start.
      FuseSDK.sessionError = FuseError.NOT_CONNECTED;
      launch(0x1, true); // Fuse alone, its session failing: the engine still hears
      assertEquals(1, Engine.calls("signalProviderInitialised").size());
      AnalyticsManager.javaLogSimpleEvent("race", 0x3);
      assertNull(FlurryAgent.apiKey);
      assertEquals(0, FlurryAgent.events.size() + FuseSDK.events.size());

      // With analytics not allowed, 0x2 gives the dev key and a non-live device, while 0x202 gives
      // the live no-analytics key and a live device. Earlier, 0x203 with analytics allowed gave
      // the plain live key.
      launch(0x2, false);
      assertEquals("FLURRY_API_KEY_DEV", FlurryAgent.apiKey);
      assertFalse(AnalyticsManager.IsLiveDevice());
      launch(0x202, false);
      assertEquals("FLURRY_API_KEY_LIVE_NO_ANALYTICS", FlurryAgent.apiKey);
      assertTrue(AnalyticsManager.IsLiveDevice());
   }

   @Test
   public void eventsReachTheInitialisedProvidersTheirFlagsName()
   {
      launch(0x3, true);
      AnalyticsManager.javaLogSimpleEvent("race", 0x3);
      AnalyticsManager.javaLogSimpleEvent("flurryOnly", 0x2);
      // The strings are read as key/value pairs: car→red and track→desert, while the unpaired
      // "odd" is dropped and a TimeStamp entry is added. This event is flagged 0x3, yet Fuse
      // records only race and lap.
      AnalyticsManager.javaLogEvent("buy", 0x3, new String[] {"car", "red", "track", "desert", "odd"});
      AnalyticsManager.javaLogFuseEvent("lap", 0x1, "id", "7", new String[] {"time"}, new float[] {12.5f});
      AnalyticsManager.javaLogFuseEvent("notFuse", 0x2, "id", "7", new String[0], new float[0]);

      assertEquals(3, FlurryAgent.events.size());
      assertEquals("race", FlurryAgent.events.get(0)[0]);
      assertEquals("flurryOnly", FlurryAgent.events.get(1)[0]);
      Map<?, ?> buy = (Map<?, ?>) FlurryAgent.events.get(2)[1];
      // remove returns the timestamp for the yyyy/MM/dd HH:mm:ss pattern check and also takes it
      // out of the map. What remains can then be compared exactly.
      assertTrue(((String) buy.remove("TimeStamp")).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
      assertEquals(Map.of("car", "red", "track", "desert"), buy);

      assertEquals(2, FuseSDK.events.size());
      assertEquals("race", FuseSDK.events.get(0)[0]);
      Object[] lap = FuseSDK.events.get(1);
      assertEquals("lap id 7", lap[0] + " " + lap[1] + " " + lap[2]);
      assertEquals(12.5f, ((Map<?, ?>) lap[3]).get("time"));
   }

   @Test
   public void onceDisabledNothingIsLoggedEvenAfterANewInstance()
   {
      launch(0x3, true);
      AnalyticsManager.javaSetEnabled(false);
      // Neither turning analytics back on nor the relaunch below undoes the disable. Only setUp,
      // which writes m_enabled back to true, clears it between tests.
      AnalyticsManager.javaSetEnabled(true);
      launch(0x3, true);
      AnalyticsManager.javaLogSimpleEvent("race", 0x3);
      AnalyticsManager.javaLogEvent("buy", 0x3, new String[] {"car", "red"});
      AnalyticsManager.javaLogFuseEvent("lap", 0x1, "id", "7", new String[0], new float[0]);
      assertTrue(FlurryAgent.events.isEmpty());
      assertTrue(FuseSDK.events.isEmpty());
   }

   @Test
   public void verifiedPurchasesGoToFuseAndTheCachedOneOnlyOnce() throws Exception
   {
      Purchase cached = purchase("gold");
      AnalyticsManager.m_cachedPurchase = cached;
      AnalyticsManager.logVerifiedPurchase(1.99f, "USD", null); // Fuse not started: kept
      assertSame(cached, AnalyticsManager.m_cachedPurchase);

      launch(0x1, true);
      AnalyticsManager.logVerifiedPurchase(0.99f, "EUR", purchase("silver"));
      // A null purchase logs the cached one. This call logs gold and clears the cache, so the next
      // call adds nothing and two purchases are recorded in all.
      AnalyticsManager.logVerifiedPurchase(1.99f, "USD", null);
      AnalyticsManager.logVerifiedPurchase(1.99f, "USD", null);

      assertEquals(2, FuseSDK.purchases.size());
      Object[] first = FuseSDK.purchases.get(0);
      VerifiedPurchase silver = (VerifiedPurchase) first[0];
      assertEquals("silver o-silver t-silver dp 0 1234 0.99 EUR", silver.productId + " " + silver.orderId + " " + silver.purchaseToken
                   + " " + silver.developerPayload + " " + silver.purchaseState + " " + silver.purchaseTime + " " + first[1] + " " + first[2]);
      assertEquals("gold", ((VerifiedPurchase) FuseSDK.purchases.get(1)[0]).productId);
      assertNull(AnalyticsManager.m_cachedPurchase);
   }

   private static Purchase purchase(String sku) throws Exception
   {
      // The one-String constructor is not public, hence setAccessible. The JSON builds the orderId
      // and token from the sku, so "gold" gives o-gold and t-gold.
      Constructor<Purchase> make = Purchase.class.getDeclaredConstructor(String.class);
      make.setAccessible(true);
      return make.newInstance("{\"orderId\":\"o-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":1234,"
                              + "\"purchaseState\":0,\"developerPayload\":\"dp\",\"purchaseToken\":\"t-" + sku + "\"}");
   }
}
