/* Stand-in for the ad SDK (not the real one): it lets the app run; loads answer on the main looper. */
package com.yandex.mobile.ads.appopenad;

public final class AppOpenAd extends com.yandex.mobile.ads.common.ShownAd {
}
