/*
 * Builds and drives the music tab: a searchable track list with three sections plus an inner
 * playlist view, a mini-player bar, and a full-screen player dialog, all talking to PlayerService
 * through one asynchronous MediaController. Library reads run on the single io thread, and their
 * results are posted back through the main-thread handler. A result is dropped if the section
 * or playlist changed while it was loading. The shared fields section, openPlaylist and query
 * decide what refresh draws. The controller listener and a half-second ticker push playback state
 * into the mini-player, the row highlight and, while it is open, the full player through
 * fullRefresh.
 * buildPage and buildMini must run before refresh and updateMini can draw anything, and connect
 * must complete before play does more than start connecting.
 */
package ru.x666.ytloader;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Вкладка «Музыка»: три раздела (скачанное, с телефона, плейлисты), мини-плеер
 * и полноэкранный плеер.
 */
public final class MusicUi {

    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    /**
     * pickFiles starts the system picker with this request code, and onPicked consumes the Intent
     * that comes back with it.
     */
    static final int REQ_PICK = 701;

    private final MainActivity activity;
    private final Library lib;
    /**
     * One worker thread, so library reads, file imports, forgets and cover decoding submitted here
     * run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper; io tasks post every view update through it, because views may
     * only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Request code for the audio permission prompt started from the permission card; the answer is
     * handled by onPermission.
     */
    static final int REQ_PERM = 702;

    /** 0 скачанное · 1 с телефона · 2 плейлисты · 3 внутри плейлиста. */
    private int section;
    /**
     * Id of the playlist shown while section is 3; every path that leaves that view sets it back
     * to null.
     */
    private String openPlaylist;
    /**
     * Search text, already trimmed and lowercased with Locale.ROOT so it can be compared directly
     * with lowercased titles and names; an empty string means no filtering.
     */
    private String query = "";
    /**
     * Scrolling container that showTracks, showPlaylists and showPermission clear and rebuild on
     * each redraw; it stays null until buildPage runs, which refresh and highlight check before
     * touching it.
     */
    private LinearLayout listBox;
    private TextView countLine;
    /**
     * Only three chips, because section 3 is a view inside the playlists section and lights the
     * third chip.
     */
    private final TextView[] chips = new TextView[3];
    /**
     * The filtered track list last drawn by showTracks; showPlaylists resets it to empty because
     * it lists no tracks.
     */
    private List<Library.Track> shown = new ArrayList<>();

    // Контроллер сессии PlayerService.
    private ListenableFuture<MediaController> future;
    /**
     * Stays null until the connection future completes successfully; every playback action checks
     * it before using it.
     */
    private MediaController ctl;

    // Мини-плеер и полноэкранный плеер.
    private LinearLayout mini;
    private FrameLayout miniArt;
    private TextView miniTitle, miniArtist, miniPlay;
    private View miniProgress;
    private String artUri; // по какому uri загружена обложка
    /**
     * Cover bitmap decoded for artUri and shared by the mini-player and the full player; it is
     * null while loading or when no cover was found.
     */
    private Bitmap art;
    /**
     * The full-screen player dialog, set only between openFull and that dialog's dismissal.
     */
    private Dialog full;
    /**
     * Redraw closure for the full player. openFull sets it and the dismiss listener nulls it; the
     * controller listener, the ticker and the cover loader call it when it is set.
     */
    private Runnable fullRefresh;

    /**
     * Each instance creates its own Library over the activity; construction does no I/O of its own
     * here and draws nothing.
     */
    MusicUi(MainActivity activity) {
        this.activity = activity;
        lib = new Library(activity);
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result; for example, 20 dp
     * at density 2.75 gives 55 px.
     */
    private int dp(float v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density);
    }

    // -- контроллер ------------------------------------------------------

    void connect() {
        // Makes connect idempotent: a pending or completed connection is reused. release sets
        // future back to null so a later connect builds a new controller.
        if (future != null) return;
        SessionToken token = new SessionToken(activity,
                new ComponentName(activity, PlayerService.class));
        future = new MediaController.Builder(activity, token).buildAsync();
        // directExecutor runs this callback on whichever thread completes the future, without a
        // hop through ui. The callback updates views directly, so it relies on that completion
        // happening on the main thread.
        future.addListener(() -> {
            try {
                // get cannot block here because the listener runs only after completion. If the
                // connection failed, get throws, ctl stays null and future is cleared, so the
                // next connect tries again.
                ctl = future.get();
                ctl.addListener(new Player.Listener() {
                    // onEvents fires once per batch of player changes, so the mini-player, the
                    // full player and the highlight redraw once per batch. The highlight is
                    // skipped in section 2 because playlist rows carry no uri tag to match.
                    @Override public void onEvents(Player p, Player.Events e) {
                        updateMini();
                        if (fullRefresh != null) fullRefresh.run();
                        if (section != 2) highlight();
                    }
                });
                // First draw right after connecting, because the controller may already hold a
                // restored item and no event may arrive until playback changes.
                updateMini();
            } catch (Exception ignored) {
                future = null;
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * releaseFuture releases the controller if it was built, or cancels the pending build.
     * Clearing both fields makes playback actions fall back to connect again. The ticker stops,
     * and the io thread ends once the work already queued is done.
     */
    void release() {
        if (future != null) MediaController.releaseFuture(future);
        future = null;
        ctl = null;
        ui.removeCallbacks(ticker);
        io.shutdown();
    }

    // -- вкладка музыки ---------------------------------------------------

    View buildPage() {
        // Builds the static page once: header with the counter and the add-files button, the
        // search field, three section chips, and the scrolling list. The countLine, listBox and
        // chips it assigns are what refresh redraws later. Nothing here loads data, so the list
        // stays empty until the first refresh.
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(8), dp(20), 0);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(0, dp(12), 0, dp(8));
        head.addView(activity.text("Музыка", 28, 0xFFF3F4F6, true));
        countLine = activity.text("", 14, 0xFF8A919E, false);
        head.addView(countLine);
        top.addView(head, new LinearLayout.LayoutParams(0, WRAP, 1));
        TextView add = activity.text("＋ Файлы", 13, 0xFFF3F4F6, true);
        add.setPadding(dp(12), dp(9), dp(12), dp(9));
        activity.bgRipple(add, activity.round(0xFF1C2029, 12, 0xFF272C37));
        add.setOnClickListener(v -> pickFiles());
        top.addView(add);
        page.addView(top);

        EditText search = new EditText(activity);
        search.setHint("Поиск по трекам");
        search.setHintTextColor(0xFF5F6673);
        search.setTextColor(0xFFF3F4F6);
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setBackground(activity.round(0xFF1C2029, 14, 0xFF272C37));
        search.setPadding(dp(14), dp(10), dp(14), dp(10));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Each keystroke renormalizes query and reloads the current section through
                // refresh on io, instead of filtering the last list in memory.
                query = s.toString().trim().toLowerCase(Locale.ROOT);
                refresh();
            }
        });
        page.addView(search, activity.lp(MATCH, WRAP, 4));

        LinearLayout chipRow = new LinearLayout(activity);
        String[] names = {"Скачанные", "С телефона", "Плейлисты"};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            chips[i] = activity.text(names[i], 14, 0xFFF3F4F6, true);
            chips[i].setPadding(dp(14), dp(8), dp(14), dp(8));
            // Choosing any chip also closes an open playlist, so tapping the playlists chip from
            // inside a playlist returns to the list of playlists.
            chips[i].setOnClickListener(v -> {
                section = idx;
                openPlaylist = null;
                refresh();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
            lp.rightMargin = dp(8);
            chipRow.addView(chips[i], lp);
        }
        page.addView(chipRow, activity.lp(MATCH, WRAP, 12));

        ScrollView sv = new ScrollView(activity);
        listBox = new LinearLayout(activity);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(0, dp(4), 0, dp(20));
        sv.addView(listBox);
        // Zero height with weight 1 lets the scroll view take all the height left below the
        // header, search field and chips.
        LinearLayout.LayoutParams slp = activity.lp(MATCH, 0, 8);
        slp.weight = 1;
        page.addView(sv, slp);
        return page;
    }

    /**
     * Repaints the chips, then loads the section's data on io and draws it on the main thread.
     * Section 3 lights chip 2 through Math.min; for example, section 3 gives min(3, 2) = 2, so the
     * playlists chip stays lit inside a playlist.
     */
    void refresh() {
        if (listBox == null) return;
        for (int i = 0; i < 3; i++) {
            boolean on = i == Math.min(section, 2);
            chips[i].setTextColor(on ? 0xFFFFFFFF : 0xFF8A919E);
            activity.bgRipple(chips[i], on ? activity.round(0xFFFF2D4B, 20)
                    : activity.round(0xFF1C2029, 20, 0xFF272C37));
        }
        // The phone section needs audio read access; without it the permission card replaces the
        // list and nothing is loaded.
        if (section == 1 && !hasAudioPermission()) {
            showPermission();
            return;
        }
        // Section and playlist id are copied at call time, so the io task loads what was asked for
        // even if the user switches sections before it runs.
        final int sec = section;
        final String pl = openPlaylist;
        io.execute(() -> {
            List<Library.Track> tracks = null;
            List<Library.Playlist> lists = null;
            if (sec == 0) tracks = lib.downloaded();
            else if (sec == 1) tracks = lib.device();
            else if (sec == 3 && lib.playlist(pl) != null) tracks = lib.playlist(pl).tracks;
            if (sec == 2) lists = lib.playlists();
            final List<Library.Track> t = tracks;
            final List<Library.Playlist> l = lists;
            ui.post(() -> {
                // A result whose section or playlist is no longer current is dropped, so a slow
                // load cannot overwrite a newer one.
                if (sec != section || !Objects.equals(pl, openPlaylist)) return;
                // The lists value is non-null only for section 2, so playlists are drawn there and
                // tracks everywhere else.
                if (l != null) showPlaylists(l);
                else showTracks(t == null ? new ArrayList<>() : t, sec);
            });
        });
    }

    /**
     * Case-insensitive substring test on title or artist, and any track passes when query is
     * empty. For example, the query "beat" matches the title "The Beatles" because "the beatles"
     * contains it.
     */
    private boolean match(Library.Track t) {
        return query.isEmpty() || t.title.toLowerCase(Locale.ROOT).contains(query)
                || t.artist.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Rebuilds the track view in order: filter by query, remember the result in shown, write the
     * count and total duration, add the playlist header in section 3, then either an empty-state
     * message or the play and shuffle buttons plus one row per track, and finally highlight the
     * playing row.
     */
    private void showTracks(List<Library.Track> all, int sec) {
        listBox.removeAllViews();
        List<Library.Track> list = new ArrayList<>();
        for (Library.Track t : all) if (match(t)) list.add(t);
        shown = list;
        long total = 0;
        for (Library.Track t : list) total += t.duration;
        // The counter uses the filtered count and plural for the noun form. The duration suffix is
        // added only when the summed durations are positive, so tracks with unknown length add
        // nothing.
        countLine.setText(list.size() + " " + plural(list.size())
                + (total > 0 ? " · " + Library.time(total) : ""));

        // Inside a playlist a header row is added with a back arrow, which returns to section 2,
        // and the playlist name.
        if (sec == 3) {
            Library.Playlist p = lib.playlist(openPlaylist);
            LinearLayout head = new LinearLayout(activity);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView back = activity.text("←", 22, 0xFFF3F4F6, true);
            back.setPadding(0, dp(4), dp(12), dp(4));
            back.setOnClickListener(v -> {
                section = 2;
                openPlaylist = null;
                refresh();
            });
            head.addView(back);
            TextView name = activity.text(p != null ? p.name : "", 20, 0xFFF3F4F6, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            head.addView(name, new LinearLayout.LayoutParams(0, WRAP, 1));
            // The favourites playlist gets no menu button, so it cannot be renamed or deleted
            // from this header.
            if (p != null && !Library.FAV.equals(p.id)) {
                TextView more = activity.text("⋯", 22, 0xFF8A919E, true);
                more.setPadding(dp(12), 0, dp(4), 0);
                more.setOnClickListener(v -> playlistMenu(p));
                head.addView(more);
            }
            listBox.addView(head, activity.lp(MATCH, WRAP, 0));
        }

        if (list.isEmpty()) {
            String msg;
            if (sec == 0) msg = "Скачайте MP3 во вкладке «Скачать» —\nтреки появятся здесь";
            else if (sec == 1)
                msg = "На телефоне не найдено музыки.\nДобавьте файлы кнопкой «＋ Файлы»";
            else msg = "Плейлист пуст.\nДобавляйте треки через «⋯» → «В плейлист»";
            // An active query replaces the section hint, because an empty list then means the
            // filter hid everything.
            if (!query.isEmpty()) msg = "Ничего не найдено";
            TextView e = activity.text(msg, 15, 0xFF8A919E, false);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, dp(50), 0, 0);
            listBox.addView(e, activity.lp(MATCH, WRAP, 0));
            return;
        }

        LinearLayout acts = new LinearLayout(activity);
        TextView playAll = activity.button("▶  Слушать", 0xFFFF2D4B, 0xFFFFFFFF, 14);
        // Both buttons queue the filtered list, not the whole section.
        playAll.setOnClickListener(v -> play(list, 0, false));
        TextView shuffle = activity.button("⇄  Перемешать", 0xFF1C2029,
                0xFFF3F4F6, 14);
        // The shuffle start index is in 0..size-1 because Math.random() is below 1. For example, 5
        // tracks and 0.93 give (int) 4.65 = 4. Shuffle mode is then enabled on the controller.
        shuffle.setOnClickListener(v -> play(list, (int) (Math.random() * list.size()), true));
        acts.addView(playAll, new LinearLayout.LayoutParams(0, WRAP, 1));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, WRAP, 1);
        lp2.leftMargin = dp(10);
        acts.addView(shuffle, lp2);
        listBox.addView(acts, activity.lp(MATCH, WRAP, sec == 3 ? 12 : 4));

        for (int i = 0; i < list.size(); i++) {
            final int idx = i;
            Library.Track t = list.get(i);
            // Each row starts the filtered list at its own index, so the queue keeps the visible
            // order around the tapped track.
            listBox.addView(row(t, v -> play(list, idx, false), sec),
                    activity.lp(MATCH, WRAP, i == 0 ? 12 : 6));
        }
        highlight();
    }

    /**
     * Builds one track row. The view is tagged with the track uri so highlight can find it, and
     * both a long press and the ⋯ button open the same track menu with the section it was drawn
     * in.
     */
    private View row(Library.Track t, View.OnClickListener click, int sec) {
        LinearLayout r = new LinearLayout(activity);
        r.setTag(t.uri);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(10), dp(10), dp(6), dp(10));
        activity.bgRipple(r, activity.round(0xFF151820, 16));
        r.setOnClickListener(click);
        r.setOnLongClickListener(v -> {
            trackMenu(t, sec);
            return true;
        });

        // Цветная плашка: ▶ для видео, ♪ для аудио; цвет зависит от названия.
        TextView badge = activity.text(t.video ? "▶" : "♪", 18, 0xFFFFFFFF, true);
        badge.setGravity(Gravity.CENTER);
        int[] colors = {0xFFFF3D57, 0xFF7C5CFF, 0xFF2FA4FF, 0xFFFF8A3D, 0xFF2FD07F, 0xFFE24BD8};
        // The color comes from the title's hash, so a title gets the same color on every redraw.
        // For example, a hash of 14 gives 14 % 6 = 2, the third color.
        int c = colors[Math.abs(t.title.hashCode()) % colors.length];
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{c, (c & 0x00FFFFFF) | 0x99000000});
        g.setCornerRadius(dp(12));
        badge.setBackground(g);
        r.addView(badge, new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(12), 0, dp(6), 0);
        TextView title = activity.text(t.title, 15, 0xFFF3F4F6, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);
        // The subtitle is "artist · time" with either part dropped when missing; when both are
        // missing it falls back to the media type.
        String sub = (t.artist.isEmpty() ? "" : t.artist + " · ")
                + (t.duration > 0 ? Library.time(t.duration) : "");
        if (sub.isEmpty()) sub = t.video ? "Видео" : "Аудио";
        TextView s = activity.text(sub, 13, 0xFF8A919E, false);
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        s.setPadding(0, dp(2), 0, 0);
        info.addView(s);
        r.addView(info, new LinearLayout.LayoutParams(0, WRAP, 1));

        TextView more = activity.text("⋯", 22, 0xFF8A919E, true);
        more.setGravity(Gravity.CENTER);
        more.setOnClickListener(v -> trackMenu(t, sec));
        r.addView(more, new LinearLayout.LayoutParams(dp(40), dp(40)));
        return r;
    }

    /** Подсветить текущий трек в списке. */
    private void highlight() {
        // Walks the direct children of listBox and compares each String tag with the current media
        // id. Only rows built by row carry a tag, so headers, buttons and messages are skipped. A
        // row lights up only when the player's media id equals the track uri.
        if (listBox == null) return;
        String cur = ctl != null && ctl.getCurrentMediaItem() != null
                ? ctl.getCurrentMediaItem().mediaId : null;
        for (int i = 0; i < listBox.getChildCount(); i++) {
            View v = listBox.getChildAt(i);
            if (!(v.getTag() instanceof String)) continue;
            boolean on = v.getTag().equals(cur);
            activity.bgRipple(v, on
                    ? activity.round(0x26FF3D57, 16, 0x66FF3D57)
                    : activity.round(0xFF151820, 16));
        }
    }

    // -- плейлисты --------------------------------------------------------

    private void showPlaylists(List<Library.Playlist> lists) {
        // The counter counts every playlist, including ones the query hides. The noun form follows
        // the same rule as plural; for example, 22 gives "плейлиста" and 12 gives "плейлистов".
        listBox.removeAllViews();
        shown = new ArrayList<>();
        countLine.setText(lists.size() + " "
                + (lists.size() % 10 == 1 && lists.size() % 100 != 11 ? "плейлист"
                : lists.size() % 10 >= 2 && lists.size() % 10 <= 4
                && (lists.size() % 100 < 12 || lists.size() % 100 > 14) ? "плейлиста"
                : "плейлистов"));

        TextView create = activity.button("＋  Новый плейлист", 0xFF1C2029,
                0xFFF3F4F6, 16);
        // After the library creates the playlist, refresh reloads the list so the new entry
        // appears.
        create.setOnClickListener(v -> askName("Новый плейлист", "", name -> {
            lib.create(name);
            refresh();
        }));
        listBox.addView(create, activity.lp(MATCH, WRAP, 4));

        for (Library.Playlist p : lists) {
            // Playlists are filtered by name only, against the same lowercased query.
            if (!query.isEmpty() && !p.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            LinearLayout r = new LinearLayout(activity);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(dp(10), dp(10), dp(6), dp(10));
            activity.bgRipple(r, activity.round(0xFF151820, 16));

            boolean fav = Library.FAV.equals(p.id);
            TextView ic = activity.text(fav ? "♥" : "≡", 20, 0xFFFFFFFF, true);
            ic.setGravity(Gravity.CENTER);
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    fav ? new int[]{0xFFFF5A6E, 0xFFE0203C} : new int[]{0xFF9A7CFF, 0xFF5C3BE0});
            g.setCornerRadius(dp(12));
            ic.setBackground(g);
            r.addView(ic, new LinearLayout.LayoutParams(dp(48), dp(48)));

            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(dp(12), 0, 0, 0);
            info.addView(activity.text(p.name, 16, 0xFFF3F4F6, true));
            long d = 0;
            for (Library.Track t : p.tracks) d += t.duration;
            info.addView(activity.text(p.tracks.size() + " " + plural(p.tracks.size())
                    + (d > 0 ? " · " + Library.time(d) : ""), 13, 0xFF8A919E, false));
            r.addView(info, new LinearLayout.LayoutParams(0, WRAP, 1));

            TextView play = activity.text("▶", 16, 0xFFFFFFFF, true);
            play.setGravity(Gravity.CENTER);
            play.setBackground(activity.round(0xFFFF2D4B, 20));
            play.setOnClickListener(v -> {
                // An empty playlist shows a toast instead of starting an empty queue.
                if (!p.tracks.isEmpty()) play(p.tracks, 0, false);
                else activity.toast("Плейлист пуст");
            });
            r.addView(play, new LinearLayout.LayoutParams(dp(40), dp(40)));

            // Tapping the row opens the playlist as section 3, and refresh then loads its tracks
            // on io.
            r.setOnClickListener(v -> {
                section = 3;
                openPlaylist = p.id;
                refresh();
            });
            // The favourites playlist gets no long-press menu, which matches the missing ⋯ button
            // in its header.
            if (!fav) r.setOnLongClickListener(v -> {
                playlistMenu(p);
                return true;
            });
            listBox.addView(r, activity.lp(MATCH, WRAP, 8));
        }
    }

    // -- диалоги --------------------------------------------------------

    interface Name {
        void ok(String name);
    }

    /**
     * Reuses the sheet layout. The content view of a sheet is its card, so child 0 of
     * android.R.id.content is that card, and this cast depends on sheet setting exactly one
     * LinearLayout as content.
     */
    private void askName(String title, String preset, Name cb) {
        Dialog d = sheet();
        LinearLayout c = (LinearLayout) ((ViewGroup) d.getWindow().getDecorView()
                .findViewById(android.R.id.content)).getChildAt(0);
        c.addView(activity.text(title, 20, 0xFFF3F4F6, true));
        EditText e = new EditText(activity);
        e.setText(preset);
        e.setSelectAllOnFocus(true);
        e.setSingleLine(true);
        e.setTextColor(0xFFF3F4F6);
        e.setHint("Название");
        e.setHintTextColor(0xFF5F6673);
        e.setBackground(activity.round(0xFF1C2029, 14, 0xFF272C37));
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        c.addView(e, activity.lp(MATCH, WRAP, 14));
        TextView ok = activity.button("Сохранить", 0xFFFF2D4B, 0xFFFFFFFF, 14);
        ok.setOnClickListener(v -> {
            String n = e.getText().toString().trim();
            // Blank input keeps the dialog open and does not call the callback.
            if (n.isEmpty()) return;
            d.dismiss();
            // Longer names are cut to their first 60 characters; for example, a 75-character name
            // keeps characters 0 through 59.
            cb.ok(n.length() > 60 ? n.substring(0, 60) : n);
        });
        c.addView(ok, activity.lp(MATCH, WRAP, 14));
        d.show();
        e.requestFocus();
        // Focus and the keyboard request come after show, when the dialog window exists, so the
        // keyboard opens with the field selected.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Creates a dialog anchored to the bottom with a transparent window background, so only the
     * rounded card shows. Its width is the screen width minus 32 dp; for example, 1080 px at
     * density 3 gives 1080 − 96 = 984 px.
     */
    private Dialog sheet() {
        Dialog d = new Dialog(activity);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout c = activity.card();
        c.setPadding(dp(22), dp(22), dp(22), dp(16));
        c.setBackground(activity.round(0xFF151820, 24, 0xFF272C37));
        d.setContentView(c);
        d.getWindow().setLayout(
                activity.getResources().getDisplayMetrics().widthPixels - dp(32), WRAP);
        d.getWindow().setGravity(Gravity.BOTTOM);
        return d;
    }

    /**
     * The sheet is dismissed before the action runs, so an action that opens another sheet, such
     * as askName or choosePlaylist, never stacks on top of it.
     */
    private void item(LinearLayout c, String label, int color, Runnable r, Dialog d) {
        TextView t = activity.text(label, 16, color, false);
        t.setPadding(dp(4), dp(14), dp(4), dp(14));
        t.setOnClickListener(v -> {
            d.dismiss();
            r.run();
        });
        c.addView(t);
    }

    // -- меню трека ------------------------------------------------------

    private void trackMenu(Library.Track t, int sec) {
        // Builds the track actions. The favourite label and action are fixed by the state read
        // when the menu opens. Removing from a playlist is offered only inside one. Deleting is
        // offered only for file: uris, because confirmDelete turns the uri path into a
        // java.io.File.
        Dialog d = sheet();
        LinearLayout c = (LinearLayout) ((ViewGroup) d.getWindow().getDecorView()
                .findViewById(android.R.id.content)).getChildAt(0);
        TextView h = activity.text(t.title, 17, 0xFFF3F4F6, true);
        h.setMaxLines(2);
        h.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(h);
        if (!t.artist.isEmpty())
            c.addView(activity.text(t.artist, 13, 0xFF8A919E, false));
        View sep = new View(activity);
        sep.setBackgroundColor(0xFF272C37);
        c.addView(sep, activity.lp(MATCH, 1, 12));

        item(c, "▶   Играть следующим", 0xFFF3F4F6, () -> playNext(t), d);
        item(c, "＋   В очередь", 0xFFF3F4F6, () -> enqueue(t), d);
        boolean fav = lib.isFav(t.uri);
        item(c, fav ? "♡   Убрать из избранного" : "♥   В избранное", 0xFFF3F4F6, () -> {
            if (fav) lib.remove(Library.FAV, t.uri);
            else lib.add(Library.FAV, t);
            activity.toast(fav ? "Убрано из избранного" : "Добавлено в избранное");
            // Only the open playlist view is reloaded, so a track removed from the open favourites
            // playlist disappears from the list.
            if (section == 3) refresh();
        }, d);
        item(c, "≡   В плейлист…", 0xFFF3F4F6, () -> choosePlaylist(t), d);
        item(c, "↗   Поделиться", 0xFFF3F4F6, () -> share(t), d);
        if (sec == 3 && openPlaylist != null)
            item(c, "✕   Убрать из плейлиста", 0xFFFF2D4B, () -> {
                lib.remove(openPlaylist, t.uri);
                refresh();
            }, d);
        if (t.uri.startsWith("file:"))
            item(c, "🗑   Удалить файл", 0xFFFF2D4B, () -> confirmDelete(t), d);
        d.show();
    }

    private void share(Library.Track t) {
        Uri u = Uri.parse(t.uri);
        if ("file".equals(u.getScheme()))
            u = FileProvider.getUriForFile(activity, "ru.x666.ytloader.files",
                    new File(u.getPath()));
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(t.video ? "video/*" : "audio/*");
        i.putExtra(Intent.EXTRA_STREAM, u);
        i.setClipData(ClipData.newRawUri("", u));
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(i, null));
        } catch (Exception e) {
            // Starting the chooser can throw when no activity handles the intent; the user then
            // gets a toast instead of a crash.
            activity.toast("Нет приложения, чтобы поделиться");
        }
    }

    /** Подтверждение и удаление файла с телефона. */
    private void confirmDelete(Library.Track t) {
        // Confirms, then deletes in this order: drop the track from the player queue, delete the
        // file and its .txt sidecar, forget it in the library on io, and reload the list once that
        // has finished.
        Dialog d = sheet();
        LinearLayout c = (LinearLayout) ((ViewGroup) d.getWindow().getDecorView()
                .findViewById(android.R.id.content)).getChildAt(0);
        c.addView(activity.text("Удалить файл?", 20, 0xFFF3F4F6, true));
        TextView m = activity.text(t.title + "\nФайл удалится с телефона и из всех плейлистов.",
                15, 0xFF8A919E, false);
        m.setLineSpacing(0, 1.2f);
        c.addView(m, activity.lp(MATCH, WRAP, 8));
        LinearLayout row = new LinearLayout(activity);
        TextView no = activity.button("Отмена", 0xFF1C2029, 0xFFF3F4F6, 14);
        no.setOnClickListener(v -> d.dismiss());
        TextView yes = activity.button("Удалить", 0xFFFF2D4B, 0xFFFFFFFF, 14);
        yes.setOnClickListener(v -> {
            d.dismiss();
            if (ctl != null) {
                // The loop runs from the end so that removing item i does not shift the items not
                // yet checked. For example, a queue [a, t, t] removes index 2, then index 1.
                for (int i = ctl.getMediaItemCount() - 1; i >= 0; i--)
                    if (t.uri.equals(ctl.getMediaItemAt(i).mediaId))
                        ctl.removeMediaItem(i);
            }
            File f = new File(Uri.parse(t.uri).getPath());
            f.delete();
            new File(f.getPath() + ".txt").delete(); // и файл .txt рядом, если был
            io.execute(() -> {
                lib.forget(t.uri);
                // The refresh is posted only after forget finishes on io, so the reloaded list no
                // longer contains the track.
                ui.post(this::refresh);
            });
            // updateMini runs right away, so the mini-player shows whatever item is current after
            // the removals, or hides if none is left.
            updateMini();
            activity.toast("Удалено");
        });
        row.addView(no, new LinearLayout.LayoutParams(0, WRAP, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP, 1);
        lp.leftMargin = dp(10);
        row.addView(yes, lp);
        c.addView(row, activity.lp(MATCH, WRAP, 20));
        d.show();
    }

    /**
     * Lists every playlist with its track count, reading lib.playlists on the calling thread.
     * lib.add returns whether the track was newly added, and the toast reports either "added" or
     * "already there".
     */
    private void choosePlaylist(Library.Track t) {
        Dialog d = sheet();
        LinearLayout c = (LinearLayout) ((ViewGroup) d.getWindow().getDecorView()
                .findViewById(android.R.id.content)).getChildAt(0);
        c.addView(activity.text("В плейлист", 20, 0xFFF3F4F6, true));
        item(c, "＋   Новый плейлист…", 0xFFFF2D4B, () -> askName("Новый плейлист", "",
                name -> {
                    // A new playlist is created first; its returned id is then used to add the
                    // track.
                    String id = lib.create(name);
                    lib.add(id, t);
                    activity.toast("Добавлено в «" + name + "»");
                }), d);
        for (Library.Playlist p : lib.playlists()) {
            item(c, (Library.FAV.equals(p.id) ? "♥   " : "≡   ") + p.name + "  ·  "
                    + p.tracks.size(), 0xFFF3F4F6, () -> {
                activity.toast(lib.add(p.id, t) ? "Добавлено в «" + p.name + "»"
                        : "Уже есть в «" + p.name + "»");
            }, d);
        }
        d.show();
    }

    /**
     * Menu for a regular playlist. Rename passes the current name as the preset, and delete leaves
     * the playlist view first when that playlist is open.
     */
    private void playlistMenu(Library.Playlist p) {
        Dialog d = sheet();
        LinearLayout c = (LinearLayout) ((ViewGroup) d.getWindow().getDecorView()
                .findViewById(android.R.id.content)).getChildAt(0);
        c.addView(activity.text(p.name, 20, 0xFFF3F4F6, true));
        item(c, "✎   Переименовать", 0xFFF3F4F6, () -> askName("Переименовать",
                p.name, name -> {
                    lib.rename(p.id, name);
                    refresh();
                }), d);
        item(c, "✕   Удалить плейлист", 0xFFFF2D4B, () -> {
            lib.delete(p.id);
            // Leaving section 3 before refresh means the reload does not look up the playlist that
            // was just deleted.
            if (p.id.equals(openPlaylist)) {
                section = 2;
                openPlaylist = null;
            }
            activity.toast("Плейлист удалён");
            refresh();
        }, d);
        d.show();
    }

    // -- воспроизведение --------------------------------------------------

    /** Запускает очередь: список треков, с какого начать и играть ли вразброс. */
    void play(List<Library.Track> list, int index, boolean shuffle) {
        // Without a controller the tap only starts connecting and asks for another tap; the
        // requested list is not queued.
        if (ctl == null) {
            connect();
            activity.toast("Плеер запускается, нажмите ещё раз");
            return;
        }
        List<MediaItem> items = new ArrayList<>();
        for (Library.Track t : list) items.add(PlayerService.item(t));
        // Shuffle mode is set first, then the whole list replaces the queue, starting at index at
        // position 0, so the chosen track plays first and shuffle orders the rest.
        ctl.setShuffleModeEnabled(shuffle);
        ctl.setMediaItems(items, index, 0L);
        ctl.prepare();
        ctl.play();
    }

    /**
     * Inserts the track right after the current item. With no controller or an empty queue it
     * plays the track alone instead, which itself only connects when no controller exists.
     */
    private void playNext(Library.Track t) {
        if (ctl == null || ctl.getMediaItemCount() == 0) {
            List<Library.Track> l = new ArrayList<>();
            l.add(t);
            play(l, 0, false);
            return;
        }
        // The new item lands at current index + 1; for example, with item 3 playing it becomes
        // index 4 and everything after it shifts by one.
        ctl.addMediaItem(ctl.getCurrentMediaItemIndex() + 1, PlayerService.item(t));
        activity.toast("Будет следующим");
    }

    /**
     * Appends the track to the end of the queue, with the same fallback to single-track play as
     * playNext.
     */
    private void enqueue(Library.Track t) {
        if (ctl == null || ctl.getMediaItemCount() == 0) {
            List<Library.Track> l = new ArrayList<>();
            l.add(t);
            play(l, 0, false);
            return;
        }
        ctl.addMediaItem(PlayerService.item(t));
        activity.toast("Добавлено в очередь");
    }

    // -- мини-плеер --------------------------------------------------------

    View buildMini() {
        // Builds the mini-player bar inside a wrapper that stays hidden until updateMini finds a
        // current item. updateMini and closePlayer toggle visibility on this wrapper through
        // mini.getParent(). The ticker loop starts here.
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(10), dp(6), dp(10), 0);
        wrap.setBackgroundColor(0xFF0B0D12);

        mini = new LinearLayout(activity);
        mini.setOrientation(LinearLayout.VERTICAL);
        activity.bgRipple(mini, activity.round(0xFF1C2029, 18, 0xFF272C37));

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(8), dp(8), dp(6));

        miniArt = new FrameLayout(activity);
        row.addView(miniArt, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(10), 0, dp(6), 0);
        miniTitle = activity.text("", 14, 0xFFF3F4F6, true);
        miniTitle.setSingleLine(true);
        miniTitle.setEllipsize(TextUtils.TruncateAt.END);
        miniArtist = activity.text("", 12, 0xFF8A919E, false);
        miniArtist.setSingleLine(true);
        miniArtist.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(miniTitle);
        info.addView(miniArtist);
        row.addView(info, new LinearLayout.LayoutParams(0, WRAP, 1));

        miniPlay = activity.text("▶", 18, 0xFFFFFFFF, true);
        miniPlay.setGravity(Gravity.CENTER);
        miniPlay.setBackground(activity.round(0xFFFF2D4B, 21));
        miniPlay.setOnClickListener(v -> toggle());
        row.addView(miniPlay, new LinearLayout.LayoutParams(dp(42), dp(42)));

        TextView next = activity.text("⏭", 18, 0xFFF3F4F6, true);
        next.setGravity(Gravity.CENTER);
        next.setOnClickListener(v -> {
            // Skip-to-next does nothing at the end of the queue.
            if (ctl != null && ctl.hasNextMediaItem()) ctl.seekToNextMediaItem();
        });
        row.addView(next, new LinearLayout.LayoutParams(dp(40), dp(42)));

        ImageView close = activity.icon(R.drawable.ic_close, 0xFF8A919E);
        close.setPadding(dp(9), dp(9), dp(9), dp(9));
        // Direction 0 makes closePlayer fade the bar out without sliding it.
        close.setOnClickListener(v -> closePlayer(0));
        row.addView(close, new LinearLayout.LayoutParams(dp(38), dp(42)));
        mini.addView(row);

        // Полоска прогресса — отдельно снизу, почти во всю ширину.
        FrameLayout track = new FrameLayout(activity);
        track.setPadding(dp(14), 0, dp(14), dp(6));
        View bg = new View(activity);
        bg.setBackground(activity.round(0xFF272C37, 2));
        track.addView(bg, new FrameLayout.LayoutParams(MATCH, dp(3)));
        miniProgress = new View(activity);
        miniProgress.setBackground(activity.round(0xFFFF2D4B, 2));
        track.addView(miniProgress, new FrameLayout.LayoutParams(0, dp(3)));
        mini.addView(track, new LinearLayout.LayoutParams(MATCH, WRAP));

        // A tap opens the full player. The touch listener below returns false until a drag starts,
        // so plain taps still reach this click listener.
        mini.setOnClickListener(v -> openFull());

        // Свайп закрывает плеер.
        float slop = android.view.ViewConfiguration.get(activity).getScaledTouchSlop();
        float[] start = new float[2];
        boolean[] drag = {false};
        mini.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    start[0] = e.getRawX();
                    start[1] = e.getRawY();
                    drag[0] = false;
                    return false;
                case android.view.MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - start[0];
                    if (!drag[0] && Math.abs(dx) > slop * 2
                            && Math.abs(dx) > Math.abs(e.getRawY() - start[1])) {
                        drag[0] = true;
                        // Once dragging, the parent is told not to intercept touches, and the
                        // pressed state is cleared so the ripple does not stay lit.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        v.setPressed(false);
                    }
                    if (drag[0]) {
                        v.setTranslationX(dx);
                        // Alpha falls with distance but never below 0.15; for example, a width of
                        // 1000 px and dx 400 give 1 − 0.4 = 0.6.
                        v.setAlpha(Math.max(0.15f, 1 - Math.abs(dx) / v.getWidth()));
                        return true;
                    }
                    return false;
                }
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    if (!drag[0]) return false;
                    float dx = v.getTranslationX();
                    // Releasing past 35% of the width closes the player toward the swipe side;
                    // otherwise the bar slides back in 180 ms. For example, 360 px on a 1000 px
                    // bar is more than 350, so it closes.
                    if (Math.abs(dx) > v.getWidth() * 0.35f) closePlayer(dx > 0 ? 1 : -1);
                    else v.animate().translationX(0).alpha(1).setDuration(180).start();
                    return true;
                default:
                    return false;
            }
        });
        wrap.addView(mini, new LinearLayout.LayoutParams(MATCH, WRAP));
        wrap.setVisibility(View.GONE);
        ui.post(ticker);
        return wrap;
    }

    /**
     * Animates the bar out, then stops playback, clears the queue, and hides the wrapper.
     * Translation and alpha are reset so the next show starts in place, and artUri is cleared so
     * the next track reloads its cover.
     */
    private void closePlayer(int dir) {
        View wrap = (View) mini.getParent();
        Runnable done = () -> {
            if (ctl != null) {
                ctl.stop();
                ctl.clearMediaItems();
            }
            wrap.setVisibility(View.GONE);
            mini.setTranslationX(0);
            mini.setAlpha(1f);
            artUri = null;
        };
        if (dir == 0) mini.animate().alpha(0f).setDuration(150).withEndAction(done).start();
        else mini.animate().translationX(mini.getWidth() * dir).alpha(0f).setDuration(180)
                .withEndAction(done).start();
    }

    /**
     * With an empty queue, restores the saved queue and position from PlayerService.loadState and
     * plays it, or asks the user to pick a track when nothing was saved. Otherwise it pauses or
     * plays; after the queue has ended it first seeks to item 0 at position 0 so play starts over.
     */
    private void toggle() {
        if (ctl == null) return;
        if (ctl.getMediaItemCount() == 0) {
            MediaSession.MediaItemsWithStartPosition st = PlayerService.loadState(activity);
            if (st.mediaItems.isEmpty()) {
                activity.toast("Выберите трек");
                return;
            }
            ctl.setMediaItems(st.mediaItems, st.startIndex, st.startPositionMs);
            ctl.prepare();
            ctl.play();
            return;
        }
        if (ctl.isPlaying()) ctl.pause();
        else {
            if (ctl.getPlaybackState() == Player.STATE_ENDED) ctl.seekTo(0, 0);
            ctl.play();
        }
    }

    /**
     * Hides the bar when nothing is current, otherwise writes the title, artist and play or pause
     * glyph. The glyph follows getPlayWhenReady, so it shows pause even while buffering.
     */
    private void updateMini() {
        if (mini == null) return;
        View wrap = (View) mini.getParent();
        MediaItem cur = ctl == null ? null : ctl.getCurrentMediaItem();
        if (cur == null) {
            wrap.setVisibility(View.GONE);
            return;
        }
        wrap.setVisibility(View.VISIBLE);
        miniTitle.setText(String.valueOf(cur.mediaMetadata.title));
        miniArtist.setText(cur.mediaMetadata.artist == null ? ""
                : String.valueOf(cur.mediaMetadata.artist));
        miniPlay.setText(ctl.getPlayWhenReady() ? "❚❚" : "▶");
        miniPlay.setTextSize(ctl.getPlayWhenReady() ? 14 : 18);
        // The cover reloads only when the media id changes. A placeholder is drawn first, then a
        // 512 px bitmap is decoded on io. The result is applied only if artUri still matches, so a
        // late decode for a skipped track is dropped.
        if (!cur.mediaId.equals(artUri)) {
            artUri = cur.mediaId;
            art = null;
            setArt(miniArt, null, dp(42), 12);
            String u = artUri;
            io.execute(() -> {
                Bitmap b = Library.art(activity, u, 512);
                ui.post(() -> {
                    if (u.equals(artUri)) {
                        art = b;
                        setArt(miniArt, b, dp(42), 12);
                        if (fullRefresh != null) fullRefresh.run();
                    }
                });
            });
        }
    }

    /**
     * Paints the gradient placeholder with rounded corners; clipToOutline makes a bitmap follow
     * those corners. Without a bitmap, a note is drawn at 45% of the box size in sp; for example,
     * 126 px with scaledDensity 3 gives 126 / 3 × 0.45 = 18.9 sp.
     */
    private void setArt(FrameLayout box, Bitmap b, int size, int radius) {
        if (box == null) return;
        box.removeAllViews();
        box.setClipToOutline(true);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFF5A6E, 0xFF7C5CFF});
        bg.setCornerRadius(dp(radius));
        box.setBackground(bg);
        if (b != null) {
            ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageBitmap(b);
            box.addView(iv, new FrameLayout.LayoutParams(MATCH, MATCH));
        } else {
            TextView n = activity.text("♪", size
                    / activity.getResources().getDisplayMetrics().scaledDensity * 0.45f,
                    0xFFFFFFFF, true);
            n.setGravity(Gravity.CENTER);
            box.addView(n, new FrameLayout.LayoutParams(MATCH, MATCH));
        }
    }

    /**
     * Runs every 500 ms from buildMini until release and reposts itself. The progress width is
     * inner width × position / duration, capped at 1; for example, a 900 px inner width at 30 s of
     * 120 s gives 225 px. A duration that is not positive, such as an unknown one, skips the bar
     * update.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (ctl != null && miniProgress != null && ctl.getDuration() > 0) {
                View parent = (View) miniProgress.getParent();
                int w = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
                ViewGroup.LayoutParams lp = miniProgress.getLayoutParams();
                lp.width = (int) (w * Math.min(1d, ctl.getCurrentPosition()
                        / (double) ctl.getDuration()));
                miniProgress.setLayoutParams(lp);
            }
            // The same tick keeps the full player's position and seek bar moving while it is open.
            if (fullRefresh != null) fullRefresh.run();
            ui.postDelayed(this, 500);
        }
    };

    // -- полноэкранный плеер ----------------------------------------------

    private void openFull() {
        // Builds the full-screen dialog and its controls, then defines fullRefresh to redraw
        // everything from controller state. The dismiss listener clears full and fullRefresh,
        // which stops the listener and ticker from redrawing it. It does nothing without a current
        // item.
        if (ctl == null || ctl.getCurrentMediaItem() == null) return;
        full = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        full.getWindow().setStatusBarColor(0xFF0B0D12);
        full.getWindow().setNavigationBarColor(0xFF0B0D12);
        FrameLayout outer = new FrameLayout(activity);
        outer.setBackgroundColor(0xFF0B0D12);
        outer.setFitsSystemWindows(true);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(8), dp(24), dp(24));
        outer.addView(page);

        // Шапка: свернуть и «сейчас играет».
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView down = activity.text("⌄", 30, 0xFFF3F4F6, true);
        down.setPadding(0, 0, dp(16), dp(6));
        down.setOnClickListener(v -> full.dismiss());
        top.addView(down);
        TextView cap = activity.text("Сейчас играет", 14, 0xFF8A919E, true);
        cap.setGravity(Gravity.CENTER);
        top.addView(cap, new LinearLayout.LayoutParams(0, WRAP, 1));
        TextView queue = activity.text("≡", 24, 0xFFF3F4F6, true);
        queue.setPadding(dp(16), 0, 0, dp(4));
        queue.setOnClickListener(v -> showQueue());
        top.addView(queue);
        page.addView(top);

        // Обложка.
        FrameLayout cover = new FrameLayout(activity);
        // The cover side is the screen width minus 48 dp of page padding, capped at 360 dp; for
        // example, 1080 px at density 3 gives min(936, 1080) = 936 px.
        int side = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(48),
                dp(360));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(side, side);
        cp.gravity = Gravity.CENTER_HORIZONTAL;
        cp.topMargin = dp(24);
        page.addView(cover, cp);

        TextView title = activity.text("", 22, 0xFFF3F4F6, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        TextView artist = activity.text("", 16, 0xFF8A919E, false);
        LinearLayout tr = new LinearLayout(activity);
        tr.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout tt = new LinearLayout(activity);
        tt.setOrientation(LinearLayout.VERTICAL);
        tt.addView(title);
        tt.addView(artist);
        tr.addView(tt, new LinearLayout.LayoutParams(0, WRAP, 1));
        TextView heart = activity.text("♡", 26, 0xFFF3F4F6, false);
        heart.setPadding(dp(12), 0, 0, 0);
        tr.addView(heart);
        page.addView(tr, activity.lp(MATCH, WRAP, 28));

        // Перемотка.
        SeekBar seek = new SeekBar(activity);
        // The seek bar works in thousandths of the duration, so progress p maps to duration × p /
        // 1000.
        seek.setMax(1000);
        seek.setProgressTintList(ColorStateList.valueOf(0xFFFF2D4B));
        seek.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF272C37));
        page.addView(seek, activity.lp(MATCH, WRAP, 22));

        LinearLayout times = new LinearLayout(activity);
        times.setPadding(dp(16), 0, dp(16), 0);
        TextView pos = activity.text("0:00", 12, 0xFF8A919E, false);
        TextView dur = activity.text("0:00", 12, 0xFF8A919E, false);
        times.addView(pos, new LinearLayout.LayoutParams(0, WRAP, 1));
        times.addView(dur);
        page.addView(times);

        // Set while the finger is on the seek bar, so fullRefresh stops moving the thumb and the
        // position label under it.
        boolean[] dragging = {false};
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean user) {
                // During a drag the label previews the target time without seeking; for example,
                // 200000 ms at p = 250 gives 50000 ms. The actual seek happens once, on release.
                if (user && ctl != null) pos.setText(Library.time(ctl.getDuration() * p / 1000));
            }
            public void onStartTrackingTouch(SeekBar b) {
                dragging[0] = true;
            }
            public void onStopTrackingTouch(SeekBar b) {
                dragging[0] = false;
                if (ctl != null && ctl.getDuration() > 0)
                    ctl.seekTo(ctl.getDuration() * b.getProgress() / 1000);
            }
        });

        // Кнопки управления.
        LinearLayout ctrls = new LinearLayout(activity);
        ctrls.setGravity(Gravity.CENTER);
        TextView shuf = control("⇄", 26);
        TextView prev = control("⏮", 28);
        TextView play = activity.text("▶", 30, 0xFFFFFFFF, true);
        play.setGravity(Gravity.CENTER);
        play.setBackground(activity.round(0xFFFF2D4B, 40));
        TextView next = control("⏭", 28);
        TextView rep = control("↻", 26);
        ctrls.addView(shuf, new LinearLayout.LayoutParams(0, dp(56), 1));
        ctrls.addView(prev, new LinearLayout.LayoutParams(0, dp(56), 1));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(78), dp(78));
        pp.leftMargin = dp(8);
        pp.rightMargin = dp(8);
        ctrls.addView(play, pp);
        ctrls.addView(next, new LinearLayout.LayoutParams(0, dp(56), 1));
        ctrls.addView(rep, new LinearLayout.LayoutParams(0, dp(56), 1));
        page.addView(ctrls, activity.lp(MATCH, WRAP, 20));

        play.setOnClickListener(v -> toggle());
        prev.setOnClickListener(v -> {
            if (ctl == null) return;
            // More than 3 s into the track, or with no earlier item, the button restarts the
            // current track; otherwise it moves to the previous one.
            if (ctl.getCurrentPosition() > 3000 || !ctl.hasPreviousMediaItem()) ctl.seekTo(0);
            else ctl.seekToPreviousMediaItem();
        });
        next.setOnClickListener(v -> {
            if (ctl != null && ctl.hasNextMediaItem()) ctl.seekToNextMediaItem();
        });
        shuf.setOnClickListener(v -> {
            if (ctl != null) ctl.setShuffleModeEnabled(!ctl.getShuffleModeEnabled());
        });
        rep.setOnClickListener(v -> {
            if (ctl == null) return;
            int m = ctl.getRepeatMode();
            // Repeat cycles OFF → ALL → ONE → OFF, and the toast names the mode just set.
            ctl.setRepeatMode(m == Player.REPEAT_MODE_OFF ? Player.REPEAT_MODE_ALL
                    : m == Player.REPEAT_MODE_ALL ? Player.REPEAT_MODE_ONE
                    : Player.REPEAT_MODE_OFF);
            activity.toast(ctl.getRepeatMode() == Player.REPEAT_MODE_ALL ? "Повтор очереди"
                    : ctl.getRepeatMode() == Player.REPEAT_MODE_ONE ? "Повтор трека" : "Без повтора");
        });
        heart.setOnClickListener(v -> {
            MediaItem cur = ctl == null ? null : ctl.getCurrentMediaItem();
            if (cur == null) return;
            // A Track is rebuilt from the current media item only to toggle favourites. The
            // duration is clamped at 0 because the player reports a negative value when the length
            // is unknown, and video is passed as false.
            Library.Track t = new Library.Track(cur.mediaId, String.valueOf(cur.mediaMetadata.title),
                    cur.mediaMetadata.artist == null ? "" : String.valueOf(cur.mediaMetadata.artist),
                    Math.max(0, ctl.getDuration()), false);
            boolean fav = lib.isFav(t.uri);
            if (fav) lib.remove(Library.FAV, t.uri);
            else lib.add(Library.FAV, t);
            // The dialog is showing while its heart can be tapped, so fullRefresh is set and the
            // heart redraws at once.
            fullRefresh.run();
        });

        // Низ: добавить в плейлист.
        TextView toPl = activity.text("≡  Добавить в плейлист", 14, 0xFF8A919E, true);
        toPl.setGravity(Gravity.CENTER);
        toPl.setPadding(0, dp(22), 0, 0);
        toPl.setOnClickListener(v -> {
            MediaItem cur = ctl == null ? null : ctl.getCurrentMediaItem();
            if (cur != null)
                choosePlaylist(new Library.Track(cur.mediaId,
                        String.valueOf(cur.mediaMetadata.title),
                        cur.mediaMetadata.artist == null ? ""
                                : String.valueOf(cur.mediaMetadata.artist),
                        Math.max(0, ctl.getDuration()), false));
        });
        page.addView(toPl, activity.lp(MATCH, WRAP, 0));

        // The cover key is the media id joined with whether art has loaded, for example
        // "file:/a.mp3false" and then "file:/a.mp3true". The cover is rebuilt only when the track
        // or its load state changes, not on every tick.
        final String[] lastArt = {null};
        fullRefresh = () -> {
            // The dialog closes itself once the queue no longer has a current item.
            if (ctl == null || full == null || !full.isShowing()) return;
            MediaItem cur = ctl.getCurrentMediaItem();
            if (cur == null) {
                full.dismiss();
                return;
            }
            title.setText(String.valueOf(cur.mediaMetadata.title));
            artist.setText(cur.mediaMetadata.artist == null ? "Неизвестный исполнитель"
                    : String.valueOf(cur.mediaMetadata.artist));
            boolean pl = ctl.getPlayWhenReady();
            play.setText(pl ? "❚❚" : "▶");
            play.setTextSize(pl ? 24 : 30);
            long d = Math.max(0, ctl.getDuration());
            dur.setText(Library.time(d));
            if (!dragging[0]) {
                pos.setText(Library.time(ctl.getCurrentPosition()));
                // Seek progress is position × 1000 / duration; for example, 45000 ms of 180000 ms
                // gives 250. An unknown or zero duration gives 0 and avoids division by zero.
                seek.setProgress(d > 0 ? (int) (ctl.getCurrentPosition() * 1000 / d) : 0);
            }
            shuf.setAlpha(ctl.getShuffleModeEnabled() ? 1f : 0.35f);
            rep.setText(ctl.getRepeatMode() == Player.REPEAT_MODE_ONE ? "↻¹" : "↻");
            rep.setAlpha(ctl.getRepeatMode() == Player.REPEAT_MODE_OFF ? 0.35f : 1f);
            boolean fav = lib.isFav(cur.mediaId);
            heart.setText(fav ? "♥" : "♡");
            heart.setTextColor(fav ? 0xFFFF2D4B : 0xFFF3F4F6);
            String key = cur.mediaId + (art != null);
            if (!key.equals(lastArt[0])) {
                lastArt[0] = key;
                // The shared bitmap is used only when it belongs to this media id; otherwise the
                // placeholder stays until the mini-player's decode finishes.
                setArt(cover, cur.mediaId.equals(artUri) ? art : null, side, 28);
            }
        };
        // Clearing both fields on dismiss stops the listener, the ticker and the cover loader from
        // redrawing views that are gone.
        full.setOnDismissListener(d -> {
            fullRefresh = null;
            full = null;
        });
        full.setContentView(outer);
        full.show();
        // First draw right away, without waiting for the next tick.
        fullRefresh.run();
    }

    /** A centered control glyph of the full player. */
    private TextView control(String s, float size) {
        TextView t = activity.text(s, size, 0xFFF3F4F6, false);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * Lists the queue with the current item marked and bold and the others numbered from 1. A tap
     * seeks to that item at position 0 and plays. The list height is 56 dp per item plus 8 dp,
     * capped at 55% of the screen height; for example, 3 items at density 3 on a 2400 px screen
     * give min(528, 1320) = 528 px.
     */
    private void showQueue() {
        if (ctl == null) return;
        Dialog d = sheet();
        LinearLayout c = (LinearLayout) ((ViewGroup) d.getWindow().getDecorView()
                .findViewById(android.R.id.content)).getChildAt(0);
        c.addView(activity.text("Очередь · " + ctl.getMediaItemCount(), 20,
                0xFFF3F4F6, true));
        ScrollView sv = new ScrollView(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        sv.addView(box);
        int cur = ctl.getCurrentMediaItemIndex();
        for (int i = 0; i < ctl.getMediaItemCount(); i++) {
            final int idx = i;
            MediaItem mi = ctl.getMediaItemAt(i);
            TextView t = activity.text((i == cur ? "▶  " : (i + 1) + ".  ")
                    + mi.mediaMetadata.title, 15, i == cur ? 0xFFFF2D4B : 0xFFF3F4F6,
                    i == cur);
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            t.setPadding(dp(4), dp(12), dp(4), dp(12));
            t.setOnClickListener(v -> {
                ctl.seekTo(idx, 0);
                ctl.play();
                d.dismiss();
            });
            box.addView(t);
        }
        c.addView(sv, new LinearLayout.LayoutParams(MATCH,
                Math.min(dp(56) * ctl.getMediaItemCount() + dp(8),
                        (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55))));
        d.show();
    }

    // -- разрешение и файлы --------------------------------------------

    private String audioPermission() {
        // API 33 and later use the audio-only media permission; older versions need the general
        // external storage read permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean hasAudioPermission() {
        return activity.checkSelfPermission(audioPermission())
                == PackageManager.PERMISSION_GRANTED;
    }

    private void showPermission() {
        // Replaces the list with a card that asks for access, or offers the file picker, which
        // works without the permission; the counter is cleared.
        listBox.removeAllViews();
        countLine.setText("");
        LinearLayout c = activity.card();
        c.addView(activity.text("Доступ к музыке на телефоне",
                17, 0xFFF3F4F6, true));
        TextView t = activity.text("Разрешите доступ к аудио, чтобы слушать музыку"
                + " с телефона в YT Loader. Файлы никуда не отправляются.",
                14, 0xFF8A919E, false);
        t.setLineSpacing(0, 1.2f);
        c.addView(t, activity.lp(MATCH, WRAP, 6));
        TextView b = activity.button("Разрешить", 0xFFFF2D4B, 0xFFFFFFFF, 14);
        b.setOnClickListener(v -> activity.requestPermissions(
                new String[]{audioPermission()}, REQ_PERM));
        c.addView(b, activity.lp(MATCH, WRAP, 14));
        TextView pick = activity.button("Или выбрать файлы вручную",
                0xFF1C2029, 0xFFF3F4F6, 14);
        pick.setOnClickListener(v -> pickFiles());
        c.addView(pick, activity.lp(MATCH, WRAP, 8));
        listBox.addView(c, activity.lp(MATCH, WRAP, 4));
    }

    /** Пользователь ответил на запрос доступа к аудио. */
    void onPermission(boolean granted) {
        // The list is refreshed either way. If access is still denied while section 1 is shown,
        // refresh draws the permission card again.
        if (!granted) activity.toast("Без разрешения можно добавлять файлы кнопкой «＋ Файлы»");
        refresh();
    }

    /** Системный выбор файлов — доступ только к тому, что выбрали ({@link Library#addFile}). */
    private void pickFiles() {
        // Opens the system document picker for audio with multiple selection allowed; devices
        // without a picker get a toast instead of a crash.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("audio/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(i, REQ_PICK);
        } catch (Exception e) {
            activity.toast("Нет приложения для выбора файлов");
        }
    }

    /** Результат выбора файлов: добавляет их в библиотеку. */
    void onPicked(Intent data) {
        // Several picked files arrive in ClipData and a single file in getData; a null Intent,
        // such as a cancelled pick, does nothing.
        if (data == null) return;
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Files are added on io. The toast then reports how many uris were handed to addFile, and
        // the view switches to the phone section, where refresh still shows the permission card if
        // access is missing.
        io.execute(() -> {
            for (Uri u : uris) lib.addFile(u);
            ui.post(() -> {
                activity.toast("Добавлено: " + uris.size());
                section = 1;
                refresh();
            });
        });
    }

    /** Убирает файл из библиотеки в фоновом потоке. */
    void forget(String fileUri) {
        // Only the library entry is dropped, on io; nothing here reloads the list afterwards.
        io.execute(() -> lib.forget(fileUri));
    }

    // -- мелочи -------------------------------------------------------------

    private static String plural(int n) {
        int m10 = n % 10, m100 = n % 100;
        if (m10 == 1 && m100 != 11) return "трек";
        if (m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14)) return "трека";
        return "треков";
    }

    /**
     * True only for a non-null activity that is not finishing.
     */
    static boolean isActivity(Activity a) {
        return a != null && !a.isFinishing();
    }
}
