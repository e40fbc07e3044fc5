/*
 * Checks settings behavior of MainActivity across restarts; each start builds a new activity over
 * the same application and its shared preferences. It covers custom tunings being dropped after a
 * stored entry is altered, and the non-cancelable dialog shown on the third failed check, whose OK
 * kills the process. It also covers openAppStore choosing between launching an installed app and
 * opening a market page.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.welridex.pipatuner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import tech.welridex.tuner.tuner.console.Console;
import tech.welridex.tuner.tuner.model.TuningPreset;
import tech.welridex.tuner.tuner.settings.AppConfig;
import tech.welridex.tuner.tuner.settings.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity app;

    private Object call(String method, String key, String value) {
        Map<String, Object> args = new HashMap<>();
        args.put(key, value);
        return app.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .invoke("tech.welridex.tuner/method_channel", method, args);
    }

    /**
     * Called twice in one test, this acts as a restart: the new activity reads what the first one
     * stored.
     */
    private void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tamperedHashGivesDefaultList() {
        start();
        TuningPreset preset = new TuningPreset();
        preset.id = "c1";
        AppConfig.getInstance().setCustomTunings(Arrays.asList(preset));
        AppConfig.getInstance().setSortList(Arrays.asList("c1"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tuner_prefs", 0);
        String tunings = "A52E019FB019F5E2A52E019FB019F5E2";
        // Replaces the value under the key held in tunings with the value stored under another
        // key, altering the saved data before the restart.
        prefs.edit().putString(tunings, prefs.getString("379433BBB390131B379433BBB390131B", "")).commit();
        start();
        // After the restart, the custom tuning c1 is gone while the sort list still names it.
        assertEquals("{\"custom_tuning\":[],\"sort_list\":[\"c1\"]}", call("getLastVersionConfig", "", ""));
    }

    @Test
    public void thirdFailedCheckShowsDialogWhoseOkEndsTheApp() throws Exception {
        start();
        // With two failed checks already counted and a refresh pending, the next start makes the
        // third.
        AppConfig.getInstance().setRetryCount(2);
        FeatureFlags.pendingRefresh = true;
        start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s, running main-looper tasks and sleeping 20 ms between passes,
        // because the dialog can take a while to appear.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.canNotConnectToServer), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.pleaseCheckYourNetWork), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled, so OK is the way out of it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK ends the app by killing its own process, which the shadow records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void openAppStoreLaunchesInstalledAppOrOpensMarket() {
        // Registers com.example.a with a launcher activity before the app starts.
        ComponentName main = Console.install("com.example.a");
        start();
        // For an installed package, openAppStore answers false and starts that package's launcher
        // activity.
        assertEquals(false, call("openAppStore", "appStoreUrl", "com.example.a"));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // For a package that is not installed, it answers true and opens the market details page
        // for that id.
        assertEquals(true, call("openAppStore", "appStoreUrl", "com.example.b"));
        assertEquals("market://details?id=com.example.b", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
