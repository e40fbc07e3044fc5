/*
 * Runs MainActivity as a JUnit test under Robolectric and drives it from standard input, acting as
 * the Dart side of its method channel. A daemon thread queues input lines while the test thread
 * keeps the main looper's clock in step with real time, so timers and posted work fire roughly
 * when they would on a device. Set-up lines change static ad, no-fill and flag state or the
 * installed packages before the next launch. Every other line starts the app if needed and is sent
 * as a method call; replies, channel messages, dialogs, torch, vibration and started activities
 * are printed.
 */
package tech.welridex.tuner.tuner.console;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Vibrator;

import app.ads.remote.config.AdConfig;

import com.alibaba.fastjson.JSON;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;


import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import tech.welridex.tuner.tuner.MainActivity;
import tech.welridex.tuner.tuner.settings.FeatureFlags;

/**
 * Part of the Flutter stand-in: runs MainActivity under Robolectric and plays its Dart side.
 * Each input line is a method name, optionally followed by its arguments as one JSON object, and
 * is sent on the method channel; "wait N" lets the app run N ms. The app's messages are printed.
 * -Dmic=file.wav (16-bit PCM) is the microphone.
 */
public class Console {

    static final String METHODS = "tech.welridex.tuner/method_channel";
    /**
     * A separate String object compared by identity, so a typed line reading end does not end
     * input; only the reader thread's own marker ends the run.
     */
    static final String END = new String("end");

    public static void main(String[] args) {
        // Running App through JUnitCore gives it the Robolectric runner and its Android
        // environment; on failure, the trace is printed and the exit status is 1.
        Result result = JUnitCore.runClasses(App.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {

        private ShadowLooper looper;
        private long last;
        private ActivityController<MainActivity> app;
        private AlertDialog dialog;
        private boolean torch, vibrating;

        @Test
        public void run() throws Exception {
            String mic = System.getProperty("mic", "");
            if (!mic.isEmpty()) {
                // The whole file is read once and shared by every source built from it.
                byte[] wav = Files.readAllBytes(Paths.get(mic));
                // The provider is asked on every read: one source a record keeps its place.
                Map<AudioRecord, Wav> sources = new HashMap<>();
                ShadowAudioRecord.setSourceProvider(record ->
                        sources.computeIfAbsent(record, r -> new Wav(wav, r.getSampleRate())));
            }
            // Both permissions are granted up front, so the app finds microphone and camera access
            // already allowed.
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
            looper = shadowOf(Looper.getMainLooper());
            last = System.currentTimeMillis();
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            // Reading stdin blocks, so it runs on its own thread and the main loop stays free to
            // idle the looper.
            Thread reader = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // At end of input or on a read error, the END marker is queued, which makes the
                // loop return.
                lines.add(END);
            });
            // As a daemon, the reader does not keep the JVM alive once the test returns.
            reader.setDaemon(true);
            reader.start();

            while (true) {
                idle();
                // Polling for only 5 ms keeps idle() running often while no input arrives.
                String line = lines.poll(5, TimeUnit.MILLISECONDS);
                if (line == END) {
                    return;
                }
                if (line == null || line.trim().isEmpty()) {
                    continue;
                }
                String[] parts = line.trim().split("\\s+", 2);
                // Set-up lines are handled before any launch, so they take effect at the next
                // start.
                if (setUp(parts)) {
                    continue;
                }
                // The first line that is not a set-up line launches the app, including after a
                // restart.
                if (app == null) {
                    start();
                }
                if (parts[0].equals("wait")) {
                    // wait N keeps idling for N real milliseconds, e.g. wait 1500 lets about 1.5 s
                    // of timers fire and their messages print.
                    long end = System.currentTimeMillis() + Long.parseLong(parts[1].trim());
                    while (System.currentTimeMillis() < end) {
                        idle();
                        Thread.sleep(5);
                    }
                    continue;
                }
                Object reply;
                try {
                    Map<String, Object> arguments = new HashMap<>();
                    if (parts.length > 1) {
                        // Flutter delivers whole numbers as Integer (Long when big), others as Double.
                        JSON.parseObject(parts[1]).forEach((k, v) -> arguments.put(k,
                                v instanceof BigDecimal ? ((BigDecimal) v).doubleValue() : v));
                    }
                    reply = app.get().getFlutterEngine().getDartExecutor().getBinaryMessenger()
                            .invoke(METHODS, parts[0], arguments);
                } catch (RuntimeException e) {
                    // A failing call is printed as its exception and the loop goes on; exceptions
                    // from set-up lines are not caught here and end the run.
                    reply = e;
                }
                // For example, a true reply to initTuner prints "<- initTuner: true".
                System.out.println("<- " + parts[0] + ": " + reply);
            }
        }

        /**
         * The lines that set up the next start, which comes with the first other line: "ads JSON"
         * (the ad server's config), "noFill gdt|pangle", "install PACKAGE", "flag NAME" (a
         * FeatureFlags field set true), "restart" (ends the app; the next line starts it anew),
         * "ok" (clicks OK on the dialog shown), "log" (prints the app's log from then on).
         */
        private boolean setUp(String[] parts) throws Exception {
            switch (parts[0]) {
                case "ads":
                    // ads replaces the whole static config, so it holds for every later start
                    // until the next ads line.
                    AdConfig.current = JSON.parseObject(parts[1], AdConfig.class);
                    return true;
                case "noFill":
                    // |= only ever sets the switches, so noFill gdt followed by noFill pangle
                    // leaves both networks without fill for the rest of the run.
                    UnifiedInterstitialAD.noFill |= parts[1].equals("gdt");
                    TTAdSdk.noFill |= parts[1].equals("pangle");
                    return true;
                case "install":
                    install(parts[1]);
                    return true;
                case "flag":
                    // Reflection needs a public static boolean field of that name; any other name
                    // throws and ends the run.
                    FeatureFlags.class.getField(parts[1]).setBoolean(null, true);
                    return true;
                case "restart":
                    // The running activity is destroyed and dropped so that the next other line
                    // builds a fresh one; static set-up state is kept.
                    if (app != null) {
                        app.pause().stop().destroy();
                        app = null;
                    }
                    return true;
                case "log":
                    // Robolectric's log goes to standard output only from this point on.
                    ShadowLog.stream = System.out;
                    return true;
                case "ok":
                    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                default:
                    return false;
            }
        }

        private void start() throws Exception {
            app = Robolectric.buildActivity(MainActivity.class).setup();
            CameraManager cameras = (CameraManager) app.get().getSystemService(Context.CAMERA_SERVICE);
            // Camera 0 is added only when the camera list is empty, so a restart does not add it
            // twice; its torch starts off.
            if (cameras.getCameraIdList().length == 0) {
                shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
                cameras.setTorchMode("0", false);
            }
            // Everything up to and including the first slash is dropped, so a message on a channel
            // named x/pd_message_channel prints as "pd_message_channel:" followed by the message.
            app.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().setListener((channel, message) ->
                    System.out.println(channel.substring(channel.indexOf('/') + 1) + ": " + message));
        }

        /** Runs the main looper's tasks, its clock kept in step with real time; shows new dialogs. */
        private void idle() {
            long now = System.currentTimeMillis();
            // idleFor runs every task due within the real milliseconds since the previous call, so
            // delayed posts fire close to their real time.
            looper.idleFor(now - last, TimeUnit.MILLISECONDS);
            last = now;
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // Dialogs are compared by identity, so each new one is printed once.
            if (shown != dialog) {
                dialog = shown;
                System.out.println("dialog: " + shadowOf(shown).getTitle() + ": " + shadowOf(shown).getMessage());
            }
            if (app != null) {
                boolean on = shadowOf((CameraManager) app.get().getSystemService(Context.CAMERA_SERVICE)).getTorchMode("0");
                boolean buzz = shadowOf((Vibrator) app.get().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
                // Torch changes are printed in both directions; vibration is printed only when it
                // starts.
                if (on != torch) {
                    System.out.println("torch: " + (on ? "on" : "off"));
                }
                if (buzz && !vibrating) {
                    System.out.println("vibration");
                }
                torch = on;
                vibrating = buzz;
            }
            // Drains the started-activity queue, printing each intent as a URI.
            for (Intent intent; app != null && (intent = shadowOf(app.get()).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + intent.toUri(0));
            }
            // Once the app kills its own process, as the dialog's OK does in SettingsTest, the
            // console reports it and exits with status 0.
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                System.out.println("the process has ended");
                System.exit(0);
            }
        }
    }

    /** Installs the package with a launcher activity PACKAGE/.Main, which it answers. */
    public static ComponentName install(String pkg) {
        // The activity is named PACKAGE.Main and given a MAIN/LAUNCHER filter, so a launch-intent
        // lookup for the package finds it.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        packages.installPackage(info);
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        return main;
    }

    /**
     * The WAV's 16-bit samples after its 44-byte header (first channel), looped, taken at the
     * record's rate and delivered in real time.
     */
    static class Wav implements ShadowAudioRecord.AudioRecordSource {

        private final byte[] wav;
        private final int sampleRate;
        /**
         * Bytes per frame, read from the block-align field at header offset 32; next() steps
         * through frames of this size.
         */
        private final int frame;
        /**
         * WAV frames per record sample: a 48000 Hz file read at 44100 Hz steps about 1.088 frames
         * and skips some, while a 22050 Hz file steps 0.5 and repeats each frame.
         */
        private final double step;
        /**
         * Wall-clock time at which the source was made, the zero point for pacing.
         */
        private final long start = System.currentTimeMillis();
        /**
         * Fractional frame position in the file.
         */
        private double at;
        /**
         * Samples delivered so far, which pace() compares with the real time elapsed.
         */
        private long samples;

        Wav(byte[] wav, int sampleRate) {
            ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            this.wav = wav;
            this.sampleRate = sampleRate;
            frame = header.getShort(32);
            step = header.getInt(24) / (double) sampleRate;
        }

        private short next() {
            // Wraps to the first frame once the position passes the last whole frame, so the file
            // loops.
            if (at >= (wav.length - 44) / frame) {
                at = 0;
            }
            // The position is truncated to a whole frame, not interpolated.
            int i = 44 + frame * (int) at;
            at += step;
            // Takes the frame's first two bytes as a little-endian 16-bit sample, which is the
            // first channel.
            return (short) ((wav[i] & 0xff) | (wav[i + 1] << 8));
        }

        private int pace(int count, int n) {
            samples += count;
            // Milliseconds of audio handed out minus milliseconds elapsed: 4410 samples at 44100
            // Hz are 100 ms, so if 30 ms have passed the read sleeps 70 ms and delivery keeps pace
            // with real time.
            long ahead = samples * 1000 / sampleRate - (System.currentTimeMillis() - start);
            try {
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than losing it; the read still returns its
                // data.
                Thread.currentThread().interrupt();
            }
            return n;
        }

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                buffer[offset + i] = next();
            }
            return pace(size, size);
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            // Rounds the byte count down to an even number so only whole 16-bit samples are
            // written, e.g. 7 bytes become 6, reported as read and paced as 3 samples.
            size &= ~1;
            for (int i = 0; i < size; i += 2) {
                short s = next();
                buffer[offset + i] = (byte) s;
                buffer[offset + i + 1] = (byte) (s >> 8);
            }
            return pace(size / 2, size);
        }
    }
}
