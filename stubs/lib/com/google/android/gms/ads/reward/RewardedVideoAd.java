// Stand-in for the AdMob SDK (play-services-ads): the rewarded video ad. loadAd() reports loaded, or
// a failed load (no fill) when no ad unit id is given; show() of a loaded ad plays nothing and
// reports, in the real SDK's order, opened, started, completed, rewarded and closed, and of an ad
// that has not loaded does nothing. Callbacks are posted to the main looper and go to the listener
// set at that time.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String userId;
    private RewardedVideoAdListener rewardedVideoAdListener;
    private boolean loaded;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return rewardedVideoAdListener;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.rewardedVideoAdListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        handler.post(() -> {
            loaded = adUnitId != null && !adUnitId.isEmpty();
            if (rewardedVideoAdListener == null) return;
            if (loaded) {
                rewardedVideoAdListener.onRewardedVideoAdLoaded();
            } else {
                rewardedVideoAdListener.onRewardedVideoAdFailedToLoad(3); // no fill
            }
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        handler.post(() -> {
            RewardedVideoAdListener listener = rewardedVideoAdListener;
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                // This always rewards because no video plays. The real SDK rewards only a watched
                // video.
                listener.onRewarded(new RewardItem() {
                });
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
