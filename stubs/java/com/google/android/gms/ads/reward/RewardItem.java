// Stand-in for Google Mobile Ads: a granted reward (none is ever granted).
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
