// Stand-in for the audio DSP library, written from its caller: what the dispatcher hands each buffer to.
package a.a.a;

public interface c {

    void a(b_2 event);
}
