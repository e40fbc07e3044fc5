// Stand-in for TarsosDSP, the audio DSP library (no registry serves it), written from its caller: finds each buffer's pitch by the McLeod pitch method.
package be.tarsos.dsp.pitch;

import java.util.ArrayList;
import java.util.List;

import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;

public class PitchProcessor implements AudioProcessor {

    public enum PitchEstimationAlgorithm { MPM }

    private static final float K = 0.97f;
    private final float sampleRate;
    private final PitchDetectionHandler handler;
    private final float[] nsdf;

    /**
     * The algorithm is ignored here, while TarsosDSP picks its detector by it.
     */
    public PitchProcessor(PitchEstimationAlgorithm algorithm, float sampleRate, int bufferSize, PitchDetectionHandler handler) {
        this.sampleRate = sampleRate;
        this.handler = handler;
        this.nsdf = new float[bufferSize / 2];
    }

    @Override
    public void process(AudioEvent event) {
        handler.handlePitch(new PitchDetectionResult(pitch(event.samples)), event);
    }

    private float pitch(float[] x) {
        // Normalized square difference function over lags up to half the buffer.
        for (int t = 0; t < nsdf.length; t++) {
            double acf = 0, m = 0;
            for (int j = 0; j < x.length - t; j++) {
                acf += x[j] * x[j + t];
                m += x[j] * x[j] + x[j + t] * x[j + t];
            }
            nsdf[t] = m > 0 ? (float) (2 * acf / m) : 0;
        }
        // Key maxima: the highest point of each positive lobe after the one at lag 0.
        List<Integer> peaks = new ArrayList<>();
        float max = 0;
        int t = 1, peak = -1;
        while (t < nsdf.length && nsdf[t] > 0) {
            t++;
        }
        for (; t < nsdf.length; t++) {
            if (nsdf[t] > 0) {
                if (peak < 0 || nsdf[t] > nsdf[peak]) {
                    peak = t;
                }
            } else if (peak >= 0) {
                peaks.add(peak);
                max = Math.max(max, nsdf[peak]);
                peak = -1;
            }
        }
        // The first key maximum near the highest one, refined by a parabola through its neighbours.
        for (int p : peaks) {
            if (nsdf[p] >= K * max) {
                float l = nsdf[p - 1], r = nsdf[p + 1], d = l - 2 * nsdf[p] + r;
                return sampleRate / (p + (d == 0 ? 0 : (l - r) / (2 * d)));
            }
        }
        return -1;
    }
}
