// Stand-in for the AdMob SDK (play-services-ads): the adapter class used as a key for network
// extras in AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
