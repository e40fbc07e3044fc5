// Stand-in for Pangle's ad manager: its loaders fill on the main thread unless TTAdSdk.noFill is set.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            @Override
            public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
                // Every load answers on the next main-looper turn with either an ad or no fill,
                // and makes none of Pangle's network requests.
                if (load(slot, () -> listener.onError(20001, "no fill"))) {
                    return;
                }
                post(() -> {
                    TTFullScreenVideoAd ad = new TTFullScreenVideoAd(slot);
                    listener.onFullScreenVideoAdLoad(ad);
                    listener.onFullScreenVideoCached(ad);
                });
            }

            @Override
            public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
                if (load(slot, () -> listener.onError(20001, "no fill"))) {
                    return;
                }
                post(() -> listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(slot))));
            }
        };
    }

    /** Records the load; with no fill, posts the error and answers true. */
    private static boolean load(AdSlot slot, Runnable error) {
        TTAdSdk.loads++;
        TTAdSdk.lastSlot = slot;
        Log.i("Pangle", "load " + slot.codeId + (TTAdSdk.noFill ? ": no fill" : ""));
        if (TTAdSdk.noFill) {
            post(error);
        }
        return TTAdSdk.noFill;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
