/*
 * Tests SplashAd under Robolectric. Each show() inflates the splash_ad layout into a plain
 * activity, shows a splash from a config string and records the callbacks as "failed" or
 * "dismissed" in calls. idle() drives the main looper in step with the wall clock and shares last
 * with the tests, so countdowns timed in real milliseconds behave as they would on a device. The
 * tests check that bad configs fail exactly once and hide the root, that the skip countdown ends
 * in one dismissal, and how an image click acts and reports for each tp.
 */
package tech.welridex.tuner.tuner.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.net.EventReporter;

import com.welridex.pipatuner.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tech.welridex.tuner.tuner.console.Console;
import tech.welridex.tuner.tuner.settings.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();
    private View root;
    private TextView skip;
    /**
     * The wall-clock time the looper has been idled up to. Only idle() moves it, so looper time
     * stays in step with real time across calls.
     */
    private long last = System.currentTimeMillis();

    /** Shows the splash of this config in the activity, as its caller would; with an image, waits for it. */
    private void show(String config, boolean image) throws Exception {
        calls.clear();
        root = activity.getLayoutInflater().inflate(R.layout.splash_ad, null);
        activity.setContentView(root);
        skip = root.findViewById(R.id.skipButton);
        new SplashAd(activity, config, new SplashCallback() {
            public void onAdFailed() { calls.add("failed"); }
            public void onADDismissed() { calls.add("dismissed"); }
        }).show(new SplashAd.SplashViews(root));
        // With an image, done means the skip button is visible; without one, any callback. The
        // waits are 5 s and 3 s.
        idle(image ? 5000 : 3000, () -> image ? skip.getVisibility() == View.VISIBLE : !calls.isEmpty());
    }

    /** Runs the main looper in step with real time until done or the deadline. */
    private void idle(long ms, BooleanSupplier done) throws Exception {
        for (long end = last + ms; !done.getAsBoolean() && last < end; Thread.sleep(5)) {
            long now = System.currentTimeMillis();
            // Idles by exactly the real time since the last step, so delayed tasks run about when
            // they would on a device. The deadline counts from last, not from now.
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    private String png() throws Exception {
        File file = new File(activity.getCacheDir(), "ad.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40x30 bitmap saved as PNG gives the splash a real image file to load.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void failsOnceWithoutIdConfigOrImage() throws Exception {
        // The three configs are one with no id, an empty config, and an id whose image file does
        // not exist.
        for (String config : new String[] {"{bg:'x.png'}", "", "{id:'1',bg:'/none.png'}"}) {
            show(config, false);
            // Six more seconds let any second callback arrive before the test checks that there
            // was only one.
            shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
            assertEquals(config, "[failed]", calls.toString());
            assertEquals(View.GONE, root.getVisibility());
        }
    }

    @Test
    public void countsDownToOneDismissalOrSkips() throws Exception {
        String config = "{id:'1',bg:'" + png() + "'}";
        show(config, true);
        assertEquals("Skip 5", skip.getText().toString());
        long shown = last;
        idle(8000, () -> !calls.isEmpty());
        // More than 4 s of real time must pass between the image showing and the dismissal.
        assertTrue(last - shown > 4000);
        assertEquals("[dismissed]", calls.toString());
        assertEquals("Skip 1", skip.getText().toString());
        assertEquals(View.GONE, root.getVisibility());
        show(config, true);
        // Two clicks and 300 ms more must still give only one dismissal.
        skip.performClick();
        skip.performClick();
        idle(300, () -> false);
        assertEquals("[dismissed]", calls.toString());
    }

    @Test
    public void clickActsByTypeAndReports() throws Exception {
        Console.install("com.x");
        String[][] cases = {{"1", "https://w", "", "WA;S.contentUrl=https%3A%2F%2Fw;end"},
                {"2", "com.x", "", "component=com.x/.Main;end"}, {"2", "com.y", "", "market://details?id=com.y"},
                {"5", "gh_1", "", "-"}, {"6", "https://b", "openInApp", "-"}, {"6", "https://b", "openInBrowser", "https://b"},
                {"7", "https://j", "openInBrowser", "-"}, {"7", "https://j", "openInApp", "https://j"}};
        String png = png();
        for (String[] c : cases) {
            FeatureFlags.openInBrowser = c[2].equals("openInBrowser");
            FeatureFlags.openInApp = c[2].equals("openInApp");
            EventReporter.reports.clear();
            show("{id:'7',tp:'" + c[0] + "',du:'" + c[1] + "',bg:'" + png + "'}", true);
            root.findViewById(R.id.splashAdImageView).performClick();
            // Skip ends the splash, so idle stops at the callback rather than running to the 500
            // ms deadline.
            skip.performClick();
            idle(500, () -> !calls.isEmpty());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertTrue(c[0], (started == null ? "-" : started.toUri(0)).endsWith(c[3]));
            // Each click must give exactly one report, 3:7, for ad id 7.
            assertEquals("[3:7]", EventReporter.reports.toString());
        }
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("sendReq")));
    }
}
