// Stand-in for TarsosDSP, the audio DSP library (no registry serves it), written from its caller: what the dispatcher hands each buffer to.
package be.tarsos.dsp;

public interface AudioProcessor {

    /**
     * TarsosDSP's version returns a boolean and adds processingFinished.
     */
    void process(AudioEvent event);
}
