/*
 * Shows Yandex Mobile Ads interstitial, app-open and banner ads, driven by a JSON config that
 * overlays remote keys onto built-in defaults and is persisted in the private "ads"
 * SharedPreferences file. The constructor loads the stored config and the last interstitial time,
 * and bumps a launch counter. apply() stores a new config and calls start(), which initializes the
 * SDK once and preloads an interstitial. onEvent() counts qualifying events and shows the cached
 * interstitial once the skip, every-n and interval gates pass. appOpen() and banner() load and
 * show their ads on demand.
 */
package ru.x666.ytloader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.appopenad.AppOpenAd;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.YandexAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.util.Iterator;

import org.json.JSONObject;

public final class Ads {

    /** Публичные демо-ключи Яндекса. */
    static final String DEMO =
            "{\"ads_enabled\":true," +
            "\"interstitial_unit\":\"demo-interstitial-yandex\"," +
            "\"appopen_unit\":\"demo-appopenad-yandex\"," +
            "\"banner_enabled\":true," +
            "\"banner_unit\":\"demo-banner-yandex\"," +
            "\"interstitial_skip_first\":0,\"interstitial_min_interval_sec\":0,\"appopen_skip_first_launches\":0}";

    /**
     * ads_enabled is false here, so nothing is initialized or loaded until an applied config sets
     * it to true.
     */
    static final String DEFAULTS =
            "{\"ads_enabled\":false,\"interstitial_enabled\":true," +
            "\"interstitial_unit\":\"<interstitial-unit-id>\"," +
            "\"interstitial_after_download\":true,\"interstitial_after_transcribe\":true,\"interstitial_every_n\":1,\"interstitial_min_interval_sec\":120," +
            "\"interstitial_skip_first\":1,\"appopen_enabled\":true,\"appopen_unit\":\"<appopen-unit-id>\"," +
            "\"appopen_min_interval_sec\":600,\"appopen_skip_first_launches\":2,\"rewarded_enabled\":false,\"rewarded_unit\":\"<rewarded-unit-id>\"," +
            "\"banner_enabled\":false,\"banner_unit\":\"\",\"banner_on_download\":true,\"banner_on_files\":true}";

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * Always DEFAULTS overlaid with the last stored or applied remote config, never the remote
     * config alone.
     */
    private JSONObject cfg;
    private boolean inited;
    private InterstitialAd inter;
    /**
     * Each flag is set before a load starts and cleared in both the success and failure callbacks,
     * so only one load of each kind runs at a time.
     */
    private boolean loading, openLoading;
    /**
     * Wall-clock time in ms of the last interstitial show, persisted as "last"; appOpen() also
     * reads it to keep a 30 s gap.
     */
    private long lastShown;
    private int launches;

    public Ads(Activity a) {
        activity = a;
        prefs = a.getSharedPreferences("ads", Activity.MODE_PRIVATE);
        cfg = merge(prefs.getString("cfg", "{}"));
        lastShown = prefs.getLong("last", 0);
        // Each construction counts as one launch; for example, the third construction gives 3,
        // which passes appopen_skip_first_launches 2.
        launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
    }

    /**
     * Overlays top-level keys only; if rc is not valid JSON, plain DEFAULTS are returned.
     */
    private static JSONObject merge(String rc) {
        try {
            JSONObject a = new JSONObject(DEFAULTS), b = new JSONObject(rc);
            Iterator<String> it = b.keys();
            while (it.hasNext()) { String k = it.next(); a.put(k, b.get(k)); }
            return a;
        } catch (Exception e) {
            try { return new JSONObject(DEFAULTS); } catch (Exception x) { throw new RuntimeException(x); }
        }
    }

    boolean on() { return cfg.optBoolean("ads_enabled", false); }

    public void apply(JSONObject rc) {
        if (rc == null) return;
        // Stores the raw remote object, not the merged one, so keys the remote omits keep
        // following DEFAULTS.
        prefs.edit().putString("cfg", rc.toString()).apply();
        cfg = merge(rc.toString());
        start();
    }

    public void start() {
        if (!on()) return;
        // The SDK is initialized once per instance, and preloading starts without waiting for the
        // empty init callback.
        if (!inited) { inited = true; YandexAds.initialize(activity, () -> {}); }
        preload();
    }

    private void preload() {
        // Returns early while an ad is cached or loading, so at most one interstitial is held.
        if (!on() || !cfg.optBoolean("interstitial_enabled") || inter != null || loading) return;
        loading = true;
        InterstitialAdLoader loader = new InterstitialAdLoader(activity);
        loader.loadAd(new AdRequest.Builder(cfg.optString("interstitial_unit")).build(), new InterstitialAdLoadListener() {
            @Override public void onAdLoaded(InterstitialAd ad) { loading = false; inter = ad; }
            @Override public void onAdFailedToLoad(AdRequestError e) { loading = false; }
        });
    }

    /** App Open: показ с пропуском первых запусков и паузой между показами. */
    public void appOpen() {
        if (!on() || !cfg.optBoolean("appopen_enabled") || openLoading) return;
        if (launches <= cfg.optInt("appopen_skip_first_launches", 0)) return;
        long now = System.currentTimeMillis();
        // With the default 600 s, a new app-open ad needs 600000 ms since "open_last".
        if (now - prefs.getLong("open_last", 0) < cfg.optLong("appopen_min_interval_sec", 600) * 1000L) return;
        if (now - lastShown < 30_000) return; // не сразу после интерстишла
        openLoading = true;
        AppOpenAdLoader l = new AppOpenAdLoader(activity);
        l.loadAd(new AdRequest.Builder(cfg.optString("appopen_unit")).build(), new AppOpenAdLoadListener() {
            @Override public void onAdLoaded(AppOpenAd ad) {
                openLoading = false;
                // open_last is written only when the ad is actually shown, so a skipped show lets
                // the next call try again.
                if (activity.isFinishing() || !activity.hasWindowFocus()) return;
                prefs.edit().putLong("open_last", System.currentTimeMillis()).apply();
                try { ad.show(activity); } catch (Exception ignored) {}
            }
            @Override public void onAdFailedToLoad(AdRequestError e) { openLoading = false; }
        });
    }

    public void onEvent(String kind) {
        if (!on() || !cfg.optBoolean("interstitial_enabled")) return;
        // kind selects the key interstitial_after_<kind>, such as "download"; a kind with no such
        // key is ignored and is not counted.
        if (!cfg.optBoolean("interstitial_after_" + kind, false)) return;
        int n = prefs.getInt("events", 0) + 1;
        prefs.edit().putInt("events", n).apply();
        // The persisted counter spans launches; with skip_first 1 and every_n 2, events 2 and 4
        // show and events 1 and 3 do not; each failed gate still preloads so an ad is ready later.
        if (n <= cfg.optInt("interstitial_skip_first", 0)) { preload(); return; }
        if (n % Math.max(1, cfg.optInt("interstitial_every_n", 1)) != 0) { preload(); return; }
        long now = System.currentTimeMillis();
        if (now - lastShown < cfg.optLong("interstitial_min_interval_sec", 0) * 1000L) { preload(); return; }
        if (inter == null) { preload(); return; }
        InterstitialAd ad = inter;
        // The cached ad is cleared before show so it is never shown twice, and lastShown is
        // updated even if show throws.
        inter = null; lastShown = now;
        prefs.edit().putLong("last", now).apply();
        try { ad.show(activity); } catch (Exception ignored) {}
        // The next interstitial is preloaded 3 s after the show, posted on the window's decor
        // view.
        activity.getWindow().getDecorView().postDelayed(this::preload, 3000);
    }

    /** Sticky-баннер в контейнере; place — суффикс ключа banner_on_*. */
    public void banner(FrameLayout box, String place) {
        // The container is cleared and hidden first, so a disabled placement leaves nothing
        // behind.
        box.removeAllViews();
        box.setVisibility(View.GONE);
        if (!on() || !cfg.optBoolean("banner_enabled") || !cfg.optBoolean("banner_on_" + place)) return;
        // Posting defers the work until layout has run, so the container width is known.
        box.post(() -> {
            // Converts px to dp: 1080 px at density 3.0 gives 360; an unmeasured width of 0 falls
            // back to 320.
            int wdp = (int) (box.getWidth() / activity.getResources().getDisplayMetrics().density);
            if (wdp <= 0) wdp = 320;
            BannerAdView bav = new BannerAdView(activity);
            bav.setAdSize(BannerAdSize.sticky(activity, wdp));
            box.addView(bav);
            box.setVisibility(View.VISIBLE);
            bav.loadAd(new AdRequest.Builder(cfg.optString("banner_unit")).build());
        });
    }

    /**
     * Milliseconds since boot, sleep included; unaffected by wall-clock changes.
     */
    static long uptime() { return SystemClock.elapsedRealtime(); }
}
