// Stand-in for the AdMob SDK (play-services-ads): ad event callbacks. Only the events the app
// overrides; the stand-in ad classes call them on the main looper.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
