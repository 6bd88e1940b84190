// Stand-in for the Fuse ads SDK's FuseSDKListener (stubs/): how a session and its ads answer the app.
package com.fusepowered;

import java.util.Date;

public interface FuseSDKListener
{
   void sessionStartReceived();
   void sessionLoginError(FuseError error);
   void timeUpdated(Date time);
   void adAvailabilityResponse(boolean available, String zoneId, int numAvailable);
   void adDidShow(int networkId, int mediaType);
   void adFailedToDisplay();
   void adWillClose();
   void rewardedAdCompleteWithObject(RewardedInfo reward);
   void IAPOfferAcceptedWithObject(IAPOfferInfo offer);
   void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offer);
   void purchaseVerification(int verified, String transactionId, String originalTransactionId);
   void didReceiveGCMRegistrationToken(String token);
}
