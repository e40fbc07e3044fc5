// Stand-in for TarsosDSP, the audio DSP library (no registry serves it), written from its caller: reads a stream in buffers and hands them to processors.
package be.tarsos.dsp;

import java.util.ArrayList;
import java.util.List;

import be.tarsos.dsp.io.android.AndroidAudioInputStream;

public class AudioDispatcher implements Runnable {

    private final AndroidAudioInputStream stream;
    private final short[] pcm;
    private final float[] samples;
    private final int overlap;
    private final List<AudioProcessor> processors = new ArrayList<>();
    private boolean paused, stopped;

    public AudioDispatcher(AndroidAudioInputStream stream, int bufferSize, int overlap) {
        this.stream = stream;
        this.pcm = new short[bufferSize - overlap];
        this.samples = new float[bufferSize];
        this.overlap = overlap;
    }

    public void addAudioProcessor(AudioProcessor processor) {
        processors.add(processor);
    }

    // Pauses: no buffer is handed on until resume() or stop().
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    // Stops: run() ends and closes the stream.
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    @Override
    public void run() {
        try {
            // Unlike TarsosDSP's dispatcher, a processor here cannot end the chain by returning
            // false and is never told that processing finished.
            while (fill() && running()) {
                AudioEvent event = new AudioEvent(samples, stream.format.sampleRate);
                for (AudioProcessor processor : processors) {
                    processor.process(event);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            stream.close();
        }
    }

    private synchronized boolean running() throws InterruptedException {
        while (paused && !stopped) {
            wait();
        }
        return !stopped;
    }

    // Keeps the last overlap samples and reads the rest; false at the stream's end.
    private boolean fill() {
        // The first buffer starts with overlap zeros, whereas TarsosDSP fills its first buffer
        // wholly from the stream.
        System.arraycopy(samples, samples.length - overlap, samples, 0, overlap);
        for (int n = 0; n < pcm.length; ) {
            int read = stream.read(pcm, n, pcm.length - n);
            if (read < 1) {
                return false;
            }
            n += read;
        }
        for (int j = 0; j < pcm.length; j++) {
            samples[overlap + j] = pcm[j] / 32768f;
        }
        return true;
    }
}
