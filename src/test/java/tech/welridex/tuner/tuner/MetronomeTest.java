/*
 * Runs MainActivity's metronome under Robolectric with the main looper's clock kept in step with
 * real time, and records every metronome-channel message by beat index. Setup gives the app camera
 * 0 with its torch off and hooks the messenger so that each beat's vibration and torch state are
 * sampled. The tests set a four-beat bar and a tempo through the method channel, then start and
 * stop the metronome. They check beat order and spacing, beat-one vibration and torch, the camera
 * permission request, copy() stopping a session, and the pitch of a piano key.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import app.ads.remote.config.AdConfig;
import io.flutter.plugin.common.BinaryMessenger;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import tech.welridex.tuner.tuner.audio.Metronome;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {

    /**
     * A bar of four entries with bn 1 to 4, sent as the mbp argument; the tests expect index k to
     * carry beat number k % 4 + 1.
     */
    static final String BAR = "{\"sc\":1,\"bl\":[{\"at\":0,\"bn\":1,\"l\":3,\"t\":0},{\"at\":0,\"bn\":2,\"l\":2,\"t\":0},"
            + "{\"at\":0,\"bn\":3,\"l\":2,\"t\":0},{\"at\":0,\"bn\":4,\"l\":2,\"t\":0}]}";
    // index -> {beat number, arrival ms, vibrating, torch on}
    final Map<Integer, long[]> beats = new TreeMap<>();
    MainActivity a;
    BinaryMessenger m;
    long last;

    @Before
    public void start() throws Exception {
        AdConfig.current = new AdConfig();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraManager cameras = (CameraManager) a.getSystemService(Context.CAMERA_SERVICE);
        // Adds camera 0 and sets its torch off, so the torch of camera 0 starts in a known state.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.setTorchMode("0", false);
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        m = a.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        m.setListener((c, msg) -> {
            Map<?, ?> b = (Map<?, ?>) msg;
            long[] beat = {(Integer) b.get("beatNumber"), System.currentTimeMillis(), 0, 0};
            if (c.endsWith("metronome_message_channel")) {
                // Each index may arrive only once; a second message for the same index fails the
                // test.
                assertNull("one message a beat", beats.put((Integer) b.get("index"), beat));
                // Vibration and torch are read in a task posted to the main looper, so they are
                // sampled after the tasks already queued there have run, not at the moment the
                // message is sent.
                new Handler(Looper.getMainLooper()).post(() -> {
                    beat[2] = shadowOf(vibrator).isVibrating() ? 1 : 0;
                    beat[3] = shadowOf(cameras).getTorchMode("0") ? 1 : 0;
                });
            }
        });
        // Starts the real-time mark that until() uses to advance the looper.
        last = System.currentTimeMillis();
    }

    void call(String method, Object... args) {
        Map<String, Object> map = new HashMap<>();
        // Arguments come as alternating key and value, e.g. ("tempoBPM", 120.0, "mbp", BAR) gives
        // a map of two entries.
        for (int i = 0; i < args.length; i += 2) map.put((String) args[i], args[i + 1]);
        m.invoke("tech.welridex.tuner/method_channel", method, map);
    }

    void tempo(double bpm, int vf) {
        // v and f always get the same value, so in these tests both are 1 or both are 0.
        call("setMetronomeTempoBPM", "tempoBPM", bpm, "mbp", BAR, "v", vf, "f", vf);
    }

    // Starts once the beat timer runs (1 s after the start), so that the first beats do not bunch up.
    void play() {
        until(() -> false, 1000);
        call("startMetronome");
    }

    boolean until(BooleanSupplier done, long ms) {
        // Each pass advances the main looper's clock by the real time elapsed since last and runs
        // what falls due. Because last is a field, time spent outside until() is caught up on the
        // next pass.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && last < end; ) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Thread.yield();
        }
        return done.getAsBoolean();
    }

    // Waits for beat index i and checks the beats from index from: bar order and about ms apart.
    void beatsUpTo(int from, int i, long ms) {
        // Waiting for index i + 1 ensures beat i has arrived and its posted vibration and torch
        // reading has had a looper pass in which to run.
        assertTrue(until(() -> beats.containsKey(i + 1), 4000));
        // Every recorded beat must follow the bar: index 0 is beat 1, index 3 is beat 4, and index
        // 4 is beat 1 again.
        beats.forEach((k, b) -> assertEquals(k % 4 + 1, b[0]));
        // The average gap from beat from to beat i must be within an eighth of ms; at 120 BPM over
        // the four gaps from index 0 to 4, that is 500 ms ± 62.
        assertEquals(ms, (beats.get(i)[1] - beats.get(from)[1]) / (i - from), ms / 8);
    }

    @Test
    public void beatsComeInBarOrderAtTheTempoUntilStopped() {
        tempo(120.0, 0);
        // With v and f at 0, no permission is requested.
        assertNull(shadowOf(a).getLastRequestedPermission());
        play();
        beatsUpTo(0, 4, 500);
        call("stopMetronome");
        // 200 ms lets beats already under way arrive before the map is cleared; after that, 700
        // ms, longer than one 500 ms gap, must bring no beat.
        until(() -> false, 200);
        beats.clear();
        assertFalse(until(() -> !beats.isEmpty(), 700));
        call("startMetronome");
        // Starting again after a stop must bring beats within 1.5 s.
        assertTrue(until(() -> !beats.isEmpty(), 1500));
        call("stopMetronome");
    }

    @Test
    public void vibratesAndFlashesOnBeatOneWhenAsked() {
        tempo(240.0, 1);
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Turning v and f on first asks for the camera permission.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        a.onRequestPermissionsResult(257, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The refusal is not followed by a second request: the last request is still the same
        // object.
        assertSame("a refusal is not asked again", asked, shadowOf(a).getLastRequestedPermission());
        play();
        beatsUpTo(0, 4, 250);
        // v and f are switched off mid-run while the tempo stays at 240 BPM; beats from index 5 on
        // are checked for the same 250 ms spacing.
        tempo(240.0, 0);
        beatsUpTo(5, 8, 250);
        call("stopMetronome");
        beats.forEach((k, b) -> {
            // Only beat-one indices before the switch, here 0 and 4, must vibrate and light the
            // torch, even though the camera permission was refused; index 8 is also beat one, but
            // it comes after the switch.
            long want = b[0] == 1 && k < 5 ? 1 : 0;
            assertEquals(want, b[2]);
            assertEquals(want, b[3]);
        });
    }

    @Test
    public void aCopyStopsTheMetronomeItCopies() {
        tempo(120.0, 0);
        play();
        assertTrue(until(() -> !beats.isEmpty(), 1500));
        Metronome playing = a.metronomeSession;
        // copy() on a running session stops it; the second call, on the stopped session, must
        // complete without throwing.
        playing.copy();
        assertFalse(playing.isRunning());
        playing.copy();
    }

    @Test
    public void playsTheNoteOfAPianoKey() {
        List<Object> note = new Vector<>();
        ShadowAudioTrack.addAudioDataListener((t, d, f) -> {
            // Only audio from a track other than the metronome player's is kept, so metronome
            // clicks cannot be mistaken for the note; track and data are stored as a pair.
            if (t != a.metronomeSession.getPlayer().getTrack()) Collections.addAll(note, t, d);
        });
        call("playInstrumentSound", "instrumentType", 1, "keyNumber", 49);
        assertTrue(until(() -> !note.isEmpty(), 2000));
        AudioTrack track = (AudioTrack) note.get(0);
        byte[] d = (byte[]) note.get(1);
        int up = 0;
        // Counts rising zero crossings, where a negative 16-bit little-endian sample is followed
        // by a non-negative one, over the first 44100 bytes, which is 22050 samples.
        for (int i = 2; i < 44100; i += 2) {
            if ((short) (d[i - 2] & 0xff | d[i - 1] << 8) < 0 && (short) (d[i] & 0xff | d[i + 1] << 8) >= 0) up++;
        }
        // At 44100 samples per second, 22050 samples are half a second, so doubling the count
        // gives crossings per second; key 49 must come out at 440 Hz within 3.
        assertEquals(440, up * 2, 3);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // The same track must then report PLAYSTATE_STOPPED.
        call("stopInstrumentSound");
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
    }
}
