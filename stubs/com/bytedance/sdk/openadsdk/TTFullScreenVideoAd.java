// Stand-in for Pangle's full-screen video ad: a show is counted in TTAdSdk.shown.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd {
    private final AdSlot slot;

    TTFullScreenVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes scene, String sceneName) {
        // No video plays and no callback follows, unlike Pangle's ad.
        TTAdSdk.show("full screen " + slot.codeId);
    }
}
