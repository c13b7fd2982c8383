/*
 * Media3 session service that owns one ExoPlayer and one MediaSession. The notification, lock
 * screen and headset buttons all act on that session. Queue, index, position, shuffle and repeat
 * go to the "player" preferences on each item, playing or state change, and every 10 s through a
 * main-thread Runnable; loadState rebuilds the queue and position for onPlaybackResumption. Items
 * carry their URI in mediaId, so items from controllers that lack a local URI are rebuilt in
 * onAddMediaItems. Each of those changes also pushes title, artist, playing flag and cover to
 * PlayerWidget.
 */
package ru.x666.ytloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фоновой плеер + медиа-сессия Media3: уведомление, лок-скрин и кнопки
 * наушников идут через сессию.
 *
 * Очередь+позиция чекпоинтятся в prefs каждые 10 c и на каждое изменение
 * и отдаются системе через onPlaybackResumption.
 */
public class PlayerService extends MediaSessionService {

    /**
     * Main-thread handler. The checkpoint timer and the widget renders after art loading run here,
     * the thread where the player was created in onCreate.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private MediaSession session;
    /**
     * mediaId of the track whose cover was last fetched, so the cover is decoded once per track
     * and not on every event.
     */
    private String artFor;
    /** Decodes covers one at a time in order, so the newest track's cover is saved last. */
    private final ExecutorService artLoader = Executors.newSingleThreadExecutor();
    private final Runnable saver = new Runnable() {
        @Override public void run() {
            saveState();
            // Reposts itself indefinitely. Only removeCallbacks in onDestroy stops it.
            h.postDelayed(this, 10_000);
        }
    };

    /** MediaItem из трека: mediaId = uri (для восстановления), текст — в метаданных. */
    public static MediaItem item(Library.Track t) {
        // The URI is copied into mediaId because controllers may pass items without
        // localConfiguration; restore() reads it back. An empty artist becomes null rather than
        // "".
        return new MediaItem.Builder()
                .setMediaId(t.uri)
                .setUri(Uri.parse(t.uri))
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(t.title)
                        .setArtist(t.artist.isEmpty() ? null : t.artist)
                        .build())
                .build();
    }

    /** Айтем без uri (localConfiguration == null) — берём uri из mediaId. */
    private static MediaItem restore(MediaItem i) {
        // Items that still have a URI pass through unchanged.
        return i.localConfiguration != null ? i
                : i.buildUpon().setUri(Uri.parse(i.mediaId)).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_LOCAL)
                .build();

        // Tab extra 2 opens the app on its player tab, and SINGLE_TOP reuses the activity if it is
        // already on top.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).putExtra("tab", 2)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        session = new MediaSession.Builder(this, player)
                .setSessionActivity(open)
                .setCallback(new MediaSession.Callback() {
                    @Override
                    public ListenableFuture<List<MediaItem>> onAddMediaItems(
                            MediaSession s, MediaSession.ControllerInfo c, List<MediaItem> items) {
                        List<MediaItem> out = new ArrayList<>();
                        // Every incoming item is rebuilt from its mediaId when it arrives without
                        // a URI.
                        for (MediaItem i : items) out.add(restore(i));
                        return Futures.immediateFuture(out);
                    }

                    @Override
                    public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                            MediaSession s, MediaSession.ControllerInfo c) {
                        // возобновление системой — отдаём сохранённую очередь
                        return Futures.immediateFuture(loadState(PlayerService.this));
                    }
                })
                .build();

        player.addListener(new Player.Listener() {
            @Override
            public void onEvents(Player p, Player.Events events) {
                // onEvents batches the changes, so several changes in one loop iteration cause a
                // single widget push and a single save.
                if (events.containsAny(Player.EVENT_MEDIA_ITEM_TRANSITION,
                        Player.EVENT_IS_PLAYING_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                    pushWidget();
                    saveState();
                }
            }
        });
        // The first timed checkpoint runs 10 s after creation.
        h.postDelayed(saver, 10_000);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    /** Смахнули из «Недавних» пока не играет — гасим процесс и уведомление. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Keeps running when it is set to play and has items. Otherwise it saves the state and
        // stops, which also removes the notification.
        if (player == null || !player.getPlayWhenReady() || player.getMediaItemCount() == 0) {
            saveState();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // The timer is removed first so it can't fire once the player is released and null.
        h.removeCallbacks(saver);
        saveState();
        if (session != null) { session.release(); session = null; }
        if (player != null) { player.release(); player = null; }
        artLoader.shutdown();
        // Inactive render: the widget shows the play icon whatever the stored flag says.
        PlayerWidget.render(this, false);
        super.onDestroy();
    }

    /** Виджет на рабочем столе: текущий трек + play/next/prev, обложка — из кэша. */
    private void pushWidget() {
        if (player == null) return;
        MediaItem cur = player.getCurrentMediaItem();
        // Buffering while set to play counts as playing, so the widget icon does not flip to play
        // during buffering.
        boolean playing = player.isPlaying() || (player.getPlayWhenReady()
                && player.getPlaybackState() == Player.STATE_BUFFERING);
        if (cur == null) { PlayerWidget.render(this, false); return; }
        String uri = cur.mediaId;
        PlayerWidget.save(this,
                String.valueOf(cur.mediaMetadata.title),
                cur.mediaMetadata.artist == null ? "" : String.valueOf(cur.mediaMetadata.artist),
                playing);
        // The cover is decoded off the main thread, and the render is posted back once the file is
        // saved. artFor is set first, so later events for the same track skip the fetch.
        if (!uri.equals(artFor)) { // обложку достаём один раз на трек
            artFor = uri;
            artLoader.execute(() -> {
                android.graphics.Bitmap b = Library.art(this, uri, 256);
                PlayerWidget.saveArt(this, b);
                h.post(() -> PlayerWidget.render(this, true));
            });
        } else {
            // Same track: render at once with the cover already cached.
            PlayerWidget.render(this, true);
        }
    }

    /** Очередь + позиция + режимы в prefs — переживают kill процесса; чекпоинт таймером. */
    private void saveState() {
        // An empty queue returns early, so the last saved queue survives for resumption.
        if (player == null || player.getMediaItemCount() == 0) return;
        try {
            JSONArray a = new JSONArray();
            for (int i = 0; i < player.getMediaItemCount(); i++) {
                MediaItem it = player.getMediaItemAt(i);
                // Only URI, title and artist are stored. loadState rebuilds each item with
                // duration 0.
                a.put(new JSONObject().put("u", it.mediaId)
                        .put("t", String.valueOf(it.mediaMetadata.title))
                        .put("a", it.mediaMetadata.artist == null ? "" : String.valueOf(it.mediaMetadata.artist)));
            }
            getSharedPreferences("player", MODE_PRIVATE).edit()
                    .putString("queue", a.toString())
                    .putInt("index", player.getCurrentMediaItemIndex())
                    .putLong("pos", Math.max(0, player.getCurrentPosition()))
                    .putBoolean("shuffle", player.getShuffleModeEnabled())
                    .putInt("repeat", player.getRepeatMode())
                    .apply();
        } catch (Exception ignored) {}
    }

    static MediaSession.MediaItemsWithStartPosition loadState(Context c) {
        android.content.SharedPreferences sp = c.getSharedPreferences("player", MODE_PRIVATE);
        List<MediaItem> items = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp.getString("queue", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // getString("u") throws on a missing URI, ending the loop while keeping the
                // earlier items.
                items.add(item(new Library.Track(o.getString("u"),
                        o.optString("t"), o.optString("a"), 0, false)));
            }
        } catch (Exception ignored) {}
        // The saved index is clamped to the last item, e.g. index 5 with 3 items gives 2. An empty
        // queue yields INDEX_UNSET.
        int idx = Math.min(sp.getInt("index", 0), Math.max(0, items.size() - 1));
        return new MediaSession.MediaItemsWithStartPosition(items,
                items.isEmpty() ? C.INDEX_UNSET : idx, sp.getLong("pos", 0));
    }
}
