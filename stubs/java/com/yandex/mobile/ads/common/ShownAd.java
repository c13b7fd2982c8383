/* Stand-in for the ad SDK (not the real one): it lets the app run; loads answer on the main looper. */
package com.yandex.mobile.ads.common;

import android.app.Activity;
import android.app.AlertDialog;

/** Shows a full-screen ad as a plain dialog that says it is an ad. */
public abstract class ShownAd {
    public void show(Activity a) {
        new AlertDialog.Builder(a).setTitle("Реклама").setMessage("Рекламный блок (заглушка)")
                .setPositiveButton("Закрыть", null).show();
    }
}
