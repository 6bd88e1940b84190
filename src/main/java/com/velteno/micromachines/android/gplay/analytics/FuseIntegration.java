package com.velteno.micromachines.android.gplay.analytics;

import android.app.Activity;
import android.util.Log;

import com.fusepowered.FuseError;
import com.fusepowered.FuseSDK;
import com.fusepowered.FuseSDKListener;
import com.fusepowered.IAPOfferInfo;
import com.fusepowered.RewardedInfo;
import com.fusepowered.VGOfferInfo;
import com.fusepowered.player.Player;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A single listener instance is shared, and all state is static.
 */
public class FuseIntegration implements FuseSDKListener {	
	private static boolean m_initialised = false;
	
	private static boolean m_allowAnalytics = false;
	private static String m_zoneId = null;
	
	private static FuseIntegration sInstance = null;
	
	/**
	 * m_initialised stays false until sessionStartReceived fires. Calling init again reuses the
	 * listener and starts another session.
	 */
	public static void init(Activity context, boolean allowAnalytics){
		if(sInstance == null){
			sInstance = new FuseIntegration();
		}
		//Start ad session then wait for successful callback before signalling initialised
		
		m_allowAnalytics = allowAnalytics;
		HashMap<String, String> otherOptions  = null;
		String appId="FUSE_APP_ID";
		
		FuseSDK.startSession(appId, context, sInstance, otherOptions);
		
		//signal initialised is called on successful ad session start (from FuseSDKlistener implementation below)
	}
	
	public static boolean isInitialised(){
		return m_initialised;
	}
	
	/**
	 * Calls made before the session starts are ignored. Only the last zone passed in is
	 * remembered.
	 */
	public static void PreloadAdForZone(String zoneId){
		if(m_initialised){
			m_zoneId = zoneId;
			FuseSDK.preloadAdForZoneID(zoneId);
		}
	}
	
	/**
	 * Checks only the most recently preloaded zone. Before any preload, the zone passed is null.
	 */
	public static boolean IsPreloadedAdAvailable(){
		boolean adAvailable = false;
		if(m_initialised){
			adAvailable = FuseSDK.isAdAvailableForZoneID(m_zoneId);
		}
		return adAvailable;
	}
	
	/**
	 * Returns null when the session has not started.
	 */
	public static RewardedInfo GetRewardForZone(String zoneId){
		RewardedInfo rewardInfo = null;
		if(m_initialised){
			rewardInfo = FuseSDK.getRewardedInfoForZoneID(zoneId);
		}
		return rewardInfo;
	}
	
	public static void ShowAdForZone(String zoneId)
	{

		if(m_initialised){
			FuseSDK.showAdForZoneID(zoneId, null);
		}
	}
	
	// ==================================================
	
	public static native void nativeAdPreloaded(boolean success);
	public static native void nativeAdRewarded(RewardedInfo rewardInfo);
	public static native void nativeAdCompleted(boolean success);
	
	// ==================================================

	public void handleAdClickWithUrl(String url) {
		
	}

	@Override
	public void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo) {
		
		
	}

	public void accountLoginComplete(int statusCode, String msg) {
		
		
	}

	public void accountLoginError(String message, FuseError error) {
		
		
	}

	@Override
	public void adAvailabilityResponse(boolean available, String zoneId, int numAvailable) {
		// called to check ads available for given zone id
		nativeAdPreloaded(available);
	}

	
	@Override
	public void adDidShow(int networkId, int mediaType) {
		// No action needed
		// Called when ad is shown to user

	}

	/**
	 * A display failure reports false, and a close reports true. Any reward arrives separately
	 * through rewardedAdCompleteWithObject.
	 */
	@Override
	public void adFailedToDisplay() {
		// Called when we attempt to display ad but failed
		nativeAdCompleted(false);
	}

	@Override
	public void adWillClose() {
		// called when ad closes, so report ad completion success
		nativeAdCompleted(true);
	}

	@Override
	public void didReceiveGCMRegistrationToken(String token) {
		// No action needed
		
	}

	public void friendAccepted(String username, FuseError error) {
		// No action needed
		
	}

	public void friendAdded(String friendsIds, FuseError error) {
		// No action needed
		
	}

	public void friendRejected(String usernames, FuseError error) {
		// No action needed
		
	}

	public void friendRemoved(String usernames, FuseError error) {
		// No action needed
		
	}

	public void friendsListError(FuseError error) {
		// No action needed
		
	}

	public void friendsListUpdated(ArrayList<Player> list) {
		// No action needed
		
	}

	public void friendsMigrated(String jsonString, FuseError error) {
		// No action needed
		
	}

	public void gameConfigurationReceived() {
		// No action needed
		
	}

	public void notificationAction(String incentiveId) {
		// No action needed
		
	}

	public void notificationWillClose() {
		// No action needed
		
	}

	@Override
	public void purchaseVerification(int verified, String transactionId, String originalTransactionId) {
		// No action needed
	}

	@Override
	public void rewardedAdCompleteWithObject(RewardedInfo rewardInfo) {
		// called when an ad has completed and its associated reward if there is one
		nativeAdRewarded(rewardInfo);
	}

	public void sessionLoginError(FuseError errorObject) {
		Log.d("FUSE", "FUSE: Session login error: " + errorObject.name());
		// Native code is still signalled, so its wait for initialisation ends. m_initialised stays
		// false, so ad and event calls keep doing nothing.
		AnalyticsManager.signalProviderInitialised();
		
	}

	@Override
	public void sessionStartReceived() {
		// called on successful start of ad session
		// signal initialised
		Log.d("FUSE", "FUSE: Session started");
		// Set before signalling, so native code that reacts to the signal already sees
		// isInitialised() as true.
		m_initialised=true;
		AnalyticsManager.signalProviderInitialised();

	}

	@Override
	public void timeUpdated(Date time) {
		// No action needed
		
	}

	@Override
	public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo) {
		// No action needed
		
	}
	
}
