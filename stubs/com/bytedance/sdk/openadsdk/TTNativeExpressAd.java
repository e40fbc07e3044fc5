// Stand-in for Pangle's express (template) ad: render() succeeds; a show is counted in TTAdSdk.shown.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

public class TTNativeExpressAd {
    private final AdSlot slot;
    private AdInteractionListener listener;

    TTNativeExpressAd(AdSlot slot) {
        this.slot = slot;
    }

    public void setExpressInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void render() {
        TTAdManager.post(() -> {
            if (listener == null) {
                return;
            }
            // The view is null here, unlike Pangle, which passes the rendered ad view.
            listener.onRenderSuccess(null, slot.width, slot.height);
        });
    }

    public void showInteractionExpressAd(Activity activity) {
        TTAdSdk.show("express " + slot.codeId + " " + slot.width + "x" + slot.height);
    }

    public void destroy() {
        listener = null;
    }

    public interface AdInteractionListener {
        void onAdDismiss();

        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
