/*
 * Drives MainActivity's tuner through its method channel with a fake microphone that plays a
 * steady 440 Hz sine, and collects the frequencies sent back on the pd channel. Setup counts the
 * Audio Dispatcher threads already alive, installs the sine source, launches the activity and
 * listens for pd messages. The tests check the reported pitch and the effect of pause, resume,
 * start, stop and destroy on both the messages and the number of dispatcher threads.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import app.ads.remote.config.AdConfig;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import tech.welridex.tuner.tuner.audio.Metronome;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {

    final List<Object> pd = new ArrayList<>();
    AudioRecord record;
    long n, base;
    BinaryMessenger m;
    ActivityController<MainActivity> app;

    @Before
    public void start() {
        AdConfig.current = new AdConfig();
        // base is still 0 here, so this stores the raw count of Audio Dispatcher threads already
        // alive; later calls report only the threads added since.
        base = dispatchers();
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] b, int off, int size, boolean blocking) {
                record = r;
                // 9000·sin(π·880·n/rate) equals 9000·sin(2π·440·n/rate), a 440 Hz tone at about a
                // quarter of full 16-bit scale; n keeps counting across reads and records, so the
                // wave stays continuous.
                for (int i = 0; i < size; i++) b[off + i] = (short) (9000 * Math.sin(Math.PI * 880 * n++ / r.getSampleRate()));
                // The 40 ms pause per read paces the fake microphone so reads do not run back to
                // back.
                try { Thread.sleep(40); } catch (InterruptedException e) { }
                return size;
            }
        });
        app = Robolectric.buildActivity(MainActivity.class).setup();
        m = app.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Only the frequency of each pd-channel message is kept; other channels are ignored.
        m.setListener((c, msg) -> { if (c.endsWith("pd_message_channel")) pd.add(((Map<?, ?>) msg).get("frequency")); });
    }

    void call(String method) {
        // Every tuner method used here must reply true.
        assertEquals(true, m.invoke("tech.welridex.tuner/method_channel", method, new HashMap<>()));
    }

    boolean until(BooleanSupplier done, long ms) {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // idle() runs only the tasks already due and does not advance the looper clock.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return done.getAsBoolean();
    }

    boolean heard() {
        pd.clear();
        return until(() -> !pd.isEmpty(), 5000);
    }

    long dispatchers() {
        // Counts threads by name, which shows whether the tuner's audio thread was started or
        // ended.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Audio Dispatcher")).count() - base;
    }

    @Test
    public void sendsThePitchOfAToneOnThePdChannel() {
        call("initTuner");
        assertTrue(heard());
        assertEquals(440, (Double) pd.get(0), 1);
        call("stopTuner");
    }

    @Test
    public void pauseResumeStopAndStart() {
        call("initTuner");
        assertTrue(heard());
        call("pauseTuner");
        until(() -> false, 300);
        pd.clear();
        // After the pause, 300 ms lets in-flight results arrive; then 700 ms with no result shows
        // that pausing silenced the channel.
        assertFalse(until(() -> !pd.isEmpty(), 700));
        call("resumeTuner");
        assertTrue(heard());
        // Calling startTuner while the tuner is already running must leave exactly one Audio
        // Dispatcher thread.
        call("startTuner");
        assertEquals(1, dispatchers());
        call("stopTuner");
        assertEquals(0, dispatchers());
        // Stopping also releases the recorder, which then reports STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        // The tuner starts again after a stop and produces results.
        call("startTuner");
        assertTrue(heard());
        assertEquals(1, dispatchers());
        call("startTuner");
        assertEquals(1, dispatchers());
        call("stopTuner");
        assertEquals(0, dispatchers());
        until(() -> false, 300);
        pd.clear();
        // After the final stop, no result may arrive within 700 ms.
        assertFalse(until(() -> !pd.isEmpty(), 700));
    }

    @Test
    public void destroyStopsTheTunerAndTheMetronome() {
        Map<String, Object> tempo = new HashMap<>();
        tempo.put("tempoBPM", 120.0);
        tempo.put("mbp", MetronomeTest.BAR);
        m.invoke("tech.welridex.tuner/method_channel", "setMetronomeTempoBPM", tempo);
        call("startMetronome");
        call("initTuner");
        assertTrue(heard());
        Metronome session = app.get().metronomeSession;
        // Destroying the activity alone, with no stop call on the channel, must end the tuner
        // thread and stop the metronome.
        app.pause().stop().destroy();
        assertEquals(0, dispatchers());
        assertFalse(session.isRunning());
    }
}
