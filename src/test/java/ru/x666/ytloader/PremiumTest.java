/*
 * Exercises Premium against HTTP servers on a free local port: BillingStub for the purchase flow,
 * and a small server from replies that answers with whatever status and body the test last set.
 * The app finds the server through the ytloader.api system property, which end clears after
 * stopping Host and the server. The tests cover opening the payment page and clearing the pending
 * flag on resume, turning error replies into toasts while keeping the cached state, and the cached
 * expiry deciding whether ads show.
 */
package ru.x666.ytloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import billing.BillingStub;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 5 against the billing stand-in and a test server; job 6's "no ads while premium". */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * The server in use, stopped in end; it stays null when a test starts none.
     */
    private HttpServer server;
    /**
     * code and reply are read on the server's thread when each request arrives, so a test changes
     * them between taps to set the next answer.
     */
    private int code;
    private String reply;

    @After public void end() {
        Host.end();
        if (server != null) server.stop(0);
        System.clearProperty("ytloader.api");
    }

    private void api(HttpServer s) {
        server = s;
        // Port 0 passed at creation lets the system choose a free port; the real one is read back
        // from the bound address.
        System.setProperty("ytloader.api", "http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Answers every call with the code and body the test sets. */
    private void replies() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            // sendResponseHeaders takes -1 to mean no body, so an empty reply sends only the
            // status; a length of 0 would mean chunked encoding instead.
            x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            if (b.length > 0) x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        api(s);
    }

    @Test public void buyOpensPaymentAndResumeClearsPending() throws Exception {
        api(BillingStub.start(0));
        ActivityController<MainActivity> c = Ui.launch(true, null);
        MainActivity a = c.get();
        // The cache already has an "active" key right after launch, so the status check ran at
        // startup against the billing server.
        assertTrue(Premium.cached(a).has("active"));
        assertTrue(Ui.texts(Ui.top(a)).contains("Не активна — реклама включена"));
        Ui.tap(a, "Купить Premium");
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The browser intent goes to /pay with this install's id. The pause, stop, restart and
        // resume sequence then mirrors coming back from the browser, and settle lets the refresh
        // finish before pending is checked.
        assertEquals("/pay", pay.getData().getPath());
        assertEquals(Server.installId(a), pay.getData().getQueryParameter("install_id"));
        assertTrue(Premium.pending(a));
        c.pause().stop().restart().resume();
        Ui.settle();
        assertFalse(Premium.pending(a));
    }

    @Test public void errorsShowTheirMessageAndKeepTheCache() throws Exception {
        replies();
        // The expiry is in seconds since the epoch and one hour ahead, so the cached state counts
        // as active for the whole test.
        long until = System.currentTimeMillis() / 1000 + 3600;
        Premium.save(RuntimeEnvironment.getApplication(), new JSONObject().put("active", true).put("until", until));
        code = 400;
        reply = "{\"error\":\"Нет оплаты\"}";
        MainActivity a = Ui.launch(true, null).get();
        // The launch itself calls the server, and the "error" field of the 400 reply becomes the
        // toast.
        assertEquals("Нет оплаты", ShadowToast.getTextOfLatestToast());
        code = 404;
        // A 404 carries its text in "detail", which the test expects to be shown as well, with no
        // purchase left pending.
        reply = "{\"detail\":\"Не найдено\"}";
        Ui.tap(a, "Купить Premium");
        assertEquals("Не найдено", ShadowToast.getTextOfLatestToast());
        assertFalse(Premium.pending(a));
        code = 502;
        // An empty 502 has no message of its own, so a fixed unavailable text is expected.
        reply = "";
        Ui.tap(a, "Купить Premium");
        assertEquals("Сервер недоступен", ShadowToast.getTextOfLatestToast());
        code = 200;
        // A 200 whose JSON has no payment url neither starts an activity nor marks a purchase
        // pending.
        reply = "{}";
        Ui.tap(a, "Купить Premium");
        assertFalse("no url, no purchase", Premium.pending(a));
        assertNull(shadowOf(a).getNextStartedActivity());
        reply = "<html>";
        // Only the number of toasts is compared here, since the test fixes no text for a body that
        // is not JSON.
        int toasts = ShadowToast.shownToastCount();
        Ui.tap(a, "Купить Premium");
        assertEquals("a reply that is not JSON is an error", toasts + 1, ShadowToast.shownToastCount());
        assertFalse(Premium.pending(a));
        // After all these failures the cached expiry is unchanged and the screen still shows
        // premium as active.
        assertEquals(until, Premium.cached(a).getLong("until"));
        assertTrue(Ui.texts(Ui.top(a)).contains("Активна|"));
    }

    @Test public void activeUntilItsTimeAndNoAdsMeanwhile() throws Exception {
        replies();
        code = 200;
        // The server reports active, but with an expiry a minute in the past, so premium should
        // count as inactive. The ads preferences hold Ads.DEMO so that an ad label can actually
        // appear.
        reply = new JSONObject().put("active", true).put("until", System.currentTimeMillis() / 1000 - 60).toString();
        RuntimeEnvironment.getApplication().getSharedPreferences("ads", 0).edit().putString("cfg", Ads.DEMO).commit();
        MainActivity a = Ui.launch(true, null).get();
        assertFalse(Premium.active(a));
        assertTrue(Ui.texts(a.getWindow().getDecorView()).contains("Реклама"));
        // The first activity is closed before the second launch.
        Host.end();

        reply = new JSONObject().put("active", true).put("until", System.currentTimeMillis() / 1000 + 3600).toString();
        // Saving a one-hour expiry directly makes the paid state known before launch, so no ad
        // label should appear.
        Premium.save(a, new JSONObject(reply));
        MainActivity paid = Ui.launch(true, null).get();
        assertTrue(Premium.active(paid));
        assertFalse(Ui.texts(paid.getWindow().getDecorView()).contains("Реклама"));
        assertTrue(Ui.texts(paid.getWindow().getDecorView()).contains("Активна|"));
    }
}
