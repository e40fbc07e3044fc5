package tech.welridex.tuner.tuner.pitch;

public interface PitchListener {

    void onPitchDetected(double pitch, double probability);

    void onError2(int code);
}
