/*
 * Builds the player's track and playlist lists from three sources: audio and video files in the
 * app's external Downloads folder, music rows from MediaStore, and files the user added by URI.
 * Tracks round-trip through JSON via Track.json and Track.of, using the short keys u, t, a, d and
 * v. Each playlist mutator reloads everything from disk with playlists(), edits that copy in
 * memory and writes it all back through save(), so no caller holds a live list. Tags of downloaded
 * files are read once per path and modification time, held in a map that is mirrored to
 * meta-cache.json. Every file write goes through a temporary file that is then renamed over the
 * target.
 */
package ru.x666.ytloader;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Библиотека телефона: скачанное приложением, внешние файлы, плейлисты. */
public final class Library {

    /**
     * Id of the favourites playlist: playlists() inserts it at the front whenever the file lacks
     * it, and delete() refuses to remove it.
     */
    public static final String FAV = "fav";

    public static final class Track {
        public final String uri;      // content:// или file://
        public final String title;
        public final String artist;
        public final long duration;   // мс
        public final boolean video;

        public Track(String uri, String title, String artist, long duration, boolean video) {
            this.uri = uri; this.title = title;
            // A null artist becomes "", so callers such as PlayerService.item can test isEmpty()
            // without a null check.
            this.artist = artist == null ? "" : artist;
            this.duration = duration; this.video = video;
        }

        /**
         * Keys must stay in step with Track.of. The checked JSONException is rethrown unchecked so
         * callers need no try block.
         */
        JSONObject json() {
            try {
                return new JSONObject()
                        .put("u", uri).put("t", title).put("a", artist)
                        .put("d", duration).put("v", video);
            } catch (Exception e) { throw new RuntimeException(e); }
        }

        static Track of(JSONObject o) {
            // The opt getters return "", 0 and false for missing keys, so an incomplete entry
            // still yields a Track instead of throwing.
            return new Track(o.optString("u"), o.optString("t"), o.optString("a"),
                    o.optLong("d"), o.optBoolean("v"));
        }
    }

    /**
     * The name is mutable only so rename() can edit it in place. Tracks are filled by playlists()
     * and saved back by save().
     */
    public static final class Playlist {
        public final String id;
        public String name;
        public final List<Track> tracks = new ArrayList<>();

        Playlist(String id, String name) { this.id = id; this.name = name; }
    }

    private final Context context;
    private final File plFile, addedFile, metaFile;
    /** ключ path|mtime → {t,a,d}: кэш разбора метаданных папки загрузок. */
    private final Map<String, JSONObject> metaCache = new HashMap<>();

    public Library(Context c) {
        this.context = c.getApplicationContext();
        plFile = new File(context.getFilesDir(), "playlists.json");
        addedFile = new File(context.getFilesDir(), "added.json");
        metaFile = new File(context.getFilesDir(), "meta-cache.json");
        try {
            // A missing file reads as "{}". A parse error stops the loop but keeps the entries
            // already copied.
            JSONObject o = new JSONObject(read(metaFile, "{}"));
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                metaCache.put(k, o.getJSONObject(k));
            }
        } catch (Exception ignored) {}
    }

    public static File downloadsDir(Context c) {
        // getExternalFilesDir is the app's own external folder. mkdirs on every call makes sure
        // the folder exists before it is listed or written to.
        File d = new File(c.getExternalFilesDir(null), "Downloads");
        d.mkdirs();
        return d;
    }

    /**
     * Скачанное: всё аудио/видео в папке загрузок. Метаданные разбираются
     * через MediaMetadataRetriever один раз и кэшируются по path|mtime —
     * любые файлы получают нормальные название и исполнителя.
     */
    public List<Track> downloaded() {
        File[] found = downloadsDir(context).listFiles(f -> {
            // The extension check ignores case, so "Song.MP3" passes. Directories are excluded by
            // isFile().
            String n = f.getName().toLowerCase(Locale.ROOT);
            return f.isFile() && (n.endsWith(".mp3") || n.endsWith(".m4a")
                    || n.endsWith(".mp4") || n.endsWith(".webm")
                    || n.endsWith(".opus"));
        });
        List<File> files = new ArrayList<>();
        // listFiles returns null when the folder can't be read, which leaves the list empty.
        if (found != null) files.addAll(Arrays.asList(found));
        // Newest first: comparing b to a reverses the order by modification time.
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        List<Track> out = new ArrayList<>();
        boolean dirty = false;
        for (File f : files) {
            // Including the mtime means a rewritten file, e.g. "/…/Downloads/x.mp3|1700000000000"
            // becoming "|1700000005000", misses the cache and is probed again.
            String key = f.getAbsolutePath() + "|" + f.lastModified();
            JSONObject meta = metaCache.get(key);
            if (meta == null) {
                meta = probe(f);
                metaCache.put(key, meta);
                dirty = true;
            }
            String n = f.getName().toLowerCase(Locale.ROOT);
            // The video flag comes only from the extension: .mp4 and .webm count as video, while
            // .m4a, .mp3 and .opus count as audio.
            out.add(new Track(Uri.fromFile(f).toString(),
                    meta.optString("t"), meta.optString("a"), meta.optLong("d"),
                    n.endsWith(".mp4") || n.endsWith(".webm")));
        }
        // The cache is written only when at least one file was probed in this call.
        if (dirty) saveMeta();
        return out;
    }

    /** Метаданные файла; без тегов — имя файла как название. */
    private static JSONObject probe(File f) {
        // The fallback title is the name without its last extension, so "a.b.mp3" gives "a.b". The
        // dot > 0 test keeps a name like ".hidden" whole.
        String title = f.getName();
        int dot = title.lastIndexOf('.');
        if (dot > 0) title = title.substring(0, dot);
        String artist = "";
        long dur = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(f.getAbsolutePath());
            String t = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String a = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A tag title replaces the file name only when it is not blank. A present artist tag
            // is trimmed and may end up "".
            if (t != null && !t.trim().isEmpty()) title = t.trim();
            if (a != null) artist = a.trim();
            // A non-numeric duration throws into the catch, but the title and artist already
            // assigned are kept and the duration stays 0.
            if (d != null) dur = Long.parseLong(d);
        } catch (Exception ignored) {
        } finally {
            // Released in finally, so the native retriever is freed even when setDataSource fails.
            try { mmr.release(); } catch (Exception ignored) {}
        }
        try {
            // If building fails, an empty object is returned; downloaded() then reads "" and 0
            // from it.
            return new JSONObject().put("t", title).put("a", artist).put("d", dur);
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Writes the whole map each time, not just the new entries.
     */
    private void saveMeta() {
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, JSONObject> e : metaCache.entrySet())
                o.put(e.getKey(), e.getValue());
            write(metaFile, o.toString());
        } catch (Exception ignored) {}
    }

    /** Аудио с телефона через MediaStore. */
    public List<Track> device() {
        List<Track> out = new ArrayList<>();
        // Cursor indices 0–3 below follow the order of this array.
        String[] cols = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};
        try (Cursor cur = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
                MediaStore.Audio.Media.IS_MUSIC + "!=0 AND " + MediaStore.Audio.Media.DURATION + ">=30000",
                null, MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
            if (cur != null) while (cur.moveToNext()) {
                // Builds a content URI from the row id, e.g. id 42 becomes EXTERNAL_CONTENT_URI
                // with "/42" appended.
                Uri u = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cur.getLong(0));
                String artist = cur.getString(2);
                out.add(new Track(u.toString(), cur.getString(1),
                        artist == null || artist.equals("<unknown>") ? "" : artist,
                        cur.getLong(3), false));
            }
        } catch (Exception ignored) {}
        // User-added files come first, in their stored order, ahead of the MediaStore rows.
        out.addAll(0, added()); // добавленные вручную — сверху
        return out;
    }

    /** Файлы, добавленные вручную через SAF. */
    public List<Track> added() {
        List<Track> out = new ArrayList<>();
        try {
            // A missing file reads as "[]". A parse error keeps the tracks read before it.
            JSONArray a = new JSONArray(read(addedFile, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(Track.of(a.getJSONObject(i)));
        } catch (Exception ignored) {}
        return out;
    }

    /** Добавить файл в плеер: сохранить доступ к uri, разобрать метаданные и запомнить в списке. */
    public void addFile(Uri u) {
        // Keeps read access to a picked URI after restarts. A failure, for example when the URI
        // was not granted as persistable, is ignored and the file is still added.
        try {
            context.getContentResolver().takePersistableUriPermission(u,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}

        // Placeholder title used when neither the tags nor the display name give one.
        String title = "Аудио", artist = "";
        long dur = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            String t = null, a = null, d = null;
            // A file the retriever cannot open still takes its title from the display name.
            try {
                mmr.setDataSource(context, u);
                t = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                a = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } catch (Exception ignored) {}
            // With no usable tag title, the title comes from the provider's display name, minus
            // its last extension.
            if (t == null || t.trim().isEmpty()) {
                // имя файла без расширения
                try (Cursor cur = context.getContentResolver().query(u,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cur != null && cur.moveToFirst()) {
                        String n = cur.getString(0);
                        int dot = n.lastIndexOf('.');
                        title = dot > 0 ? n.substring(0, dot) : n;
                    }
                }
            } else title = t.trim();
            if (a != null) artist = a.trim();
            if (d != null) dur = Long.parseLong(d);
        } catch (Exception ignored) {
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }

        List<Track> list = added();
        // Duplicates are matched on the URI string. The method returns before writing, so
        // re-adding does not move an entry to the top. Tags are still read before this check.
        for (Track t : list) if (t.uri.equals(u.toString())) return; // уже есть
        // The newest addition goes to index 0, which device() then shows first.
        list.add(0, new Track(u.toString(), title, artist, dur, false));
        JSONArray a = new JSONArray();
        for (Track t : list) a.put(t.json());
        write(addedFile, a.toString());
    }

    // ── плейлисты ──────────────────────────────────────────────────────────

    public List<Playlist> playlists() {
        List<Playlist> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(read(plFile, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // getString and getJSONArray throw on missing keys. That ends the loop, keeping
                // the playlists parsed so far.
                Playlist p = new Playlist(o.getString("id"), o.getString("name"));
                JSONArray t = o.getJSONArray("tracks");
                for (int j = 0; j < t.length(); j++) p.tracks.add(Track.of(t.getJSONObject(j)));
                out.add(p);
            }
        } catch (Exception ignored) {}
        // Favourites is added in memory when absent and reaches disk only with the next save().
        if (out.stream().noneMatch(p -> p.id.equals(FAV)))
            out.add(0, new Playlist(FAV, "Избранное"));
        return out;
    }

    private void save(List<Playlist> list) {
        try {
            JSONArray a = new JSONArray();
            for (Playlist p : list) {
                JSONArray t = new JSONArray();
                for (Track tr : p.tracks) t.put(tr.json());
                // Playlists are stored in list order, so favourites stays at index 0 once it has
                // been saved.
                a.put(new JSONObject().put("id", p.id).put("name", p.name).put("tracks", t));
            }
            write(plFile, a.toString());
        } catch (Exception ignored) {}
    }

    public Playlist playlist(String id) {
        // Reads from disk on each call. The returned object is detached, so editing it changes
        // nothing until a mutator saves.
        for (Playlist p : playlists()) if (p.id.equals(id)) return p;
        return null;
    }

    public String create(String name) {
        List<Playlist> l = playlists();
        // Takes the first 8 hex characters of a random UUID, i.e. its first group.
        String id = java.util.UUID.randomUUID().toString().substring(0, 8);
        l.add(new Playlist(id, name));
        save(l);
        return id;
    }

    public void rename(String id, String name) {
        List<Playlist> l = playlists();
        // An unknown id leaves every name unchanged, and the file is still rewritten.
        for (Playlist p : l) if (p.id.equals(id)) p.name = name;
        save(l);
    }

    public void delete(String id) {
        if (FAV.equals(id)) return;
        List<Playlist> l = playlists();
        l.removeIf(p -> p.id.equals(id));
        save(l);
    }

    public boolean add(String id, Track t) {
        List<Playlist> l = playlists();
        for (Playlist p : l) if (p.id.equals(id)) {
            // A track already in the playlist, matched by URI, returns false without writing
            // anything.
            for (Track x : p.tracks) if (x.uri.equals(t.uri)) return false;
            p.tracks.add(t);
        }
        save(l);
        return true;
    }

    public void remove(String id, String uri) {
        List<Playlist> l = playlists();
        for (Playlist p : l) if (p.id.equals(id))
            p.tracks.removeIf(x -> x.uri.equals(uri));
        save(l);
    }

    public boolean isFav(String uri) {
        // Loads all playlists from disk on every call.
        Playlist f = playlist(FAV);
        if (f != null) for (Track t : f.tracks) if (t.uri.equals(uri)) return true;
        return false;
    }

    public void forget(String uri) {
        List<Playlist> l = playlists();
        // Removes the URI from every playlist, favourites included.
        for (Playlist p : l) p.tracks.removeIf(x -> x.uri.equals(uri));
        save(l);
    }

    /** Обложка трека (встроенная в тег), сжатая под UI. Не по главному потоку. */
    public static Bitmap art(Context c, String uri, int max) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            Uri u = Uri.parse(uri);
            if ("file".equals(u.getScheme())) mmr.setDataSource(u.getPath());
            else mmr.setDataSource(c, u);
            byte[] img = mmr.getEmbeddedPicture();
            if (img == null) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass decodes only the dimensions into outWidth and outHeight, not the
            // pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(img, 0, img.length, o);
            int s = 1;
            while (Math.max(o.outWidth, o.outHeight) / (s * 2) >= max) s *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = s;
            return BitmapFactory.decodeByteArray(img, 0, img.length, opts);
        } catch (Exception e) {
            return null;
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }

    public static String time(long ms) {
        // Integer division drops the milliseconds, and negatives clamp to 0. For example, 3725000
        // gives "1:02:05" and 125000 gives "2:05".
        long s = Math.max(0, ms / 1000);
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    private static String read(File f, String fallback) {
        // A missing or unreadable file yields the fallback, so callers parse a default such as
        // "[]" or "{}".
        try { return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : fallback; }
        catch (Exception e) { return fallback; }
    }

    private static void write(File f, String s) {
        // Writing to a sibling .tmp file and then renaming means the target holds either the old
        // or the new content, not a partial write. On a write failure the old file is left as it
        // was.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(s.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { return; }
        tmp.renameTo(f);
    }
}
