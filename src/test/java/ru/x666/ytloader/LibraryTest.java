package ru.x666.ytloader;

import static org.junit.Assert.*;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the music tab and the link field rest on: Library and Platforms. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void downloadedListsMediaNewestFirstWithNameTitles() throws Exception {
        File dir = Library.downloadsDir(app);
        String[] names = {"old.MP3", "a.b.webm", "notes.txt", ".hidden.mp3"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            f.createNewFile();
            f.setLastModified(1_000_000L * (i + 1));
        }
        List<Library.Track> t = new Library(app).downloaded();
        assertEquals(3, t.size());
        assertEquals(".hidden", t.get(0).title);
        assertEquals("a.b", t.get(1).title);
        assertTrue(t.get(1).video);
        assertEquals("old", t.get(2).title);
        assertFalse(t.get(2).video);
    }

    @Test public void playlistsKeepFavouritesAndRefuseDuplicates() {
        Library lib = new Library(app);
        assertEquals("Избранное", lib.playlists().get(0).name);
        String id = lib.create("Road");
        Library.Track t = new Library.Track("file:///x.mp3", "X", "", 0, false);
        assertTrue(lib.add(id, t));
        assertFalse(lib.add(id, t));
        lib.add("fav", t);
        lib.delete("fav");
        assertTrue(lib.isFav(t.uri));
        lib.rename(id, "Trip");
        assertEquals("Trip", lib.playlist(id).name);
        lib.forget(t.uri);
        assertTrue(lib.playlist(id).tracks.isEmpty());
        assertFalse(lib.isFav(t.uri));
        lib.delete(id);
        assertNull(lib.playlist(id));

        android.net.Uri picked = Host.document(new File(app.getCacheDir(), "p.mp3"));
        lib.addFile(picked);
        lib.addFile(picked);
        assertEquals(1, lib.added().size());
    }

    @Test public void thumbsInfoNamesFormatQualityAndSize() {
        ShadowMediaMetadataRetriever.addMetadata("/v.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata("/v.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata("/k.webm", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "2160");
        ShadowMediaMetadataRetriever.addMetadata("/k.webm", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "3840");
        ShadowMediaMetadataRetriever.addMetadata("/s.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "190000");
        assertEquals("MP4 • 1080p • 3.0 МБ", Thumbs.info(app, "file:///v.mp4", "v.mp4", 3 << 20).meta());
        assertEquals("WEBM • 4K • 150 МБ", Thumbs.info(app, "file:///k.webm", "k.webm", 150L << 20).meta());
        assertEquals("MP3 • 192 kbps", Thumbs.info(app, "file:///s.mp3", "s.mp3", 0).meta());
        assertEquals("", Thumbs.info(app, "file:///x", ".x", 0).meta());
    }

    @Test public void timeAndPlatformRules() {
        assertEquals("2:05", Library.time(125_000));
        assertEquals("1:02:05", Library.time(3_725_000));
        assertEquals("0:00", Library.time(-5));
        assertEquals("youtube", Platforms.detect("HTTPS://M.YOUTUBE.COM/watch?v=1").key);
        assertEquals("vk", Platforms.detect("https://vkvideo.ru/v1").key);
        assertSame(Platforms.OTHER, Platforms.detect("http://notyoutube.example/"));
        assertNull(Platforms.detect("youtube.com/watch"));
        assertSame(Platforms.OTHER, Platforms.byKey("other"));
        assertNull(Platforms.byKey("nope"));
    }
}
