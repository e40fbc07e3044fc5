// Stand-in for the audio DSP library, written from its caller: the pitch found in one buffer.
package a.a.a.e;

public class g {

    private final float pitch;

    g(float pitch) {
        this.pitch = pitch;
    }

    // The pitch in Hz, -1 where none was found.
    public float b() {
        return pitch;
    }
}
