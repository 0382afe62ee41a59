// Stand-in for the AdMob SDK (play-services-ads): a full-screen ad. loadAd() reports loaded, or a
// failed load (no fill) when no ad unit id is set; show() of a loaded ad reports it closed at once,
// and of an ad that has not loaded does nothing. Callbacks are posted to the main looper; nothing is
// shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        handler.post(() -> {
            loaded = adUnitId != null && !adUnitId.isEmpty();
            if (adListener == null) return;
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(3); // no fill
            }
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        // Closed is reported without anything opening. The real SDK shows a full-screen ad first.
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        });
    }
}
