// Stand-in for the audio DSP library, written from its caller: a stream over an AudioRecord's 16-bit PCM.
package a.a.a.d.d;

import android.media.AudioRecord;

import a.a.a.d.b_2;

public class a_2 {

    public final b_2 format;
    private final AudioRecord record;

    public a_2(AudioRecord record, b_2 format) {
        this.record = record;
        this.format = format;
    }

    // Reads up to len samples; the count read, or less than 1 at the end.
    public int read(short[] buffer, int off, int len) {
        return record.read(buffer, off, len);
    }

    public void close() {
        record.stop();
        record.release();
    }
}
