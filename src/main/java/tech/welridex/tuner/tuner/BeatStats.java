/*
 * Packs one metronome beat into a map of its index, sample offset and beat number, ready to be
 * sent as a channel message.
 */
package tech.welridex.tuner.tuner;

import java.util.HashMap;

import tech.welridex.tuner.tuner.audio.BeatMark;

/**
 * The beat that MainActivity sends on the metronome channel.
 */
class BeatStats extends HashMap<String, Object> {

    BeatStats(BeatMark mark) {
        put("index", mark.index);
        put("sampleOffset", mark.sampleOffset);
        put("beatNumber", mark.beatNumber);
    }
}
