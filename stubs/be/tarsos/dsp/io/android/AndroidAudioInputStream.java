// Stand-in for TarsosDSP, the audio DSP library (no registry serves it), written from its caller: a stream over an AudioRecord's 16-bit PCM.
package be.tarsos.dsp.io.android;

import android.media.AudioRecord;

import be.tarsos.dsp.io.TarsosDSPAudioFormat;

public class AndroidAudioInputStream {

    public final TarsosDSPAudioFormat format;
    private final AudioRecord record;

    public AndroidAudioInputStream(AudioRecord record, TarsosDSPAudioFormat format) {
        this.record = record;
        this.format = format;
    }

    // Reads up to len samples; the count read, or less than 1 at the end.
    public int read(short[] buffer, int off, int len) {
        // Reads shorts, whereas TarsosDSP's stream reads bytes, which its dispatcher converts.
        return record.read(buffer, off, len);
    }

    public void close() {
        record.stop();
        record.release();
    }
}
