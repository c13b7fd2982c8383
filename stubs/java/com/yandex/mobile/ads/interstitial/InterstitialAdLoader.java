/* Stand-in for the ad SDK (not the real one): it lets the app run; loads answer on the main looper. */
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.YandexAds;

public final class InterstitialAdLoader {
    public InterstitialAdLoader(Context c) {}

    public void loadAd(AdRequest r, InterstitialAdLoadListener l) {
        boolean fill = YandexAds.fills(r);
        YandexAds.later(() -> {
            if (fill) l.onAdLoaded(new InterstitialAd());
            else l.onAdFailedToLoad(new AdRequestError("no fill for " + r.getAdUnitId()));
        });
    }
}
