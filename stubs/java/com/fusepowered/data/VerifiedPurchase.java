// Stand-in for the Fuse ads SDK's VerifiedPurchase (stubs/): a store purchase as the app reports it.
package com.fusepowered.data;

public class VerifiedPurchase
{
   public final String purchaseState;
   public final String purchaseToken;
   public final String productId;
   public final String orderId;
   public final long purchaseTime;
   public final String developerPayload;

   public VerifiedPurchase(String purchaseState, String purchaseToken, String productId, String orderId,
                           long purchaseTime, String developerPayload)
   {
      this.purchaseState = purchaseState;
      this.purchaseToken = purchaseToken;
      this.productId = productId;
      this.orderId = orderId;
      this.purchaseTime = purchaseTime;
      this.developerPayload = developerPayload;
   }
}
