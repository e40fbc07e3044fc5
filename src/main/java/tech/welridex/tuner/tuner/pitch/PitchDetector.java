/*
 * Captures mono 16-bit microphone audio and reports pitch estimates to a PitchListener. start
 * tries the rates in sampleRates in order until an AudioRecord initializes. It then wraps that
 * record in a TarsosDSP stream, and an AudioDispatcher runs an MPM PitchProcessor on a dedicated
 * thread. Each buffer's pitch and sound level go straight to the listener on that thread. Setup
 * failures are posted to the UI thread as codes 1 to 4, so the context must be an Activity; pause,
 * resume and release only touch the dispatcher and do nothing before start succeeds.
 */
package tech.welridex.tuner.tuner.pitch;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.android.AndroidAudioInputStream;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchProcessor;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import tech.welridex.tuner.tuner.util.CommonUtils;

public class PitchDetector {

    /**
     * Tried in this order, and each rate uses the multiplier at the same index in
     * bufferMultipliers, so both arrays must keep the same length.
     */
    private static int[] sampleRates = {22050, 11025, 8000, 16000, 44100, 32000};
    private static int[] bufferMultipliers = {2, 1, 1, 2, 4, 4};
    protected Thread thread;
    AudioDispatcher dispatcher;
    private Context context;
    private PitchListener listener;
    private int audioSource = MediaRecorder.AudioSource.DEFAULT;

    public PitchDetector(Context context, PitchListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void startRecording() {
        AudioRecord record = null;

        int sampleRate = 0, bufferSize = 1024, state = 0, minBufferSize = 0, bufferMultiplierIndex = 0;

        for (int i : sampleRates) {
            sampleRate = i;

            minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // A rate the device rejects is skipped, but the index still advances so it stays
            // aligned with the loop position.
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                bufferMultiplierIndex++;
                continue;
            } else if (minBufferSize == AudioRecord.ERROR) {
                ((Activity) this.context).runOnUiThread(() -> {
                    // The listener is read once into a local so a clearListener call on another
                    // thread cannot null it between the check and the call.
                    PitchListener listener = this.listener;
                    if (listener != null) {
                        listener.onError(1);
                    }
                });
                return;
            }

            // Target size in bytes is the multiplier times 1024 samples times 2 bytes per 16-bit
            // sample, so 22050 Hz with multiplier 2 gives 4096 bytes.
            bufferSize = bufferMultipliers[bufferMultiplierIndex] * 1024 * 2;

            // Takes the device minimum if it is larger, then halves the byte size into a sample
            // count: with a minimum of 1792, max(1792, 4096) / 2 = 2048 samples, which later sizes
            // both the dispatcher and the pitch buffers.
            bufferSize = Math.max(minBufferSize, bufferSize) / 2;

            try {
                // The size is passed back in bytes (samples times 2); an exception here ends setup
                // with code 2 rather than trying the next rate.
                record = new AudioRecord(audioSource, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize * 2);
            } catch (Exception e) {
                ((Activity) this.context).runOnUiThread(() -> {
                    PitchListener listener = this.listener;
                    if (listener != null) {
                        listener.onError(2);
                    }
                });
                CommonUtils.reportError(e);
                return;
            }

            state = record.getState();

            // A record that failed to initialize is released and the next rate is tried.
            if (state == AudioRecord.STATE_INITIALIZED) break;

            record.release();

            bufferMultiplierIndex++;
        }

        // Still BAD_VALUE only when no record initialized and the last rate in the list was
        // rejected, so that case is reported as code 3 instead of 4.
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            ((Activity) this.context).runOnUiThread(() -> {
                PitchListener listener = this.listener;
                if (listener != null) {
                    listener.onError(3);
                }
            });
            return;
        }

        // No rate produced an initialized record, so code 4 is reported.
        if (state != AudioRecord.STATE_INITIALIZED) {
            ((Activity) this.context).runOnUiThread(() -> {
                PitchListener listener = this.listener;
                if (listener != null) {
                    listener.onError(4);
                }
            });
            if (record != null) {
                try {
                    record.release();
                } catch (Exception e) {
                    CommonUtils.reportError(e);
                }
            }
            return;
        }

        // 16-bit, mono, signed, little-endian, matching the PCM_16BIT data the AudioRecord
        // delivers.
        TarsosDSPAudioFormat audioFormat = new TarsosDSPAudioFormat(sampleRate, 16, 1, true, false);

        AndroidAudioInputStream audioStream = new AndroidAudioInputStream(record, audioFormat);

        // Recording has to be running before the dispatcher thread starts reading from the stream.
        record.startRecording();

        // Reads bufferSize samples per block with zero overlap, so each pitch estimate covers a
        // separate block.
        dispatcher = new AudioDispatcher(audioStream, bufferSize, 0);

        // The handler runs on the dispatcher thread and passes the result's pitch and the event's
        // dB SPL level unchanged.
        PitchProcessor pitchProcessor = new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.MPM, sampleRate, bufferSize, new PitchDetectionHandler() {
            @Override
            public synchronized void handlePitch(PitchDetectionResult res, AudioEvent pitchEvent) {
                PitchListener listener = PitchDetector.this.listener;
                if (listener != null) listener.onPitchDetected(res.getPitch(), pitchEvent.getdBSPL());
            }
        });

        dispatcher.addAudioProcessor(pitchProcessor);

        // The dispatcher loop keeps this thread alive until release stops it.
        thread = new Thread(dispatcher, "Audio Dispatcher");
        thread.start();
    }

    public void pause() {
        if (dispatcher != null) {
            dispatcher.pause();
        }
    }

    /**
     * Only drops callbacks; audio capture keeps running until release.
     */
    public void clearListener() {
        this.listener = null;
    }

    public void resume() {
        try {
            if (dispatcher != null) {
                dispatcher.resume();
            }
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }

    public void start() {
        startRecording();
    }

    /**
     * Stops the dispatcher, then yields until its thread exits, so capture has ended when this
     * returns; thread is cleared first, so a repeat call skips the wait.
     */
    public void release() {
        try {
            if (dispatcher != null) {
                dispatcher.stop();
            }
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
        try {
            Thread moribund = thread;
            thread = null;
            while (moribund != null && moribund.isAlive()) {
                Thread.yield();
            }
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }
}
