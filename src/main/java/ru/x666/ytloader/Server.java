package ru.x666.ytloader;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

/** Identity that the premium API knows this installation by. */
final class Server {
    private Server() {}

    /** A random id made on first use and kept in the "server" preferences. */
    static synchronized String installId(Context c) {
        SharedPreferences sp = c.getSharedPreferences("server", Context.MODE_PRIVATE);
        String id = sp.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("install_id", id).apply();
        }
        return id;
    }
}
