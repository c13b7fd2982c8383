/*
 * Plays the app under Robolectric as a scripted session instead of asserting results. run starts
 * BillingStub, points ytloader.api at it, copies the files named in -Dfiles into the app's
 * Downloads folder, binds the player and launches MainActivity from the launcher intent. Each step
 * of -Dsteps then passes through perform, focus and Ui.settle, and print writes the top window's
 * texts, new toasts, started activities and a screenshot. The controller, the billing server and
 * the counters are fields because perform and print share them across steps.
 */
package ru.x666.ytloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import billing.BillingStub;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README start command: runs the app as the launcher does, with the billing stand-in, and
 * performs the steps of -Dsteps (separated by |) as a user would, printing the top window's texts
 * and saving target/start-N.png after each. Not a test: the plain test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Start {
    private Application app;
    private ActivityController<MainActivity> controller;
    private HttpServer billing;
    /**
     * shot numbers the screenshots, toasts counts the toasts already reported, and widget holds
     * the id made by the first widget step, staying 0 until then.
     */
    private int shot, toasts, widget;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        billing = BillingStub.start(0);
        System.setProperty("ytloader.api", "http://127.0.0.1:" + billing.getAddress().getPort());
        // The folder is Downloads under the app's external files directory. Each file keeps its
        // own name and replaces any file of that name already there.
        File downloads = new File(app.getExternalFilesDir(null), "Downloads");
        downloads.mkdirs();
        // An unset property splits into one empty string, which is skipped, so no files are
        // copied.
        for (String f : System.getProperty("files", "").split(",")) {
            if (f.isEmpty()) continue;
            File src = new File(f);
            Files.copy(src.toPath(), new File(downloads, src.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // The player is bound before the activity starts, as in Ui.launch.
        Host.bindPlayer();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Ui.settle();
        print("start");
        // split takes a regex, so the bar is escaped; the empty pieces left by a leading, trailing
        // or doubled bar are skipped.
        for (String step : System.getProperty("steps", "").split("\\|")) {
            if (step.isEmpty()) continue;
            perform(step);
            focus();
            Ui.settle();
            print(step);
        }
        billing.stop(0);
    }

    private void perform(String step) throws Exception {
        // arg is everything after the first colon, so "pick:a,b" gives "a,b", and a step with no
        // colon gets an empty arg.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        Activity a = controller.get();
        ShadowActivity sa = shadowOf(a);
        if (step.startsWith("tap:")) {
            click(find(arg), false);
        } else if (step.startsWith("hold:")) {
            click(find(arg), true);
        } else if (step.startsWith("type:")) {
            List<View> fields = new ArrayList<>();
            collect(top(), fields);
            EditText field = null;
            for (View v : fields) {
                // This keeps the focused field if one is shown, and otherwise the first field in
                // tree order.
                if (v instanceof EditText && (field == null || v.isFocused())) field = (EditText) v;
            }
            if (field == null) throw new AssertionError("no field to type into");
            field.requestFocus();
            field.setText(arg);
        } else if (step.equals("back")) {
            View root = top();
            // Back goes as a down and up pair to the top window's root, so a showing dialog gets
            // it before the activity.
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.startsWith("wait")) {
            // A bare "wait" moves the main looper clock on by one second, and "wait:250" moves it
            // by 250 ms.
            ShadowLooper.idleMainLooper(arg.isEmpty() ? 1000 : Long.parseLong(arg), TimeUnit.MILLISECONDS);
        } else if (step.startsWith("tab=")) {
            // "tab=2" has no colon, so the number is parsed from after the equals sign and
            // delivered to the running activity as a new intent.
            controller.newIntent(new Intent(app, MainActivity.class)
                    .putExtra("tab", Integer.parseInt(step.substring(4))));
        } else if (step.equals("allow") || step.equals("deny")) {
            ShadowActivity.PermissionsRequest r = sa.getLastRequestedPermission();
            if (r == null) throw new AssertionError("no permission request");
            // A new int array is all zeros, which is PERMISSION_GRANTED, so "allow" leaves it as
            // it is and also grants the permissions in the shadow, while "deny" fills it with
            // PERMISSION_DENIED.
            int[] results = new int[r.requestedPermissions.length];
            if (step.equals("allow")) sa.grantPermissions(r.requestedPermissions);
            else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            // The system's permission screen answers through the activity's result path, which
            // ends the request, so that a later one asks again.
            sa.receiveResult(a.getPackageManager().buildRequestPermissionsIntent(r.requestedPermissions),
                    Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else if (step.startsWith("pick:")) {
            ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
            if (r == null) throw new AssertionError("no picker was started");
            Intent data = new Intent();
            for (String f : arg.split(",")) {
                // Host.document turns each path into a Uri. The first Uri starts the ClipData and
                // the rest are added, so the result carries every file as one multiple selection.
                Uri u = Host.document(new File(f));
                if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", u));
                else data.getClipData().addItem(new ClipData.Item(u));
            }
            sa.receiveResult(r.intent, Activity.RESULT_OK, data);
        } else if (step.equals("billing:off")) {
            billing.stop(0);
        } else if (step.equals("stop")) {
            // stop and resume, used together, mirror leaving the app and coming back.
            controller.pause().stop();
        } else if (step.equals("resume")) {
            controller.restart().resume();
        } else if (step.startsWith("widget")) {
            ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(app));
            // The widget is created once and reused by later widget steps.
            if (widget == 0) widget = w.createWidget(PlayerWidget.class, R.layout.widget_player);
            Ui.settle();
            if (!arg.isEmpty()) {
                // arg names a view id in the widget layout, such as w_next, which is looked up by
                // name through the resources.
                w.getViewFor(widget).findViewById(app.getResources()
                        .getIdentifier(arg, "id", app.getPackageName())).performClick();
                Ui.settle();
                // What the system then does: the media key reaches PlayerService, the tap MainActivity.
                Host.deliverStarts();
                // peek leaves an activity started for some other reason for print to report; only
                // an intent for MainActivity is taken and handed to the controller as a new
                // intent.
                Intent open = shadowOf(app).peekNextStartedActivity();
                if (open != null && open.getComponent() != null
                        && open.getComponent().getClassName().equals(MainActivity.class.getName()))
                    controller.newIntent(shadowOf(app).getNextStartedActivity());
                Ui.settle();
            }
            View v = w.getViewFor(widget);
            android.widget.ImageView play = v.findViewById(R.id.w_play);
            // Prints the title, the artist, the resource name of the play button's drawable, and a
            // note mark when w_note is visible, otherwise "art".
            System.out.println("widget: " + ((TextView) v.findViewById(R.id.w_title)).getText()
                    + " | " + ((TextView) v.findViewById(R.id.w_artist)).getText() + " | "
                    + app.getResources().getResourceEntryName(shadowOf(play.getDrawable()).getCreatedFromResId())
                    + (v.findViewById(R.id.w_note).getVisibility() == View.VISIBLE ? " | ♪" : " | art"));
        } else if (step.startsWith("prefs:")) {
            // Mode 0 is MODE_PRIVATE; every entry of the named preferences file is printed.
            Map<String, ?> m = app.getSharedPreferences(arg, 0).getAll();
            System.out.println("prefs " + arg + ": " + m);
        } else {
            throw new AssertionError("unknown step " + step);
        }
    }

    /** As the system does: the activity's window has focus while no dialog covers it. */
    private void focus() {
        View decor = controller.get().getWindow().getDecorView();
        // The window should have focus exactly when Ui.top returns the activity's decor, that is,
        // when no showing dialog covers it.
        boolean has = Ui.top(controller.get()) == decor;
        ViewRootImpl root = decor.getViewRootImpl();
        // Nothing is done if the window has no ViewRootImpl yet or its focus already matches.
        if (root == null || controller.get().hasWindowFocus() == has) return;
        // The window manager's focus message is handled now, before what the step posted runs.
        root.windowFocusChanged(has);
        // handleWindowFocusChanged is not public, so it is reached by reflection.
        ReflectionHelpers.callInstanceMethod(root, "handleWindowFocusChanged");
    }

    private View top() {
        android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dlg != null && dlg.isShowing()) return dlg.getWindow().getDecorView();
        // Unlike Ui.top, this also checks other window views, scanning the list from its end for
        // one that is shown, and falls back to the activity's decor.
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).isShown()) return views.get(i);
        }
        return controller.get().getWindow().getDecorView();
    }

    private View find(String text) {
        List<View> all = new ArrayList<>();
        collect(top(), all);
        View hit = null;
        // A "#n" suffix picks the n-th exact match, so "OK#2" finds the second view reading
        // exactly OK. hash > 0 means a text that starts with # is taken literally.
        int nth = 1, hash = text.lastIndexOf('#');
        if (hash > 0) {
            nth = Integer.parseInt(text.substring(hash + 1));
            text = text.substring(0, hash);
        }
        for (View v : all) {
            if (!(v instanceof TextView)) continue;
            String t = ((TextView) v).getText().toString();
            // If there are fewer exact matches than n, the first view whose text contains the
            // string is used instead, which may be the first exact match.
            if (t.equals(text) && --nth == 0) return v;
            if (hit == null && t.contains(text)) hit = v;
        }
        if (hit == null) throw new AssertionError("no visible view reads " + text);
        return hit;
    }

    private static void click(View v, boolean longClick) {
        // Walks up from the found view to the first ancestor that handles the tap. Inside an
        // AbsListView a plain tap becomes performItemClick on the row at its position, so the
        // list's item listener runs. A disabled target only prints a note.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getParent() instanceof AbsListView && !longClick) {
                AbsListView list = (AbsListView) p.getParent();
                int pos = list.getPositionForView(p);
                list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (longClick ? p.isLongClickable() : p.isClickable()) {
                if (!p.isEnabled()) {
                    System.out.println("disabled: the tap does nothing");
                    return;
                }
                if (longClick) p.performLongClick();
                else p.performClick();
                return;
            }
        }
        throw new AssertionError("nothing to tap at " + v);
    }

    private static void collect(View v, List<View> out) {
        // isShown also checks the ancestors, so a hidden view's whole subtree is skipped.
        if (!v.isShown()) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static String texts(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        StringBuilder b = new StringBuilder();
        for (View v : all) {
            if (!(v instanceof TextView)) continue;
            TextView t = (TextView) v;
            String s = t.getText().toString();
            // An empty field prints its hint in parentheses, a checkbox gets [x] or [ ], a
            // disabled view gets a suffix, and newlines become spaces, so all the texts fit on one
            // line.
            if (s.isEmpty() && t.getHint() != null) s = "(" + t.getHint() + ")";
            if (v instanceof CheckBox) s = (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + s;
            if (!v.isEnabled()) s += " (disabled)";
            if (!s.isEmpty()) b.append(" | ").append(s.replace('\n', ' '));
        }
        // substring(3) drops the leading " | " separator.
        return b.length() > 0 ? b.substring(3) : "";
    }

    private void print(String step) throws Exception {
        View root = top();
        // Reports whether the activity is finishing, so a step that closes it shows in the output.
        System.out.println("== " + step + " (" + (controller.get().isFinishing() ? "finishing" : "running") + ")");
        System.out.println(texts(root));
        List<Toast> shown = shadowOf(app).getShownToasts();
        // Only toasts added since the last print are reported, and of those only the latest text
        // is printed.
        if (toasts < shown.size()) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = shown.size();
        // Drains every activity started since the last print. When an intent wraps another in
        // EXTRA_INTENT, the inner action, type and clip data are printed after it.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started: " + i.getAction() + " " + i.getData()
                    + (inner != null ? " -> " + inner.getAction() + " " + inner.getType() + " "
                    + inner.getClipData() : ""));
        }
        // A window that has not been laid out has no size and gets no screenshot; shot advances
        // only when a file is written.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File out = new File("target/start-" + shot++ + ".png");
            try (FileOutputStream os = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot: " + out);
        }
    }
}
