/*
 * Beat boundary that Metronome.play records together with its sample position.
 */
package tech.welridex.tuner.tuner.audio;

public class BeatMark {

    public int index;
    public int sampleOffset;
    public int beatNumber;

}
