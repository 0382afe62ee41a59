// Stand-in for the AdMob SDK (play-services-ads): a native ad with fixed texts, handed out by
// AdLoader for the app's TemplateView to show.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {
    public UnifiedNativeAd() {
    }

    /**
     * These texts are fixed. A real ad returns served values, some of which may be null.
     */
    public String getHeadline() {
        return "Test ad";
    }

    public String getBody() {
        return "Stand-in native ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return "AdMob stand-in";
    }

    public Double getStarRating() {
        return 4.0;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
