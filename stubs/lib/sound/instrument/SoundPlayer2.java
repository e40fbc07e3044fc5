// Stand-in for lib.sound.instrument's SoundPlayer2: a piano key's note as a decaying sine on an AudioTrack.
package lib.sound.instrument;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SoundPlayer2 {

    private static final int RATE = 44100;
    private static final SoundPlayer2 INSTANCE = new SoundPlayer2();

    private AudioTrack track;

    public static SoundPlayer2 getInstance() {
        return INSTANCE;
    }

    /** Key 49 is A4 (440 Hz); every instrument type gets the same timbre. */
    public synchronized void play(Integer instrumentType, Integer keyNumber) {
        stop();
        double frequency = 440.0 * Math.pow(2, (keyNumber - 49) / 12.0);
        byte[] pcm = new byte[RATE * 2];
        for (int i = 0; i < RATE; i++) {
            double t = (double) i / RATE;
            short s = (short) (0.5 * Short.MAX_VALUE * Math.exp(-4 * t) * Math.sin(2 * Math.PI * frequency * t));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioTrack note = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, RATE / 2, AudioTrack.MODE_STREAM);
        track = note;
        note.play();
        new Thread(() -> {
            note.write(pcm, 0, pcm.length);
            synchronized (this) {
                // In stream mode stop() lets what was written play out.
                if (track == note) {
                    note.stop();
                }
            }
        }, "SoundPlayer2").start();
    }

    public synchronized void stop() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

}
