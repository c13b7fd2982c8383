/*
 * Test helpers that drive MainActivity. launch stores consent when asked, binds the player, starts
 * the activity and lets posted work run through settle. top, texts, find and field read only views
 * that are shown, in tree order, and tap climbs from a matched text to its nearest clickable
 * ancestor, then settles again.
 */
package ru.x666.ytloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user does: launches it, finds what is on screen and taps it. */
final class Ui {
    static ActivityController<MainActivity> launch(boolean consented, Intent intent) {
        // Storing the current Consent.VERSION ahead of time keeps the consent screen from coming
        // up; with false the stored value is left untouched.
        if (consented) RuntimeEnvironment.getApplication().getSharedPreferences("consent", 0)
                .edit().putInt("v", Consent.VERSION).commit();
        Host.bindPlayer();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        c.setup();
        settle();
        return c;
    }

    /** The consent screen or a sheet when one is up, else the activity. */
    static View top(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked; once it is dismissed the activity window counts as
        // the top again.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    static String texts(View root) {
        StringBuilder b = new StringBuilder();
        // Each text is followed by a bar, so searching for "X|" matches a text that ends in X.
        for (TextView t : shown(root, new ArrayList<>())) b.append(t.getText()).append('|');
        return b.toString();
    }

    static TextView find(View root, String text) {
        TextView hit = null;
        for (TextView t : shown(root, new ArrayList<>())) {
            // An exact match wins at once. Otherwise the first text that contains the string is
            // used, and the failure message lists everything on screen.
            if (t.getText().toString().equals(text)) return t;
            if (hit == null && t.getText().toString().contains(text)) hit = t;
        }
        if (hit == null) throw new AssertionError("no view reads " + text + " in " + texts(root));
        return hit;
    }

    static android.widget.EditText field(View root) {
        for (TextView t : shown(root, new ArrayList<>()))
            if (t instanceof android.widget.EditText) return (android.widget.EditText) t;
        throw new AssertionError("no field in " + texts(root));
    }

    static void tap(Activity a, String text) {
        for (View v = find(top(a), text); v != null;
                v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // Climbing the parents lets a matched label reach the clickable row or button that
            // holds it.
            if (v.isClickable()) { v.performClick(); settle(); return; }
        }
        throw new AssertionError("nothing to tap at " + text);
    }

    /** Lets background threads (network, library io) finish and their results post back. */
    static void settle() {
        // Thirty rounds of idling the main looper with a 40 ms sleep, about 1.2 seconds in all,
        // give worker threads real time to post results that the next round then runs.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static List<TextView> shown(View v, List<TextView> out) {
        // A view that is not shown ends the walk for its whole subtree.
        if (!v.isShown()) return out;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
