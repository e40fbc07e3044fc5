/*
 * Generates a click stream for a metronome. rebuildBuffers turns the score into one PCM buffer per
 * tick from SoundBank clips, and play loops over those buffers, writing each one to the
 * AudioPlayer until stop clears running. The bpm and score setters only flag a rebuild, which play
 * picks up between ticks. While writing, play records a BeatMark whenever the next tick starts a
 * beat, and it pads with silence to absorb the rounding of the tick length.
 */
package tech.welridex.tuner.tuner.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tech.welridex.tuner.tuner.model.StringOffsets;
import tech.welridex.tuner.tuner.model.TuningGroup;
import tech.welridex.tuner.tuner.util.CommonUtils;

public class Metronome {

    /**
     * Starts true and only stop clears it; after that, play ends after its first tick, so copy
     * builds a fresh instance.
     */
    private volatile boolean running = true;
    private double bpm;
    private double pitch;
    private int volume;
    private double startPosition;
    private TuningGroup score;
    private TickListener listener;
    private AudioPlayer player;

    public Metronome() {
        player = new AudioPlayer(44100);
        player.start();
    }

    public Metronome(AudioPlayer player) {
        this.player = player;
        this.player.attachTrack(player.getTrack());
    }

    private int tickCount = 0;
    private int beatIndex = 0;
    public List<BeatMark> beatMarks = Collections.synchronizedList(new ArrayList<BeatMark>());

    /**
     * Set by setBpm, setScore and stop, and cleared at the end of rebuildBuffers even after a
     * caught failure. It is volatile so that play sees changes made from other threads.
     */
    private volatile boolean needsRebuild = true;
    /**
     * Holds 0 after setBpm and 1 after setScore, and decides whether play rebuilds at once or
     * waits for a beat boundary.
     */
    private int sourceMode = 0;
    private List<byte[]> tickBuffers = new ArrayList<>();
    private TuningGroup currentScore = null;
    int tickSamples;
    double tickInterval;
    /**
     * Becomes 400 bytes (200 samples) in rebuildBuffers, and play writes it whenever the
     * accumulated rounding reaches 200 samples.
     */
    private byte[] silence = new byte[0];

    //bpm或score变化时，重新构建每个tick的buffer

    private void rebuildBuffers() {
        // Samples per tick are 44100*60/bpm/sc. At 120 bpm and sc 4 that is 5512.5, so tickSamples
        // is 5512 and each tick buffer holds 11024 bytes.
        try {
            currentScore = score;
            double secondsPerBeat = 60.0 / bpm;
            double secondsPerTick = secondsPerBeat / currentScore.sc;
            tickInterval = secondsPerTick * 44100.0;
            tickSamples = (int) tickInterval;
            silence = new byte[400];

            //this should not happen
            double resTickSamples = tickInterval - tickSamples;
            if(resTickSamples<0){
                Log.e("critical error", "this should not happened");
            }

            int eachLen = tickSamples * 2;
            tickBuffers.clear();

            // All tick regions share one zeroed array, so a clip longer than its tick spills into
            // the regions of later ticks. The add-and-clamp below then mixes the spill with those
            // ticks' own clips, and only the tail past the array end is cut off.
            byte[] tickMarkBuffer = new byte[eachLen * currentScore.bl.size()];

            for (int i = 0; i < currentScore.bl.size(); i++) {
                StringOffsets str = currentScore.bl.get(i);
                byte[] sample = new byte[2];
                // l picks the low, mid or high clip and at picks the sound family. Any other value
                // keeps the two zero bytes, so that tick is silent.
                switch (str.l) {
                    case 1:
                        switch (str.at) {
                            case 0:
                                sample = SoundBank.digitalLow;
                                break;
                            case 1:
                                sample = SoundBank.digital2Low;
                                break;
                            case 2:
                                sample = SoundBank.drumLow;
                                break;
                            case 3:
                                sample = SoundBank.clavLow;
                                break;
                        }
                        break;
                    case 2:
                        switch (str.at) {
                            case 0:
                                sample = SoundBank.digitalMid;
                                break;
                            case 1:
                                sample = SoundBank.digital2Mid;
                                break;
                            case 2:
                                sample = SoundBank.drumMid;
                                break;
                            case 3:
                                sample = SoundBank.clavMid;
                                break;
                        }
                        break;
                    case 3:
                        switch (str.at) {
                            case 0:
                                sample = SoundBank.digitalHigh;
                                break;
                            case 1:
                                sample = SoundBank.digital2High;
                                break;
                            case 2:
                                sample = SoundBank.drumHigh;
                                break;
                            case 3:
                                sample = SoundBank.clavHigh;
                                break;
                        }
                        break;
                }

                int offset = i * eachLen;
                for (int k = 0; k < sample.length; k++) {
                    if (offset + k >= tickMarkBuffer.length) {
                        break;
                    }
                    int val = tickMarkBuffer[offset + k] + sample[k];
                    if (val > Byte.MAX_VALUE) {
                        val = Byte.MAX_VALUE;
                    } else if (val < Byte.MIN_VALUE) {
                        val = Byte.MIN_VALUE;
                    }
                    tickMarkBuffer[offset + k] = (byte) val;
                }
                // Each tick's region is copied right after its own clip is added, so it holds
                // spill from earlier ticks but none from later ones.
                byte[] dat = new byte[eachLen];
                System.arraycopy(tickMarkBuffer, offset, dat, 0, eachLen);
                tickBuffers.add(dat);
            }

        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
        needsRebuild = false;
    }

    public void addTick() {
        tickCount++;
    }

    /**
     * Stopping releases the shared track, so the new instance's constructor finds it uninitialized
     * and attaches a fresh one. setScore runs last, so the copy is in score mode, but its null
     * currentScore makes its first rebuild immediate.
     */
    public Metronome copy() {
        if (running) {
            stop();
        }
        Metronome newMet = new Metronome(getPlayer());
        newMet.setStartPosition(getStartPosition());
        newMet.setPitch(getPitch());
        newMet.setBpm(getBpm());
        newMet.setVolume(getVolume());
        newMet.setListener(getListener());
        newMet.setScore(getScore());
        return newMet;
    }

    public AudioPlayer getPlayer() {
        return player;
    }

    public int getVolume() {
        return volume;
    }

    public int getTickCount() {
        return tickCount;
    }

    public double getPitch() {
        return pitch;
    }

    public double getBpm() {
        return bpm;
    }

    public TuningGroup getScore() {
        return score;
    }

    public TickListener getListener() {
        return listener;
    }

    public double getStartPosition() {
        return startPosition;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Blocks the calling thread. Each pass writes one tick, and writeSamples blocks while the
     * track buffer is full, which paces the loop at playback speed.
     */
    public void play() {
        beatIndex = 0;
        exactPosition = 0.0;
        samplePosition = 0;

        BeatMark mark = new BeatMark();
        mark.index = beatIndex;
        mark.sampleOffset = 0;
        mark.beatNumber = 1;
        beatMarks.add(mark);

        player.getTrack().flush();
        int ix = 0;
        // Counts samples queued since play began and becomes each BeatMark's sampleOffset.
        int offset = 0;
        while (true) {

            if (needsRebuild) {
                try {
                    // A bpm change rebuilds at once. A score change waits until ix wraps past the
                    // end or sits on a tick whose t is 0, so the new pattern starts on a beat;
                    // until then needsRebuild stays set and is checked again on the next tick.
                    if (sourceMode == 0 || currentScore == null) {
                        rebuildBuffers();
                    } else {
                        if (ix >= currentScore.bl.size()) {
                            rebuildBuffers();
                            ix = 0;
                        } else if(currentScore.bl.get(ix).t==0){
                            // bn is read with the old sc and ix is rebuilt with the new one,
                            // because rebuildBuffers replaces currentScore in between. For
                            // example, old sc 4 and ix 8 give bn 2, and a new sc of 3 then gives
                            // ix 6.
                            int bn = ix / currentScore.sc;
                            rebuildBuffers();
                            ix = bn * currentScore.sc;
                        }
                    }
                } catch (Exception e) {
                    CommonUtils.reportError(e);
                }
            }

            if (ix >= currentScore.bl.size()) {
                ix = 0;
            }
            byte[] wav = tickBuffers.get(ix);
            offset += wav.length / 2;
            ix++;
            // nx is the following tick, wrapping to 0, so a mark is logged when that tick starts a
            // beat, with the count of samples queued through the current tick.
            int nx = ix;
            if (nx >= currentScore.bl.size()) {
                nx = 0;
            }

            if (currentScore.bl.get(nx).t == 0) {
                BeatMark bm = new BeatMark();
                bm.index = beatIndex + 1;
                bm.sampleOffset = offset;
                bm.beatNumber = currentScore.bl.get(nx).bn;
                beatMarks.add(bm);
                beatIndex++;
            }

            player.writeSamples(wav);
            // exactPosition keeps the fractional tick length and samplePosition the whole samples
            // written. At 5512.5 samples per tick the gap grows by 0.5 per tick and reaches 200
            // after 400 ticks; then 200 silent samples are written and samplePosition catches up.
            exactPosition += tickInterval;
            samplePosition += tickSamples;
            double roundingError = exactPosition - samplePosition;
            //累计的取整误差达到200个采样时，补写一段静音
            if (roundingError >= 200) {
                samplePosition += 200;
                offset += silence.length / 2;
                player.writeSamples(silence);
            }

            // Checked only after a tick is written, so stop takes effect at the end of the current
            // tick.
            if (!running) {
                break;
            }
        }
    }

    int samplePosition = 0;
    double exactPosition = 0;

    public Boolean call() {
        play();
        return true;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public void setBpm(double bpm) {
        this.bpm = bpm;
        needsRebuild = true;
        sourceMode = 0;
    }

    public void setScore(TuningGroup score) {
        this.score = score;
        needsRebuild = true;
        sourceMode = 1;
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    public void setStartPosition(double startPosition) {
        this.startPosition = startPosition;
    }

    public void stop() {
        running = false;
        needsRebuild = true;
        player.release();
    }

}
