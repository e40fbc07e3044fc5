// Stand-in for TarsosDSP, the audio DSP library (no registry serves it), written from its caller: the pitch found in one buffer.
package be.tarsos.dsp.pitch;

public class PitchDetectionResult {

    /**
     * TarsosDSP's result also holds a probability and a pitched flag.
     */
    private final float pitch;

    PitchDetectionResult(float pitch) {
        this.pitch = pitch;
    }

    // The pitch in Hz, -1 where none was found.
    public float getPitch() {
        return pitch;
    }
}
