// Stand-in for the Pangle ad SDK's entry point, with what a test or a run sets and reads.
package com.bytedance.sdk.openadsdk;

import android.util.Log;

public class TTAdSdk {
    /** Set by a test or a run: every Pangle load answers no fill (onError). */
    public static boolean noFill;
    /** Loads asked for, the last one's slot, and ads shown. */
    public static int loads;
    public static AdSlot lastSlot;
    public static int shown;

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }

    static void show(String what) {
        shown++;
        Log.i("Pangle", "shown " + what);
    }
}
