/*
 * Checks three parts of playback under Robolectric: PlayerService.loadState rebuilding a queue
 * from the "player" preferences, the session's activity intent together with the service stopping
 * itself when its task is removed, and PlayerWidget's rendering and click intents. The tests share
 * the application context, and Host.end runs after each one so that a service or activity started
 * by one test does not carry into the next.
 */
package ru.x666.ytloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.session.MediaSession;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 9 and 10: PlayerService's saved state, notification and task removal; the widget. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void end() { Host.end(); }

    @Test public void savedQueueIsRestoredWithItsIndexClamped() {
        // The saved queue has three entries, and the last has no "u" key; the expected size of 2
        // shows that an entry without a uri is dropped. commit rather than apply makes the write
        // finish before loadState reads it.
        app.getSharedPreferences("player", 0).edit()
                .putString("queue", "[{\"u\":\"file:///a.mp3\",\"t\":\"A\",\"a\":\"\"},"
                        + "{\"u\":\"file:///b.mp3\",\"t\":\"B\",\"a\":\"Band\"},{\"t\":\"no uri\"}]")
                .putInt("index", 5).putLong("pos", 4200).commit();
        MediaSession.MediaItemsWithStartPosition s = PlayerService.loadState(app);
        assertEquals(2, s.mediaItems.size());
        assertEquals("file:///b.mp3", s.mediaItems.get(1).localConfiguration.uri.toString());
        assertEquals("Band", s.mediaItems.get(1).mediaMetadata.artist.toString());
        // The saved index 5 lies past both kept items, so it is expected to clamp to 1, the last
        // valid index.
        assertEquals(1, s.startIndex);
        assertEquals(4200, s.startPositionMs);

        app.getSharedPreferences("player", 0).edit().clear().commit();
        // With the preferences cleared there is no queue, and the start index is expected to be
        // C.INDEX_UNSET rather than 0.
        assertEquals(C.INDEX_UNSET, PlayerService.loadState(app).startIndex);
    }

    @Test public void notificationOpensMusicTabAndAnIdleServiceStopsWhenSwipedAway() {
        Ui.launch(true, null);
        // Ui.launch binds the player through Host, so Host.player holds the running service here.
        PlayerService s = Host.player.get();
        // The session activity is a PendingIntent; its shadow returns the wrapped intent, which
        // should open MainActivity on tab 2.
        Intent open = shadowOf(s.getSessions().get(0).getSessionActivity()).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("tab", 0));
        // Nothing is playing, so removing the task is expected to make the service stop itself.
        s.onTaskRemoved(null);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void widgetShowsTheTrackAndSendsKeysToTheSession() {
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates widget_player for a new id and runs the provider's update, so the
        // default title and prompt show before anything is saved.
        int id = w.createWidget(PlayerWidget.class, R.layout.widget_player);
        View v = w.getViewFor(id);
        assertEquals("YT Loader", ((TextView) v.findViewById(R.id.w_title)).getText().toString());
        assertEquals("Нажмите ▶, чтобы слушать", ((TextView) v.findViewById(R.id.w_artist)).getText().toString());

        // The artist is saved empty, and the rendered artist line is expected to fall back to a
        // fixed label. The flag passed to render picks the pause icon when true and the play icon
        // when false.
        PlayerWidget.save(app, "Song", "", true);
        PlayerWidget.render(app, true);
        v = w.getViewFor(id);
        assertEquals("Song", ((TextView) v.findViewById(R.id.w_title)).getText().toString());
        assertEquals("Музыка", ((TextView) v.findViewById(R.id.w_artist)).getText().toString());
        assertEquals(R.drawable.ic_w_pause, icon(v));
        assertEquals(View.VISIBLE, v.findViewById(R.id.w_note).getVisibility());
        PlayerWidget.render(app, false);
        assertEquals(R.drawable.ic_w_play, icon(w.getViewFor(id)));

        // Widget buttons start PlayerService with a media key event, and the next button should
        // carry KEYCODE_MEDIA_NEXT.
        w.getViewFor(id).findViewById(R.id.w_next).performClick();
        Intent key = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), key.getComponent().getClassName());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT,
                ((KeyEvent) key.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        // A tap on the widget root opens the activity on tab 2, the same tab the notification
        // opens.
        w.getViewFor(id).findViewById(R.id.w_root).performClick();
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("tab", 0));
    }

    /**
     * Returns the resource id the play button's drawable was created from, so icons are compared
     * by resource rather than by pixels.
     */
    private static int icon(View v) {
        return shadowOf(((android.widget.ImageView) v.findViewById(R.id.w_play)).getDrawable()).getCreatedFromResId();
    }
}
