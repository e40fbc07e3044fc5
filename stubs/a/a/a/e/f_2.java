// Stand-in for the audio DSP library, written from its caller: gets the pitch of each buffer.
package a.a.a.e;

import a.a.a.b_2;

public interface f_2 {

    void a(g result, b_2 event);
}
