// Stand-in for GDT's interstitial 2.0 ad: a load fills on the main thread unless noFill is set; a loaded ad shows once.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    /** Set by a test or a run: every GDT load answers no fill (onNoAD). */
    public static boolean noFill;
    /** Loads asked for, and the last ad made. */
    public static int loads;
    public static UnifiedInterstitialAD last;

    public final String posId;
    public boolean fullScreen;
    public int shown;
    private final UnifiedInterstitialADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
        last = this;
    }

    /**
     * This listener and the video option below are dropped, so no video callback ever fires; GDT's
     * ad keeps both.
     */
    public void setMediaListener(UnifiedInterstitialMediaListener mediaListener) {
    }

    public void setVideoOption(VideoOption option) {
    }

    public void loadAD() {
        load(false);
    }

    public void loadFullScreenAD() {
        load(true);
    }

    private void load(boolean full) {
        fullScreen = full;
        loads++;
        Log.i("GDT", "load " + posId + (noFill ? ": no fill" : ""));
        handler.post(() -> {
            if (noFill) {
                listener.onNoAD(new AdError(5004, "no fill"));
                return;
            }
            loaded = true;
            listener.onADReceive();
            listener.onVideoCached();
            listener.onRenderSuccess();
        });
    }

    /** A loaded ad that has not been shown yet. */
    public boolean isValid() {
        return loaded && shown == 0;
    }

    public void show() {
        // No onADOpened, onADExposure or onADClosed follows a show here, unlike GDT's ad.
        shown++;
        Log.i("GDT", "shown interstitial " + posId);
    }

    public void showFullScreenAD(Activity activity) {
        shown++;
        Log.i("GDT", "shown full screen " + posId);
    }

    public void close() {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        loaded = false;
    }
}
