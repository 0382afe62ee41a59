// Stand-in for the AdMob SDK (play-services-ads): a banner view. It is a real (empty) FrameLayout so
// the app can add it to its containers; loadAd() fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * This loads nothing and never calls a listener, unlike the real AdView.
     */
    public void loadAd(AdRequest request) {
    }
}
