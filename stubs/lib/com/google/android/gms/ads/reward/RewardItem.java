// Stand-in for the AdMob SDK (play-services-ads): the reward passed to onRewarded.
package com.google.android.gms.ads.reward;

/**
 * Unlike the real RewardItem, this has no type or amount.
 */
public interface RewardItem {
}
