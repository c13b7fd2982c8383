/* Stand-in for the ad SDK (not the real one): it lets the app run; loads answer on the main looper. */
package com.yandex.mobile.ads.interstitial;

public final class InterstitialAd extends com.yandex.mobile.ads.common.ShownAd {
}
