/* Stand-in for the ad SDK (not the real one): it lets the app run; loads answer on the main looper. */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.YandexAds;

/** A strip that reads "Реклама" once a request with a real unit id is filled. */
public final class BannerAdView extends TextView {
    public BannerAdView(Context c) {
        super(c);
        setGravity(Gravity.CENTER);
        setTextColor(0xFF8A919E);
    }

    public void setAdSize(BannerAdSize size) {}

    public void loadAd(AdRequest r) {
        if (YandexAds.fills(r)) YandexAds.later(() -> setText("Реклама"));
    }
}
