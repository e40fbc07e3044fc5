// Stand-in for TarsosDSP, the audio DSP library (no registry serves it), written from its caller: gets the pitch of each buffer.
package be.tarsos.dsp.pitch;

import be.tarsos.dsp.AudioEvent;

public interface PitchDetectionHandler {

    void handlePitch(PitchDetectionResult result, AudioEvent event);
}
