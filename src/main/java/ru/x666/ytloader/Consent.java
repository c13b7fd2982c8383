/*
 * Builds and shows a full-screen consent dialog and records acceptance in the private "consent"
 * preferences under key "v". accepted compares the stored int with VERSION, revoke writes 0, and
 * show writes VERSION plus an "at" timestamp when the user accepts. show builds its whole view
 * tree in code from the private builders text, link, button, item and lp. All sizes pass through a
 * dp-to-pixel converter taken from the display density. A caller is expected to check accepted
 * first and call show only when it is false, continuing its own work inside onAccept.
 */
package ru.x666.ytloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntUnaryOperator;

/**
 * Экран согласия с Условиями использования и Политикой конфиденциальности.
 */
public final class Consent {

    /**
     * Stored values are compared against this with >=, so raising it makes every earlier
     * acceptance (a smaller stored number) count as not accepted, and show must run again.
     */
    public static final int VERSION = 1;
    public static final String TERMS = "https://downloader.example/terms";
    public static final String PRIVACY = "https://downloader.example/privacy";

    /** Принял ли хоть раз текущую версию соглашения. */
    public static boolean accepted(Activity activity) {
        // A missing key reads as 0, so a fresh install counts as not accepted as long as VERSION
        // is at least 1.
        return activity.getSharedPreferences("consent", Activity.MODE_PRIVATE)
                .getInt("v", 0) >= VERSION;
    }

    /** Сбросить согласие. */
    public static void revoke(Activity activity) {
        // Writes 0 instead of removing the key; 0 is below VERSION, so accepted returns false
        // afterwards. apply saves in the background.
        activity.getSharedPreferences("consent", Activity.MODE_PRIVATE)
                .edit().putInt("v", 0).apply();
    }

    /**
     * Hands url to whichever app handles ACTION_VIEW; any exception, such as no app able to open
     * it, is swallowed so a tap on a link cannot crash the dialog.
     */
    public static void open(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }

    /** Показать экран. onAccept вызывается только после того, как приняли. */
    public static void show(final Activity activity, final Runnable onAccept) {
        final float d = activity.getResources().getDisplayMetrics().density;
        // Multiplies by density and truncates toward zero; for example, at density 2.75, 24 dp
        // becomes 66 px and 1 dp becomes 2 px.
        IntUnaryOperator dp = v -> (int) (v * d);

        final Dialog dlg = new Dialog(activity,
                android.R.style.Theme_Material_NoActionBar);
        // Back and outside taps cannot close the dialog, so the accept button and the exit text
        // are the only ways out.
        dlg.setCancelable(false);
        dlg.getWindow().setStatusBarColor(0xFF0E1014);
        dlg.getWindow().setNavigationBarColor(0xFF0E1014);

        FrameLayout outer = new FrameLayout(activity);
        outer.setBackgroundColor(0xFF0E1014);
        // Pads the content away from the status and navigation bars, which share the background
        // colour set above.
        outer.setFitsSystemWindows(true);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp.applyAsInt(24), dp.applyAsInt(28),
                dp.applyAsInt(24), dp.applyAsInt(20));
        outer.addView(col);

        TextView logo = new TextView(activity);
        logo.setText("⬇");
        logo.setTextSize(28);
        logo.setTextColor(Color.WHITE);
        logo.setGravity(Gravity.CENTER);
        GradientDrawable lg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFF5A6E, 0xFFE0203C});
        lg.setCornerRadius(dp.applyAsInt(20));
        logo.setBackground(lg);
        // Fixed 64×64 dp square with a diagonal gradient and rounded corners, holding the glyph
        // centred.
        col.addView(logo, new LinearLayout.LayoutParams(dp.applyAsInt(64), dp.applyAsInt(64)));

        col.addView(text(activity, "Добро пожаловать\nв YT Loader", 26, 0xFFF2F3F5, true),
                lp(dp.applyAsInt(18)));
        col.addView(text(activity,
                "Перед началом работы прочитайте и примите условия.",
                15, 0xFF8D94A1, false), lp(dp.applyAsInt(8)));

        // прокручиваемый список разделов
        ScrollView sv = new ScrollView(activity);
        // The cards go into this vertical column so that the ScrollView, which takes a single
        // child, can scroll all of them together.
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        sv.addView(box);

        item(activity, box, dp, "📥", "Скачивайте только разрешённое",
                "Свои видео, материалы со свободной лицензией или то, что правила сайта разрешают сохранять. Ответственность за использование файлов — на вас.");
        item(activity, box, dp, "🔒", "Без регистрации и личных данных",
                "Приложение передаёт на наш сервер только случайный номер установки, модель телефона, версию и обезличенную статистику (платформа и формат скачивания). Ссылки и файлы не передаются.");
        item(activity, box, dp, "📝", "Текст распознаётся на телефоне",
                "Файлы и расшифровки хранятся только у вас. Модель распознавания один раз скачивается с alphacephei.com.");
        item(activity, box, dp, "📢", "Реклама Яндекса",
                "В приложении может показываться реклама. Рекламная сеть Яндекса может использовать рекламный идентификатор устройства по своим правилам.");

        // Height 0 with weight 1 gives the scroll area all the vertical space left over, so the
        // links, checkbox and buttons below stay on screen however long the cards are.
        LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        svp.topMargin = dp.applyAsInt(16);
        col.addView(sv, svp);

        // кликабельные ссылки на Условия и Политику
        LinearLayout links = new LinearLayout(activity);
        TextView terms = link(activity, "Условия использования", dp);
        terms.setOnClickListener(v -> open(activity, TERMS));
        TextView priv = link(activity, "Политика конфиденциальности", dp);
        priv.setOnClickListener(v -> open(activity, PRIVACY));
        // Both links get weight 1 and width 0, so they split the row evenly; the second one's 8 dp
        // left margin forms the gap between them.
        links.addView(terms, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        pp.leftMargin = dp.applyAsInt(8);
        links.addView(priv, pp);
        col.addView(links, lp(dp.applyAsInt(12)));

        final CheckBox cb = new CheckBox(activity);
        cb.setText("Мне есть 16 лет, я принимаю Условия использования и Политику конфиденциальности");
        cb.setTextColor(0xFFF2F3F5);
        cb.setTextSize(14);
        cb.setButtonTintList(ColorStateList.valueOf(0xFFFF3D57));
        cb.setPadding(dp.applyAsInt(4), dp.applyAsInt(8), 0, dp.applyAsInt(8));
        col.addView(cb, lp(dp.applyAsInt(10)));

        final TextView ok = button(activity, "Принять и продолжить", 0xFFFF3D57, Color.WHITE, dp);
        // The button starts disabled and dimmed; the checkbox listener below turns it on at full
        // opacity when checked and back off when unchecked.
        ok.setEnabled(false);
        ok.setAlpha(0.45f);
        cb.setOnCheckedChangeListener((b, checked) -> {
            ok.setEnabled(checked);
            ok.setAlpha(checked ? 1f : 0.45f);
        });
        // Storing VERSION and the time, then dismissing, and then running onAccept is the only
        // path that calls onAccept, so it never runs before consent is saved.
        ok.setOnClickListener(v -> {
            activity.getSharedPreferences("consent", Activity.MODE_PRIVATE).edit()
                    .putInt("v", VERSION)
                    .putLong("at", System.currentTimeMillis()).apply();
            dlg.dismiss();
            onAccept.run();
        });
        col.addView(ok, lp(dp.applyAsInt(12)));

        TextView exit = text(activity, "Не принимаю — выйти", 14, 0xFF8D94A1, true);
        exit.setGravity(Gravity.CENTER);
        exit.setPadding(0, dp.applyAsInt(14), 0, dp.applyAsInt(4));
        // Closes the dialog and finishes the activity, removing its task; nothing is stored and
        // onAccept is not called, so the next launch shows the screen again.
        exit.setOnClickListener(v -> {
            dlg.dismiss();
            activity.finishAndRemoveTask();
        });
        col.addView(exit, lp(0));

        dlg.setContentView(outer);
        dlg.show();
    }

    /**
     * Builds one card: a row in the default horizontal orientation with the icon on the left and a
     * title-over-body column that takes the remaining width through weight 1, so long bodies wrap
     * instead of pushing past the card.
     */
    private static void item(Activity activity, LinearLayout box, IntUnaryOperator dp,
                             String icon, String title, String body) {
        LinearLayout c = new LinearLayout(activity);
        c.setPadding(dp.applyAsInt(14), dp.applyAsInt(14), dp.applyAsInt(14), dp.applyAsInt(14));
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF181B22);
        g.setCornerRadius(dp.applyAsInt(16));
        c.setBackground(g);

        TextView i = text(activity, icon, 20, 0xFFF2F3F5, false);
        i.setPadding(0, 0, dp.applyAsInt(12), 0);
        c.addView(i);

        LinearLayout t = new LinearLayout(activity);
        t.setOrientation(LinearLayout.VERTICAL);
        t.addView(text(activity, title, 15, 0xFFF2F3F5, true));
        TextView b = text(activity, body, 13, 0xFF8D94A1, false);
        b.setLineSpacing(0, 1.2f);
        b.setPadding(0, dp.applyAsInt(4), 0, 0);
        t.addView(b);
        c.addView(t, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // The first card gets no top margin and each later card gets 10 dp, so space appears only
        // between cards.
        box.addView(c, lp(box.getChildCount() == 0 ? 0 : dp.applyAsInt(10)));
    }

    /**
     * Full-width, wrap-height params; top is already in pixels, so callers convert with dp first.
     */
    private static LinearLayout.LayoutParams lp(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = top;
        return p;
    }

    private static TextView text(Activity activity, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Bold text uses sans-serif-medium in bold style; other text keeps the default typeface.
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return t;
    }

    /**
     * Link chips use 13 sp bold centred text on a rounded dark background, with 6 dp side and 10
     * dp vertical padding.
     */
    private static TextView link(Activity activity, String s, IntUnaryOperator dp) {
        TextView t = text(activity, s, 13, 0xFFF2F3F5, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp.applyAsInt(6), dp.applyAsInt(10), dp.applyAsInt(6), dp.applyAsInt(10));
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF222631);
        g.setCornerRadius(dp.applyAsInt(12));
        t.setBackground(g);
        return t;
    }

    /**
     * A styled TextView rather than a Button, so enabled state and alpha are the only visual
     * feedback; bg fills the rounded shape and fg colours the text.
     */
    private static TextView button(Activity activity, String s, int bg, int fg, IntUnaryOperator dp) {
        TextView b = text(activity, s, 16, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp.applyAsInt(8), dp.applyAsInt(16), dp.applyAsInt(8), dp.applyAsInt(16));
        GradientDrawable g = new GradientDrawable();
        g.setColor(bg);
        g.setCornerRadius(dp.applyAsInt(16));
        b.setBackground(g);
        return b;
    }
}
