/*
 * Builds thumbnails and short media info for a file given as a URI string. thumb checks an
 * in-memory LRU cache, then JPEG files under the app cache dir, and only then pulls embedded art
 * or a video frame with MediaMetadataRetriever, storing the result in both caches. info fills an
 * Info with extension, size, duration and a quality label. Both go through set to pick the data
 * source, and both swallow extraction errors, returning whatever was filled in so far.
 */
package ru.x666.ytloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

// Миниатюра, длительность и качество медиафайла через MediaMetadataRetriever,
// с кэшем миниатюр на диске и в памяти.
public final class Thumbs {

    /**
     * With the default sizeOf each bitmap counts as one entry, so the cache holds up to 40 bitmaps
     * whatever their size.
     */
    private static final LruCache<String, Bitmap> MEM = new LruCache<>(40);

    public static final class Info {
        public long duration;     // мс, 0 если не известно
        public String quality = ""; // "720p" / "4K" / "320 kbps" / ""
        public String ext = "";
        public long size;

        /**
         * For example ext "mp4", quality "720p" and size 5242880 give "MP4 • 720p • 5.0 МБ"; empty
         * parts are dropped.
         */
        public String meta() {
            StringBuilder s = new StringBuilder(ext.toUpperCase(Locale.ROOT));
            if (!quality.isEmpty()) s.append(" • ").append(quality);
            if (size > 0) s.append(" • ").append(mb(size));
            return s.toString();
        }
    }

    static String mb(long bytes) {
        double m = bytes / (1024.0 * 1024.0);
        // From 100 MB up the value is whole; below that one decimal, so 1572864 bytes gives "1.5
        // МБ".
        if (m >= 100) return String.format(Locale.ROOT, "%.0f МБ", m);
        return String.format(Locale.ROOT, "%.1f МБ", m);
    }

    private static String key(String uri, long size) {
        // The size is part of the key, so the same URI with a new size gets a new thumbnail.
        return Integer.toHexString((uri + "|" + size).hashCode());
    }

    public static Bitmap thumb(Context c, String uri, long size) {
        String k = key(uri, size);
        Bitmap hit = MEM.get(k);
        if (hit != null) return hit;

        File dir = new File(c.getCacheDir(), "thumbs");
        dir.mkdirs();
        File f = new File(dir, k + ".jpg");
        if (f.exists()) {
            Bitmap b = BitmapFactory.decodeFile(f.getPath());
            // A cache file that fails to decode falls through to regeneration, which overwrites
            // it.
            if (b != null) {
                MEM.put(k, b);
                return b;
            }
        }
        Bitmap out = null;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            set(c, r, uri);
            byte[] art = r.getEmbeddedPicture();
            if (art != null) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Halves each side of the embedded picture while decoding, to save memory before
                // scaling.
                o.inSampleSize = 2;
                out = BitmapFactory.decodeByteArray(art, 0, art.length, o);
            }
            if (out == null) {
                // 1_000_000 is in microseconds, so this takes the sync frame nearest to one
                // second.
                out = r.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            if (out != null) {
                int tw = 320;
                // Width is fixed at 320 and height keeps the aspect ratio: 1280x720 becomes
                // 320x180; Math.max keeps both values at least 1.
                int th = Math.max(1, out.getHeight() * tw / Math.max(1, out.getWidth()));
                out = Bitmap.createScaledBitmap(out, tw, th, true);
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    out.compress(Bitmap.CompressFormat.JPEG, 82, fos);
                }
                MEM.put(k, out);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
        // Null when neither art nor a frame was found; if writing the JPEG fails, the scaled
        // bitmap is still returned but not kept in memory.
        return out;
    }

    public static Info info(Context c, String uri, String name, long size) {
        Info i = new Info();
        int dot = name.lastIndexOf('.');
        // dot > 0 gives names like ".nomedia" or names without a dot an empty extension.
        i.ext = dot > 0 ? name.substring(dot + 1) : "";
        i.size = size;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            set(c, r, uri);
            String dur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A value that does not parse throws and skips the quality lookup.
            if (dur != null) i.duration = Long.parseLong(dur);
            String h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (h != null && w != null) {
                // The smaller side is used so portrait video is labeled the same: 1080x1920 gives
                // "1080p", and 2160 or more gives "4K".
                int mn = Math.min(Integer.parseInt(h), Integer.parseInt(w));
                i.quality = mn >= 2000 ? "4K" : mn + "p";
            } else {
                // Without video dimensions the file is treated as audio and labeled by bitrate.
                String br = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                if (br != null) {
                    int kbps = Math.round(Integer.parseInt(br) / 1000f);
                    int[] std = {96, 128, 160, 192, 256, 320};
                    // Snaps to a standard rate within 12 kbps: 317 becomes 320, 140 becomes 128,
                    // while 110 stays 110.
                    for (int s : std) if (Math.abs(s - kbps) <= 12) kbps = s;
                    i.quality = kbps + " kbps";
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
        return i;
    }

    private static void set(Context c, MediaMetadataRetriever r, String uri) throws Exception {
        Uri u = Uri.parse(uri);
        // Plain file URIs are opened by path; any other scheme goes through the Context.
        if ("file".equals(u.getScheme())) r.setDataSource(u.getPath());
        else r.setDataSource(c, u);
    }
}
