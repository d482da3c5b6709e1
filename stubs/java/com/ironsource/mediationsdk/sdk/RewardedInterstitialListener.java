// Stand-in for the IronSource SDK: the rewarded interstitial callback.
package com.ironsource.mediationsdk.sdk;

public interface RewardedInterstitialListener {
    void onInterstitialAdRewarded();
}
