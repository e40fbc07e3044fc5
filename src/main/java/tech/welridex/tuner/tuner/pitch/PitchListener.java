/*
 * Callback contract through which a pitch detector reports each detected frequency with its db
 * value, or reports an integer error code.
 */
package tech.welridex.tuner.tuner.pitch;

public interface PitchListener {

    void onPitchDetected(double frequency, double db);

    void onError(int code);
}
