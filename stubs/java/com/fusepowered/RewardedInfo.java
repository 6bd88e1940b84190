// Stand-in for the Fuse ads SDK's RewardedInfo (stubs/): the reward a zone's ad gives.
package com.fusepowered;

public class RewardedInfo
{
   public final String rewardItem;
   public final int rewardAmount;

   public RewardedInfo(String rewardItem, int rewardAmount)
   {
      this.rewardItem = rewardItem;
      this.rewardAmount = rewardAmount;
   }
}
