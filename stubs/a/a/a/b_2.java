// Stand-in for the audio DSP library, written from its caller: one buffer of audio handed to the processors.
package a.a.a;

public class b_2 {

    public final float[] samples;
    public final float sampleRate;

    public b_2(float[] samples, float sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    // The level in dB: 20 log10 of the RMS, floored at -1000 for digital silence.
    public double b() {
        double sum = 0;
        for (float s : samples) {
            sum += s * s;
        }
        return 20 * Math.log10(Math.max(Math.sqrt(sum / samples.length), 1e-50));
    }
}
