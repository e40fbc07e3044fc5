/*
 * Checks which interstitial ad MainActivity loads and shows at launch for a given remote ad
 * config, and how it falls back from one network to the other. Each case sets the static AdConfig
 * and the no-fill switches of the GDT and Pangle classes, then launches the activity and runs the
 * main looper. It reports load counts, the last ad or slot, and show counts as one string.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ads.remote.config.AdConfig;

import com.alibaba.fastjson.JSON;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdChainTest {

    /** Starts the app with this ad config; answers "GDT loads, last ad, shows | Pangle loads, last slot, shows". */
    private String start(String config, boolean gdtNoFill, boolean pangleNoFill) {
        AdConfig.current = JSON.parseObject(config, AdConfig.class);
        UnifiedInterstitialAD.noFill = gdtNoFill;
        TTAdSdk.noFill = pangleNoFill;
        // The counters and the last-seen ad objects are static, so they are reset before each
        // launch; otherwise the previous case's values would leak into this answer.
        UnifiedInterstitialAD.loads = TTAdSdk.loads = TTAdSdk.shown = 0;
        UnifiedInterstitialAD.last = null;
        TTAdSdk.lastSlot = null;
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper runs the load and show callbacks that were queued during setup,
        // before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        UnifiedInterstitialAD gdt = UnifiedInterstitialAD.last;
        AdSlot slot = TTAdSdk.lastSlot;
        app.pause().stop().destroy();
        // For example, "1 YOUR_GDT_INTERSTITIAL_ID false 1 | 0" means one GDT load of that id, not
        // full screen, shown once, and no Pangle load.
        return UnifiedInterstitialAD.loads + (gdt == null ? "" : " " + gdt.posId + " " + gdt.fullScreen + " " + gdt.shown)
                + " | " + TTAdSdk.loads + (slot == null ? "" : " " + slot.codeId + " " + (int) slot.width + "x" + (int) slot.height + " " + TTAdSdk.shown);
    }

    @Test
    public void choosesTheAdByIcItAndIe() {
        assertEquals("1 YOUR_GDT_INTERSTITIAL_ID false 1 | 0", start("{ic:'2',it:'0'}", false, false));
        assertEquals("1 YOUR_GDT_FULLSCREEN_ID true 1 | 0", start("{ic:'2',it:'1'}", false, false));
        assertEquals("0 | 1 YOUR_PANGLE_INTERACTION_CODE_ID 320x480 1", start("{ic:'1',it:'0',iw:'320',ih:'480'}", false, false));
        // A width that is not a number, here abc, makes the slot fall back to 300x450 even though
        // ih is 480.
        assertEquals("0 | 1 YOUR_PANGLE_INTERACTION_CODE_ID 300x450 1", start("{ic:'1',it:'0',iw:'abc',ih:'480'}", false, false));
        assertEquals("0 | 1 YOUR_PANGLE_FULLSCREEN_EXPRESS_CODE_ID 1080x1920 1", start("{ic:'1',it:'1',ie:'1'}", false, false));
        assertEquals("0 | 1 YOUR_PANGLE_FULLSCREEN_CODE_ID 0x0 1", start("{ic:'1',it:'1',ie:'0'}", false, false));
        // An empty config loads nothing from either network.
        assertEquals("0 | 0", start("{}", false, false));
    }

    @Test
    public void fallsBackOnceToTheOtherNetwork() {
        assertEquals("1 YOUR_GDT_INTERSTITIAL_ID false 0 | 1 YOUR_PANGLE_INTERACTION_CODE_ID 300x450 1", start("{ic:'2',it:'0'}", true, false));
        assertEquals("1 YOUR_GDT_INTERSTITIAL_ID false 1 | 1 YOUR_PANGLE_INTERACTION_CODE_ID 300x450 0", start("{ic:'1',it:'0'}", false, true));
        // When neither network fills, each is tried once and nothing is shown; there is no further
        // retry.
        assertEquals("1 YOUR_GDT_INTERSTITIAL_ID false 0 | 1 YOUR_PANGLE_INTERACTION_CODE_ID 300x450 0", start("{ic:'2',it:'0'}", true, true));
    }
}
