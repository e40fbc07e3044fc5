// Stand-in for the audio DSP library, written from its caller: the audio format of a stream.
package a.a.a.d;

public class b_2 {

    public final float sampleRate;

    // The stream reads AudioRecord's 16-bit mono PCM as shorts, so only the rate matters.
    public b_2(float sampleRate, int bits, int channels, boolean signed, boolean bigEndian) {
        this.sampleRate = sampleRate;
    }
}
