package ru.x666.ytloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the rules of Ads (skip-first, every-n, intervals, one preload, banner places). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity a;

    @Before public void start() {
        a = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    }

    private Ads ads(String cfg) {
        a.getSharedPreferences("ads", 0).edit().putString("cfg", cfg).commit();
        Ads ads = new Ads(a);
        ads.start();
        idle(0);
        return ads;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int shown() { return ShadowDialog.getShownDialogs().size(); }

    @Test public void interstitialSkipsFirstThenEveryNth() {
        Ads ads = ads("{\"ads_enabled\":true,\"interstitial_unit\":\"demo-i\",\"interstitial_skip_first\":1,"
                + "\"interstitial_every_n\":2,\"interstitial_min_interval_sec\":0}");
        ads.onEvent("download");
        assertEquals(0, shown());
        ads.onEvent("download");
        assertEquals(1, shown());
        idle(3000);
        ads.onEvent("transcribe");
        assertEquals(1, shown());
        ads.onEvent("download");
        assertEquals(2, shown());
    }

    @Test public void interstitialWaitsForItsIntervalAndTheNextPreload() {
        Ads ads = ads("{\"ads_enabled\":true,\"interstitial_unit\":\"demo-i\",\"interstitial_skip_first\":0,"
                + "\"interstitial_min_interval_sec\":0}");
        ads.onEvent("download");
        assertEquals(1, shown());
        ads.onEvent("download");
        assertEquals("the next ad is loaded 3 s after a show", 1, shown());
        idle(3000);
        ads.onEvent("download");
        assertEquals(2, shown());

        Ads slow = ads("{\"ads_enabled\":true,\"interstitial_unit\":\"demo-i\",\"interstitial_skip_first\":0}");
        idle(3000);
        slow.onEvent("download");
        assertEquals("120 s have not passed since the last show", 2, shown());
    }

    @Test public void appOpenSkipsFirstLaunchesThenWaitsItsInterval() {
        String cfg = "{\"ads_enabled\":true,\"appopen_unit\":\"demo-a\",\"appopen_skip_first_launches\":2}";
        ads(cfg).appOpen();
        idle(0);
        ads(cfg).appOpen();
        idle(0);
        assertEquals(0, shown());
        ads(cfg).appOpen();
        idle(0);
        assertEquals(1, shown());
        ads(cfg).appOpen();
        idle(0);
        assertEquals(1, shown());
    }

    @Test public void bannerOnlyWhereItsPlaceIsOn() throws Exception {
        Ads ads = new Ads(a);
        JSONObject cfg = new JSONObject().put("ads_enabled", true).put("banner_enabled", true)
                .put("banner_unit", "demo-b").put("banner_on_files", false);
        ads.apply(cfg);
        FrameLayout box = new FrameLayout(a);
        a.setContentView(box);
        ads.banner(box, "download");
        idle(0);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(1, box.getChildCount());
        ads.banner(box, "files");
        idle(0);
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(0, box.getChildCount());
    }

    @Test public void storedConfigKeepsDefaultsForMissingKeys() {
        assertTrue(ads("{\"ads_enabled\":true}").on());
        assertFalse("a broken config falls back to the defaults", ads("{broken").on());
        assertFalse(ads("{}").on());
    }
}
