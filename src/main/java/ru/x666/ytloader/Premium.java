/*
 * Keeps the last known premium status as JSON in private shared preferences named "premium" and
 * talks to a remote JSON API to refresh that status or to start a purchase. refresh and buy each
 * do one POST on a new background thread, then report back on the UI thread through Done. On
 * failure the callback gets the cached status plus the error message. buy also sets a "pending"
 * flag, which pending reads and clearPending resets.
 */
package ru.x666.ytloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Premium {

    /**
     * Called on the UI thread: with a status and a null error on success, or with the cached
     * status and the exception message on failure.
     */
    public interface Done {
        void ok(JSONObject status, String error);
    }

    /**
     * Gives an empty object when nothing is stored or the stored text does not parse, so callers
     * can use opt getters without null checks.
     */
    public static JSONObject cached(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences("premium", Context.MODE_PRIVATE)
                    .getString("s", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static boolean active(Context context) {
        JSONObject s = cached(context);
        // "until" is taken as seconds and turned into milliseconds, so an until of 60 becomes
        // 60000; a missing until reads as 0 and makes the result false.
        return s.optBoolean("active") && s.optLong("until") * 1000L > System.currentTimeMillis();
    }

    static void save(Context context, JSONObject status) {
        // A null status leaves the previous cache in place; apply writes in the background.
        if (status != null) {
            context.getSharedPreferences("premium", Context.MODE_PRIVATE)
                    .edit().putString("s", status.toString()).apply();
        }
    }

    public static void refresh(final Activity activity, final Done done) {
        new Thread(() -> {
            try {
                JSONObject status = post("/v1/premium/status",
                        new JSONObject().put("install_id", Server.installId(activity)));
                save(activity, status);
                activity.runOnUiThread(() -> done.ok(status, null));
            } catch (final Exception e) {
                // On failure the cache is left untouched and the callback still runs.
                activity.runOnUiThread(() -> done.ok(cached(activity), e.getMessage()));
            }
        }).start();
    }

    public static void buy(final Activity activity, final Done done) {
        new Thread(() -> {
            try {
                JSONObject created = post("/v1/premium/create",
                        new JSONObject().put("install_id", Server.installId(activity)));
                // getString throws if the reply has no "url", which takes the error path before
                // the pending flag is set.
                final String url = created.getString("url");
                activity.getSharedPreferences("premium", Context.MODE_PRIVATE)
                        .edit().putBoolean("pending", true).apply();
                activity.runOnUiThread(() -> {
                    try {
                        // A missing handler for the URL is swallowed, so the callback below still
                        // fires.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {
                    }
                    // buy itself never changes the cached status, so this is the status from
                    // before the purchase.
                    done.ok(cached(activity), null);
                });
            } catch (final Exception e) {
                activity.runOnUiThread(() -> done.ok(cached(activity), e.getMessage()));
            }
        }).start();
    }

    static boolean pending(Context context) {
        return context.getSharedPreferences("premium", Context.MODE_PRIVATE)
                .getBoolean("pending", false);
    }

    static void clearPending(Context context) {
        context.getSharedPreferences("premium", Context.MODE_PRIVATE)
                .edit().putBoolean("pending", false).apply();
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("ytloader.api", "https://api.example") + path).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(25000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Error replies are read from the error stream, which can be null; then the body stays
        // empty.
        InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (is != null) {
            try (InputStream in = is) {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                }
            }
        }
        // An empty body becomes an empty object; a body that is not JSON throws JSONException.
        JSONObject o = out.size() > 0
                ? new JSONObject(out.toString(StandardCharsets.UTF_8.name()))
                : new JSONObject();
        // Any code other than 200 throws, using "error", else "detail", else a fixed fallback as
        // the message.
        if (code != 200) {
            throw new Exception(o.optString("error", o.optString("detail", "Сервер недоступен")));
        }
        return o;
    }
}
