package ru.x666.ytloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import androidx.media3.session.MediaSessionService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the system does for the app under Robolectric: binds MediaController to PlayerService. */
final class Host {
    static ServiceController<PlayerService> player;

    static ServiceController<PlayerService> bindPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(app, PlayerService.class);
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn);
        player = Robolectric.buildService(PlayerService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn,
                player.get().onBind(bind));
        return player;
    }
}
