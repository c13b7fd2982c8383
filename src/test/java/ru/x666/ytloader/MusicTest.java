package ru.x666.ytloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import androidx.media3.common.Player;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8–10: the music tab, playing through PlayerService, the widget's keys. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void end() { Host.end(); }

    /** A second of 8 kHz mono 16-bit silence. */
    static File wav(String name) throws Exception {
        File f = new File(app().getCacheDir(), name);
        int n = 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
        return f;
    }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private MainActivity music() {
        return Ui.launch(true, new Intent(app, MainActivity.class).putExtra("tab", 2)).get();
    }

    private static void pick(Activity a, File... files) {
        Ui.tap(a, "＋ Файлы");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("", Host.document(files[0])));
        for (int i = 1; i < files.length; i++) data.getClipData().addItem(new ClipData.Item(Host.document(files[i])));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
        Ui.settle();
    }

    @Test public void pickedFilesPlayThroughPlayerServiceAndTheWidgetPausesAndSkips() throws Exception {
        MainActivity a = music();
        Ui.tap(a, "С телефона");
        Ui.tap(a, "Разрешить");
        shadowOf(a).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        a.onRequestPermissionsResult(702, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, new int[]{0});
        Ui.settle();
        pick(a, wav("one.wav"), wav("two.wav"));
        assertEquals("Добавлено: 2", ShadowToast.getTextOfLatestToast());
        Ui.tap(a, "two");
        Player p = Host.player.get().getSessions().get(0).getPlayer();
        assertTrue(p.getCurrentMediaItem().mediaId.endsWith("/two.wav"));
        assertNull(p.getPlayerError());
        assertTrue(app.getSharedPreferences("player", 0).getString("queue", "").contains("one.wav"));
        assertEquals("two", app.getSharedPreferences("widget", 0).getString("title", null));

        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(app));
        int id = w.createWidget(PlayerWidget.class, R.layout.widget_player);
        assertTrue(p.getPlayWhenReady());
        w.getViewFor(id).findViewById(R.id.w_play).performClick();
        Ui.settle();
        Host.deliverStarts();
        Ui.settle();
        assertFalse(p.getPlayWhenReady());
        w.getViewFor(id).findViewById(R.id.w_next).performClick();
        Host.deliverStarts();
        Ui.settle();
        assertTrue(p.getCurrentMediaItem().mediaId.endsWith("/one.wav"));
        assertEquals("one", ((android.widget.TextView) w.getViewFor(id).findViewById(R.id.w_title)).getText().toString());
    }

    @Test public void closingTheScreenStopsTheMiniPlayerTicker() {
        Ui.launch(true, new Intent(app, MainActivity.class).putExtra("tab", 2))
                .pause().stop().destroy();
        Host.end();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test public void deniedAccessKeepsThePermissionCard() {
        MainActivity a = music();
        Ui.tap(a, "С телефона");
        a.onRequestPermissionsResult(702, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, new int[]{-1});
        Ui.settle();
        assertEquals("Без разрешения можно добавлять файлы кнопкой «＋ Файлы»", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.texts(Ui.top(a)).contains("Доступ к музыке на телефоне"));
    }

    @Test public void playlistsSearchShareAndDelete() throws Exception {
        File song = new File(Library.downloadsDir(app), "song.mp3");
        new FileOutputStream(song).close();
        wav("x.wav").renameTo(new File(Library.downloadsDir(app), "beat.m4a"));
        MainActivity a = music();
        Ui.field(Ui.top(a)).setText("BEA");
        Ui.settle();
        assertFalse(Ui.texts(Ui.top(a)).contains("song|"));
        assertTrue(Ui.texts(Ui.top(a)).contains("beat|"));
        Ui.field(Ui.top(a)).setText("");
        Ui.settle();

        Ui.tap(a, "Плейлисты");
        Ui.tap(a, "Новый плейлист");
        Ui.field(Ui.top(a)).setText("Road");
        Ui.tap(a, "Сохранить");
        Ui.tap(a, "Скачанные");
        Ui.tap(a, "⋯");
        Ui.tap(a, "В плейлист");
        Ui.tap(a, "Road");
        assertEquals("Добавлено в «Road»", ShadowToast.getTextOfLatestToast());
        Ui.tap(a, "⋯");
        Ui.tap(a, "В избранное");
        Library lib = new Library(app);
        String road = lib.playlists().get(1).id;
        assertEquals(1, lib.playlist(road).tracks.size());
        assertTrue(lib.isFav(lib.playlist(road).tracks.get(0).uri));

        Ui.tap(a, "⋯");
        Ui.tap(a, "Поделиться");
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.x666.ytloader.files", shared.getAuthority());
        app.getContentResolver().openInputStream(shared).close();

        Ui.tap(a, "⋯");
        Ui.tap(a, "Удалить файл");
        Ui.tap(a, "Удалить");
        assertEquals(1, Library.downloadsDir(app).list().length);
        assertTrue(lib.playlist(road).tracks.isEmpty());
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
        assertFalse(Ui.texts(Ui.top(a)).contains("beat|"));
    }
}
