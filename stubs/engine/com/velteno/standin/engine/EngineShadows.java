// Stand-in for the engine's side of the native UI bridges, GVDB downloads, analytics, ads and billing
// (stubs/): records each native call. initialise() and destroy() are recorded as "Class.initialise" and
// "Class.destroy", every other call under its method name.
package com.velteno.standin.engine;

import com.velteno.micromachines.android.gplay.GVDB.GVDBFileDownloadModule;
import com.velteno.micromachines.android.gplay.UIInterface.ReportPlayerAlert;
import com.velteno.micromachines.android.gplay.UIInterface.SystemMessageAlert;
import com.velteno.micromachines.android.gplay.UIInterface.UITextBoxInterface;
import com.velteno.micromachines.android.gplay.UIInterface.UITextRenderingInterface;
import com.velteno.micromachines.android.gplay.analytics.AnalyticsManager;
import com.velteno.micromachines.android.gplay.analytics.FuseIntegration;
import com.velteno.micromachines.android.gplay.googleplay.IABStore;
import com.fusepowered.RewardedInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class EngineShadows
{
   private EngineShadows() {}

   @Implements(SystemMessageAlert.class)
   public static class ShadowSystemMessageAlert
   {
      @Implementation protected static void initialise() { Engine.record("SystemMessageAlert.initialise"); }
      @Implementation protected static void destroy() { Engine.record("SystemMessageAlert.destroy"); }
   }

   @Implements(ReportPlayerAlert.class)
   public static class ShadowReportPlayerAlert
   {
      @Implementation protected static void initialise() { Engine.record("ReportPlayerAlert.initialise"); }
      @Implementation protected static void onReportPlayerPopupClosed(boolean submit, int category) { Engine.record("onReportPlayerPopupClosed", submit, category); }
      @Implementation protected static void destroy() { Engine.record("ReportPlayerAlert.destroy"); }
   }

   @Implements(UITextBoxInterface.class)
   public static class ShadowUITextBoxInterface
   {
      @Implementation protected static void initialise() { Engine.record("UITextBoxInterface.initialise"); }
      @Implementation protected static void destroy() { Engine.record("UITextBoxInterface.destroy"); }
      @Implementation protected static void textEntered(long gameTextBoxPointer, byte[] utf8Text, boolean isSubmit) { Engine.record("textEntered", gameTextBoxPointer, utf8Text, isSubmit); }
   }

   @Implements(UITextRenderingInterface.class)
   public static class ShadowUITextRenderingInterface
   {
      @Implementation protected static void initialise() { Engine.record("UITextRenderingInterface.initialise"); }
      @Implementation protected static void destroy() { Engine.record("UITextRenderingInterface.destroy"); }
      @Implementation protected static void finishedTextRenderGeneration(int renderingId, int width, int height, byte[] bitmapData) { Engine.record("finishedTextRenderGeneration", renderingId, width, height, bitmapData); }
   }

   @Implements(GVDBFileDownloadModule.class)
   public static class ShadowGVDBFileDownloadModule
   {
      @Implementation protected void onDownloadedLiveUpdate(String fullDestinationPath, boolean fromInitialBoot) { Engine.record("onDownloadedLiveUpdate", fullDestinationPath, fromInitialBoot); }
      @Implementation protected void onDownloadedOverrides(String fullDestinationPath) { Engine.record("onDownloadedOverrides", fullDestinationPath); }
   }

   @Implements(AnalyticsManager.class)
   public static class ShadowAnalyticsManager
   {
      @Implementation protected static int nativeConfigureAnalytics() { Engine.record("nativeConfigureAnalytics"); return Engine.analyticsFlags; }
      @Implementation protected static void signalProviderInitialised() { Engine.record("signalProviderInitialised"); }
   }

   @Implements(FuseIntegration.class)
   public static class ShadowFuseIntegration
   {
      @Implementation protected static void nativeAdPreloaded(boolean success) { Engine.record("nativeAdPreloaded", success); }
      @Implementation protected static void nativeAdRewarded(RewardedInfo rewardInfo) { Engine.record("nativeAdRewarded", rewardInfo); }
      @Implementation protected static void nativeAdCompleted(boolean success) { Engine.record("nativeAdCompleted", success); }
   }

   @Implements(IABStore.class)
   public static class ShadowIABStore
   {
      @Implementation protected void nativeValidatePurchase(String packageName, String productID, String orderID, String devPay, String token, boolean hide) { Engine.record("nativeValidatePurchase", packageName, productID, orderID, devPay, token, hide); }
      @Implementation protected void nativePurchaseError(String packageName, String productID, int error) { Engine.record("nativePurchaseError", packageName, productID, error); }
   }
}
