// Stand-in for TarsosDSP, the audio DSP library (no registry serves it), written from its caller: one buffer of audio handed to the processors.
package be.tarsos.dsp;

public class AudioEvent {

    public final float[] samples;
    public final float sampleRate;

    public AudioEvent(float[] samples, float sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    // The level in dB: 20 log10 of the RMS, floored at -1000 for digital silence.
    public double getdBSPL() {
        double sum = 0;
        for (float s : samples) {
            sum += s * s;
        }
        return 20 * Math.log10(Math.max(Math.sqrt(sum / samples.length), 1e-50));
    }
}
