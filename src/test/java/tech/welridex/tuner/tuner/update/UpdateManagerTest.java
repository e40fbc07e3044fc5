/*
 * Tests UpdateManager's download against a local HttpServer that serves a fixed random 50000-byte
 * body on every path except /404. A download whose MD5 matches must start an install intent for
 * the cached APK through the file provider. A wrong MD5 must start none, and a 404 must post the
 * downloadFail notification. start() retries until hits shows the server got a new request, and
 * poll() idles the main looper until a result appears or 5 s pass.
 */
package tech.welridex.tuner.tuner.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.welridex.pipatuner.R;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * Atomic because the server's thread counts requests while the test thread reads the count.
     */
    private final AtomicInteger hits = new AtomicInteger();

    // UpdateManager ignores a start while a run is on, so retry until the server sees the new request
    private void start(String url, String md5) throws Exception {
        // n is taken before the first try, so any new request ends the loop, even the one the
        // first call made.
        int n = hits.get();
        for (long end = System.currentTimeMillis() + 5000; hits.get() == n && System.currentTimeMillis() < end; Thread.sleep(10)) {
            UpdateManager.getInstance().startDownload(url, md5, null);
        }
    }

    private static <T> T poll(Callable<T> c) throws Exception {
        T t;
        // Returns null if nothing shows within 5 s. The looper is idled each round so that work
        // posted to the main thread can run.
        for (long end = System.currentTimeMillis() + 5000; (t = c.call()) == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        return t;
    }

    @Test
    public void installsOnlyWhatMatchesItsMd5AndNotifiesAFailedDownload() throws Exception {
        byte[] body = new byte[50000];
        new Random(1).nextBytes(body);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            boolean ok = !ex.getRequestURI().getPath().equals("/404");
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            if (ok) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateManager.getInstance().setContext(activity);
        // BigInteger drops leading zeros, so %032x pads the hex back to the 32 digits of an MD5.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));

        start(url, md5);
        Intent install = poll(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.welridex.pipatuner.fileprovider/apk/" + md5 + ".apk", install.getDataString());
        assertTrue(new File(activity.getExternalCacheDir(), md5 + ".apk").isFile());

        // Of the two downloads below, only one install may start, and its URI must not carry the
        // wrong MD5.
        String wrong = "0123456789abcdef0123456789abcdef";
        start(url, wrong);
        start(url, "");
        String uri = poll(() -> shadowOf(activity).getNextStartedActivity()).getDataString();
        assertTrue(uri, uri.startsWith("content://com.welridex.pipatuner.fileprovider/apk/") && !uri.contains(wrong));
        assertNull(shadowOf(activity).getNextStartedActivity());

        start(url + "404", "");
        NotificationManager notes = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String failed = activity.getString(R.string.downloadFail);
        assertNotNull(poll(() -> {
            // Waits until notification id 1011 carries the downloadFail text.
            Notification n = shadowOf(notes).getNotification(1011);
            return n != null && failed.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT)) ? n : null;
        }));
        server.stop(0);
    }
}
