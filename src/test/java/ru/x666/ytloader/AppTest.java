package ru.x666.ytloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1–4 and 7: consent, tabs, link badge, files tab, revoke. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @After public void end() { Host.end(); }

    @Test public void firstStartAsksConsentAndLaterStartsSkipIt() {
        MainActivity a = Ui.launch(false, null).get();
        assertFalse(Ui.find(Ui.top(a), "Принять и продолжить").isEnabled());
        Ui.tap(a, "Мне есть 16");
        assertTrue(Ui.find(Ui.top(a), "Принять и продолжить").isEnabled());
        Ui.tap(a, "Принять и продолжить");
        assertTrue(Ui.texts(Ui.top(a)).contains("Купить Premium"));
        assertTrue(Consent.accepted(a));

        MainActivity again = Ui.launch(false, null).get();
        assertTrue(Ui.texts(Ui.top(again)).contains("Купить Premium"));
    }

    @Test public void declineFinishesAndLinksOpenTheTerms() {
        MainActivity a = Ui.launch(false, null).get();
        Ui.tap(a, "Условия использования");
        assertEquals(Consent.TERMS, shadowOf(a).getNextStartedActivity().getDataString());
        Ui.tap(a, "Не принимаю");
        assertTrue(a.isFinishing());
        assertFalse(Consent.accepted(a));
    }

    @Test public void tabsSwitchAndTheTabExtraOpensMusic() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", 2);
        ActivityController<MainActivity> c = Ui.launch(true, i);
        MainActivity a = c.get();
        assertTrue(Ui.texts(Ui.top(a)).contains("＋ Файлы"));
        Ui.tap(a, "Скачать");
        assertFalse(Ui.texts(Ui.top(a)).contains("＋ Файлы"));
        c.newIntent(new Intent(a, MainActivity.class).putExtra("tab", 2));
        Ui.settle();
        assertTrue(Ui.texts(Ui.top(a)).contains("＋ Файлы"));
    }

    @Test public void linkShowsItsPlatform() {
        MainActivity a = Ui.launch(true, null).get();
        EditText link = Ui.field(Ui.top(a));
        link.setText("https://youtu.be/abc");
        assertTrue(Ui.texts(Ui.top(a)).contains("YouTube|"));
        link.setText("https://foo.example/x");
        assertTrue(Ui.texts(Ui.top(a)).contains("Другой сайт|"));
        link.setText("просто текст");
        assertFalse(Ui.texts(Ui.top(a)).contains("Другой сайт"));
    }

    @Test public void filesTabListsDownloadsAndDeletes() throws Exception {
        File dir = Library.downloadsDir(RuntimeEnvironment.getApplication());
        MainActivity a = Ui.launch(true, null).get();
        Ui.tap(a, "Файлы");
        String empty = Ui.texts(Ui.top(a));
        assertFalse(empty.contains("clip.mp4"));

        Files.write(new File(dir, "clip.mp4").toPath(), new byte[3 * 1024 * 1024]);
        Ui.tap(a, "Скачать");
        Ui.tap(a, "Файлы");
        assertTrue(Ui.texts(Ui.top(a)).contains("clip.mp4|MP4 • 3.0 МБ|"));
        Ui.tap(a, "✕");
        Ui.tap(a, "Удалить");
        assertFalse(new File(dir, "clip.mp4").exists());
        assertFalse(Ui.texts(Ui.top(a)).contains("clip.mp4"));
    }

    @Test public void revokeShowsConsentAgain() {
        MainActivity a = Ui.launch(true, null).get();
        Ui.tap(a, "Отозвать согласие");
        assertFalse(Consent.accepted(a));
        assertTrue(Ui.texts(Ui.top(a)).contains("Принять и продолжить"));
        assertNotEquals(View.GONE, Ui.find(Ui.top(a), "Принять и продолжить").getVisibility());
    }
}
