// Stand-in for TarsosDSP, the audio DSP library (no registry serves it), written from its caller: the audio format of a stream.
package be.tarsos.dsp.io;

public class TarsosDSPAudioFormat {

    public final float sampleRate;

    // The stream reads AudioRecord's 16-bit mono PCM as shorts, so only the rate matters.
    public TarsosDSPAudioFormat(float sampleRate, int bits, int channels, boolean signed, boolean bigEndian) {
        // TarsosDSP's format keeps the other four values; this stub drops them.
        this.sampleRate = sampleRate;
    }
}
