// Stand-in for the audio DSP library, written from its caller: reads a stream in buffers and hands them to processors.
package a.a.a;

import java.util.ArrayList;
import java.util.List;

public class a_2 implements Runnable {

    private final a.a.a.d.d.a_2 stream;
    private final short[] pcm;
    private final float[] samples;
    private final int overlap;
    private final List<c> processors = new ArrayList<>();
    private boolean paused, stopped;

    public a_2(a.a.a.d.d.a_2 stream, int bufferSize, int overlap) {
        this.stream = stream;
        this.pcm = new short[bufferSize - overlap];
        this.samples = new float[bufferSize];
        this.overlap = overlap;
    }

    public void a(c processor) {
        processors.add(processor);
    }

    // Pauses: no buffer is handed on until e() or h().
    public synchronized void b() {
        paused = true;
    }

    public synchronized void e() {
        paused = false;
        notifyAll();
    }

    // Stops: run() ends and closes the stream.
    public synchronized void h() {
        stopped = true;
        notifyAll();
    }

    @Override
    public void run() {
        try {
            while (fill() && running()) {
                b_2 event = new b_2(samples, stream.format.sampleRate);
                for (c processor : processors) {
                    processor.a(event);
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
