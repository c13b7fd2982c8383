package ru.x666.ytloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.ViewConfiguration;
import java.io.File;
import java.util.concurrent.TimeUnit;
import androidx.media3.session.MediaSessionService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the system does for the app under Robolectric: binds MediaController to PlayerService,
 * hands it started media keys, plays audio in time and serves picked documents.
 */
final class Host {
    static ServiceController<PlayerService> player;

    static ServiceController<PlayerService> bindPlayer() {
        end();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(app, PlayerService.class);
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn);
        player = Robolectric.buildService(PlayerService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn,
                player.get().onBind(bind));
        return player;
    }

    /**
     * Hands the service the intents started for it, such as the widget's media keys, then lets the
     * time between two taps pass: Media3 holds a play/pause key for the double-tap timeout.
     */
    static void deliverStarts() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            player.get().onStartCommand(i, 0, 1);
        // A frame at a time, and each thread handles what is due, so the player keeps pace.
        for (int t = 0; t < ViewConfiguration.getDoubleTapTimeout(); t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }

    /** Ends the service, as when the app's process ends; Media3 allows one session per id. */
    static void end() {
        if (player != null) player.destroy();
        player = null;
    }

    /**
     * A phone's audio output plays in time: its head moves with the clock while it plays and never
     * passes what was written. Robolectric's own counts each written frame as played at once.
     */
    @Implements(AudioTrack.class)
    public static final class PacedAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long head, at;
        private boolean playing;

        private long head() {
            long now = SystemClock.uptimeMillis();
            if (playing) head = Math.min(super.getPlaybackHeadPosition(), head + (now - at) * track.getSampleRate() / 1000);
            at = now;
            return head;
        }

        @Implementation @Override protected int getPlaybackHeadPosition() { return (int) head(); }

        @Implementation @Override protected void play() { head(); super.play(); playing = true; }

        @Implementation protected void pause() {
            head();
            playing = false;
            Shadow.directlyOn(track, AudioTrack.class, "pause");
        }

        @Implementation @Override protected void flush() { super.flush(); head = 0; }
    }

    /** The system picker's documents: content://host.documents/PATH with its name and bytes. */
    static Uri document(File f) {
        if (documents == null) documents = Robolectric.setupContentProvider(Documents.class, "host.documents");
        return Uri.parse("content://host.documents" + f.getAbsolutePath());
    }

    private static Documents documents;

    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            File f = new File(u.getPath());
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(u.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri u) { return "audio/*"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
