package tech.welridex.tuner.tuner.pitch;

import a.a.a.a_2;
import a.a.a.e.f_2;
import a.a.a.e.g;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import tech.welridex.tuner.tuner.util.CommonUtils;

public class PitchDetector {

    private static int[] sampleRates = {22050, 11025, 8000, 16000, 44100, 32000};
    private static int[] bufferMultipliers = {2, 1, 1, 2, 4, 4};
    protected Thread thread;
    a_2 dispatcher;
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

            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                bufferMultiplierIndex++;
                continue;
            } else if (minBufferSize == AudioRecord.ERROR) {
                ((Activity) this.context).runOnUiThread(() -> {
                    PitchListener listener = this.listener;
                    if (listener != null) {
                        listener.onError2(1);
                    }
                });
                return;
            }

            bufferSize = bufferMultipliers[bufferMultiplierIndex] * 1024 * 2;

            bufferSize = Math.max(minBufferSize, bufferSize) / 2;

            try {
                record = new AudioRecord(audioSource, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize * 2);
            } catch (Exception e) {
                ((Activity) this.context).runOnUiThread(() -> {
                    PitchListener listener = this.listener;
                    if (listener != null) {
                        listener.onError2(2);
                    }
                });
                CommonUtils.reportError(e);
                return;
            }

            state = record.getState();

            if (state == AudioRecord.STATE_INITIALIZED) break;

            record.release();

            bufferMultiplierIndex++;
        }

        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            ((Activity) this.context).runOnUiThread(() -> {
                PitchListener listener = this.listener;
                if (listener != null) {
                    listener.onError2(3);
                }
            });
            return;
        }

        if (state != AudioRecord.STATE_INITIALIZED) {
            ((Activity) this.context).runOnUiThread(() -> {
                PitchListener listener = this.listener;
                if (listener != null) {
                    listener.onError2(4);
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

        a.a.a.d.b_2 audioFormat = new a.a.a.d.b_2(sampleRate, 16, 1, true, false);

        a.a.a.d.d.a_2 audioStream = new a.a.a.d.d.a_2(record, audioFormat);

        record.startRecording();

        dispatcher = new a_2(audioStream, bufferSize, 0);

        a.a.a.e.i pitchProcessor = new a.a.a.e.i(a.a.a.e.i.a_2.MPM, sampleRate, bufferSize, new f_2() {
            @Override
            public synchronized void a(g res, a.a.a.b_2 pitchEvent) {
                PitchListener listener = PitchDetector.this.listener;
                if (listener != null) listener.onPitchDetected(res.b(), pitchEvent.b());
            }
        });

        dispatcher.a(pitchProcessor);

        thread = new Thread(dispatcher, "Audio Dispatcher");
        thread.start();
    }

    public void stop() {
        if (dispatcher != null) {
            dispatcher.b();
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    public void pause() {
        try {
            if (dispatcher != null) {
                dispatcher.e();
            }
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }

    public void start3() {
        startRecording();
    }

    public void release() {
        try {
            if (dispatcher != null) {
                dispatcher.h();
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
