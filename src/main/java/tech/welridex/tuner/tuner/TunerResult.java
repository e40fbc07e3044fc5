/*
 * Packs one pitch reading, its frequency and its level in dB, into a map ready to be sent as a
 * channel message.
 */
package tech.welridex.tuner.tuner;

import java.util.HashMap;

/**
 * The pitch result that MainActivity sends on the pd channel.
 */
class TunerResult extends HashMap<String, Object> {

    TunerResult(double frequency, double db) {
        put("frequency", frequency);
        put("db", db);
    }
}
