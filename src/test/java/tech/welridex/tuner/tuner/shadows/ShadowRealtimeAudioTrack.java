// Robolectric shadow standing in for the speaker: an AudioTrack that plays in real time.
package tech.welridex.tuner.tuner.shadows;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The head moves at the sample rate while the track plays and never passes what was written. A
 * write blocks while more than the track's buffer is unplayed; stop, pause and release end the
 * wait. Robolectric's own ShadowAudioTrack.addAudioDataListener still sees every byte[] write.
 */
@Implements(AudioTrack.class)
public class ShadowRealtimeAudioTrack extends ShadowAudioTrack {

    /**
     * The real AudioTrack behind this shadow; its sample rate, channel count and buffer size drive
     * the timing below.
     */
    @RealObject
    private AudioTrack track;
    /**
     * Frames written since the last flush. Each write adds size / (2 * channels), which assumes
     * 16-bit PCM: 4096 bytes in stereo add 1024 frames.
     */
    private long written;
    /**
     * Frames played, held as a double so that part frames carry over between calls. It never goes
     * above written.
     */
    private double head;
    /**
     * The nanoTime of the last advance. It is updated even while paused, so a pause is never
     * counted as play.
     */
    private long last;
    private boolean playing;

    /**
     * Adds the elapsed seconds times the sample rate, capped at written: 10 ms at 44100 Hz moves
     * the head 441 frames.
     */
    private synchronized long advance() {
        long now = System.nanoTime();
        if (playing) {
            head = Math.min(written, head + (now - last) * 1e-9 * track.getSampleRate());
        }
        last = now;
        return (long) head;
    }

    private synchronized void setPlaying(boolean playing) {
        // Counts the time up to now under the old state before switching. notifyAll then wakes a
        // waiting write so it checks playing again.
        advance();
        this.playing = playing;
        notifyAll();
    }

    @Implementation
    protected void native_start() {
        setPlaying(true);
    }

    @Implementation
    protected void native_stop() {
        setPlaying(false);
    }

    @Implementation
    protected void native_pause() {
        setPlaying(false);
    }

    @Implementation
    protected void native_release() {
        setPlaying(false);
    }

    @Override
    @Implementation
    protected synchronized void flush() {
        super.flush();
        written = 0;
        head = 0;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) advance();
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        // Robolectric gets the data first, so its listeners see it even when this write then
        // waits.
        int result = super.native_write_byte(data, offset, size, format, blocking);
        int buffer = track.getBufferSizeInFrames();
        synchronized (this) {
            written += size / (2 * track.getChannelCount());
            try {
                while (blocking && playing && written - advance() > buffer) {
                    // Waits about as long as the excess takes to play, and at least 1 ms: 2205
                    // frames over the buffer at 44100 Hz gives 50 ms.
                    wait(Math.max(1, (long) ((written - head - buffer) * 1000 / track.getSampleRate())));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }

}
