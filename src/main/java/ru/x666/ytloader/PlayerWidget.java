/*
 * Home-screen widget whose state lives in the "widget" preferences (title, artist, playing) and a
 * cached PNG cover, both written by PlayerService through save and saveArt. render reads both and
 * rebuilds the full RemoteViews for every placed instance. It is static so the service can call it
 * without a provider instance. Buttons send ACTION_MEDIA_BUTTON straight to PlayerService, whose
 * onStartCommand hands the key to the same session as the notification.
 */
package ru.x666.ytloader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.RemoteViews;

/**
 * Виджет плеера на рабочем столе: текущий трек + play/next/prev.
 * Состояние рисуется в RemoteViews отсюда, обновлением управляет сервис.
 * Кнопки шлют ACTION_MEDIA_BUTTON сервису медиа-сессии — тогда и
 * уведомление, и виджет синхронны.
 * Обложка: сервис кладёт bitmap в cache/widget-art.png, провайдер берёт оттуда.
 */
public class PlayerWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        // Active is true here, so the icon follows the stored playing flag.
        render(c, true); // когда хост решил обновить — берём что в prefs
    }

    /** Состояние сервиса → prefs. */
    static void save(Context c, String title, String artist, boolean playing) {
        c.getSharedPreferences("widget", Context.MODE_PRIVATE).edit()
                .putString("title", title).putString("artist", artist)
                .putBoolean("playing", playing).apply();
    }

    static void saveArt(Context c, android.graphics.Bitmap b) {
        java.io.File f = new java.io.File(c.getCacheDir(), "widget-art.png");
        // A null cover deletes the file, so render falls back to the placeholder background.
        if (b == null) { f.delete(); return; }
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) {
            // PNG is lossless, so the quality value has no effect.
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, o);
        } catch (Exception ignored) {}
    }

    /** active=false — плеер не активен: кнопка всегда показывает ▶. */
    static void render(Context c, boolean active) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, PlayerWidget.class));
        // With no widget placed there is nothing to update.
        if (ids.length == 0) return; // ни одного виджета — и ладно

        SharedPreferences sp = c.getSharedPreferences("widget", Context.MODE_PRIVATE);
        String title = sp.getString("title", null);
        String artist = sp.getString("artist", "");
        // The pause icon appears only when the caller says the player is active and the stored
        // flag is true.
        boolean playing = active && sp.getBoolean("playing", false);

        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_player);
        // A null title means save has never run, so a placeholder name and a hint to press play
        // are shown.
        rv.setTextViewText(R.id.w_title, title == null ? "YT Loader" : title);
        rv.setTextViewText(R.id.w_artist, title == null
                ? "Нажмите ▶, чтобы слушать" : (artist.isEmpty() ? "Музыка" : artist));
        rv.setImageViewResource(R.id.w_play, playing ? R.drawable.ic_w_pause : R.drawable.ic_w_play);

        java.io.File af = new java.io.File(c.getCacheDir(), "widget-art.png");
        android.graphics.Bitmap art = af.exists()
                ? android.graphics.BitmapFactory.decodeFile(af.getPath()) : null;
        if (art != null) {
            rv.setImageViewBitmap(R.id.w_art, art);
            rv.setViewVisibility(R.id.w_note, android.view.View.GONE);
        } else {
            rv.setImageViewResource(R.id.w_art, R.drawable.widget_art_bg);
            rv.setViewVisibility(R.id.w_note, android.view.View.VISIBLE);
        }

        // тап по виджету — открыть приложение на вкладке плеера
        Intent open = new Intent(c, MainActivity.class).putExtra("tab", 2)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 10 keeps this PendingIntent apart from the button ones.
        rv.setOnClickPendingIntent(R.id.w_root,
                PendingIntent.getActivity(c, 10, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // кнопки → тому же сервису MediaSession, что и уведомление
        rv.setOnClickPendingIntent(R.id.w_prev, key(c, KeyEvent.KEYCODE_MEDIA_PREVIOUS, false));
        rv.setOnClickPendingIntent(R.id.w_play, key(c, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, !playing));
        rv.setOnClickPendingIntent(R.id.w_next, key(c, KeyEvent.KEYCODE_MEDIA_NEXT, false));

        mgr.updateAppWidget(ids, rv);
    }

    /**
     * A key that starts playback comes as a foreground-service start on Android 8+, where the
     * service may not be in the foreground yet.
     */
    private static PendingIntent key(Context c, int code, boolean starts) {
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(c, PlayerService.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // The key code is the request code because the three intents differ only in extras, which
        // intent matching ignores. Without distinct codes, FLAG_UPDATE_CURRENT would merge them
        // into one.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return starts
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(c, code, i, flags)
                : PendingIntent.getService(c, code, i, flags);
    }
}
