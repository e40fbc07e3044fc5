/*
 * Process-wide static switches that control ad display and ad click handling.
 * consumePendingRefresh reads pendingRefresh and clears it, so a true value is returned once per
 * setting.
 */
package tech.welridex.tuner.tuner.settings;

public class FeatureFlags {
    public static boolean consumePendingRefresh() {
        boolean ret = pendingRefresh;
        if (ret) {
            pendingRefresh = false;
        }
        return ret;
    }

    public static boolean showBanner = false;

    public static boolean showInterstitial = false;

    // 开屏广告类型 "6" 点击时用 PackageUtils.openUrl 打开
    public static boolean openInBrowser = false;

    public static boolean pendingRefresh = false;

    public static boolean openInApp = false;
}
