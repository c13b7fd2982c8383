/* Stand-in for the ad SDK (not the real one): it lets the app run; loads answer on the main looper. */
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
    final int widthDp;

    private BannerAdSize(int widthDp) { this.widthDp = widthDp; }

    public static BannerAdSize sticky(Context c, int widthDp) { return new BannerAdSize(widthDp); }
}
