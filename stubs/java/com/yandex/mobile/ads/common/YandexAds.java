/* Stand-in for the ad SDK (not the real one): it lets the app run; loads answer on the main looper. */
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class YandexAds {
    public interface InitializationListener { void onInitializationCompleted(); }

    private YandexAds() {}

    public static void initialize(Context c, InitializationListener l) {
        new Handler(Looper.getMainLooper()).post(l::onInitializationCompleted);
    }

    /** A unit id that is empty or still a placeholder like "<unit>" gets no fill. */
    public static boolean fills(AdRequest r) {
        String u = r.getAdUnitId();
        return u != null && !u.isEmpty() && !u.startsWith("<");
    }

    public static void later(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
