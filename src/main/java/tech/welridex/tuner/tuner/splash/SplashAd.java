/*
 * Shows a splash image ad described by a TimingConfig and reports the outcome to a SplashCallback.
 * show checks the views and the config, arms a 5-second fallback message on the main-looper
 * handler, and starts a Glide load. A load failure or that timeout runs the fallback, which hides
 * the view and reports failure. A successful load cancels the fallback, shows the skip button and
 * starts a one-second Timer countdown from 5. Skipping or reaching zero dismisses the ad. The
 * shared finished flag lets only the first of the fallback or a dismissal report.
 */
package tech.welridex.tuner.tuner.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.net.EventReporter;
import app.net.dto.device.TimingConfig;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welridex.pipatuner.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tech.welridex.tuner.tuner.activity.WA;
import tech.welridex.tuner.tuner.settings.FeatureFlags;
import tech.welridex.tuner.tuner.util.CommonUtils;
import tech.welridex.tuner.tuner.util.MainHandler;
import tech.welridex.tuner.tuner.util.PackageUtils;

public class SplashAd {
    private SplashViews views;
    private Context context;
    private TimingConfig ad;
    private SplashCallback callback;
    private Timer timer = null;

    /**
     * Any message runs the fallback. If no outcome has been reached yet, it stops the countdown,
     * hides the view, reports failure and marks the ad finished.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (finished) {
                return;
            }
            cancelTimer();
            finishWithoutAd();
            finished = true;
        }
    };
    /**
     * Seconds left before auto-dismissal, shown on the skip button.
     */
    private int countdown = 5;
    private boolean finished = false;

    /**
     * 开屏广告构造函数
     *
     * @param context  上下文
     * @param ad       广告配置
     * @param callback 广告状态监听器
     */
    public SplashAd(Context context, TimingConfig ad, @NonNull SplashCallback callback) {
        this.context = context;
        this.ad = ad;
        this.callback = callback;
    }

    /**
     * Parses the JSON into a TimingConfig. If parsing yields null, show treats it as no ad.
     */
    public SplashAd(Context context, String ad, @NonNull SplashCallback callback) {
        this(context, JSON.parseObject(ad, TimingConfig.class), callback);
    }

    /**
     * 拉取并展示广告
     *
     * @param views 包含广告必要的元素的集合
     */
    public void show(@NonNull SplashViews views) {
        // The views are stored before the checks because finishWithoutAd hides views.view.
        this.views = views;
        if (views.imageView == null) {
            finishWithoutAd();
            return;
        }

        if (ad == null) {
            finishWithoutAd();
            return;
        }

        if (TextUtils.isEmpty(ad.id)) {
            finishWithoutAd();
            return;
        }

        views.skipButton.setOnClickListener((view) -> dismissAd());
        views.imageView.setOnClickListener((v) -> handleClick());

        // If the image neither loads nor fails within 5000 ms, this message triggers the failure
        // path.
        handler.sendEmptyMessageDelayed(1, 5000);
        this.views.view.setVisibility(View.VISIBLE);

        RequestOptions options = new RequestOptions();
        Glide.with(context)
                .load(ad.bg)
                .apply(options.centerCrop())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A failure runs the fallback now; its finished check reports failure once.
                        handler.sendEmptyMessage(1);
                        // Returning false lets Glide go on with its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Removing the pending fallback keeps the timeout from hiding an ad that
                        // has already appeared.
                        handler.removeMessages(1);

                        if (!finished) {
                            SplashAd.this.views.skipButton.setVisibility(View.VISIBLE);
                            updateSkipText();
                            startCountdown(5);
                        }

                        // Returning false lets Glide set the drawable into the ImageView as usual.
                        return false;
                    }

                }).into(views.imageView);

    }

    /**
     * The skip button and the countdown both end up here. The finished check lets only the first
     * of them hide the view and call onADDismissed.
     */
    private void dismissAd() {
        MainHandler.mainHandler.post(() -> {
            if (finished) {
                return;
            }
            cancelTimer();
            SplashAd.this.views.view.setVisibility(View.GONE);
            SplashAd.this.callback.onADDismissed();
            finished = true;
        });
    }

    /**
     * The first tick comes after 1 s, then one tick every second. Starting from 5, the fifth tick,
     * at about 5 s, brings the count to 0 and dismisses the ad.
     */
    private void startCountdown(int countdown) {
        this.countdown = countdown;
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new CountdownTask(), 1000, 1000);
    }

    public class CountdownTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Runs on the Timer thread, so the UI work is posted. Once finished is set, the
                // text update posted after a dismissal does nothing.
                --countdown;

                if (countdown == 0) {
                    dismissAd();
                }

                MainHandler.mainHandler.post(() -> {
                    updateSkipText();
                });
            } catch (Exception e) {
                CommonUtils.reportError(e);
            }

        }
    }

    /**
     * Logs a Umeng event whose id ends with the ad id, for example "splash_click_42" with aid
     * "42", and also reports it through EventReporter.
     */
    private void trackEvent(String eventId, String adId) {
        Map<String, Object> params = new HashMap<>();
        params.put("aid", adId);
        MobclickAgent.onEventObject(context, eventId + "_" + adId, params);
        EventReporter.report("3", adId);
    }

    /**
     * Synchronized because both the handler and the posted dismissal can call it. Nulling the
     * timer lets startCountdown create a new one.
     */
    private synchronized void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }

    private void openMiniProgram(String originId) {
        if (TextUtils.isEmpty("YOUR_WX_APP_ID")) {
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = originId;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    /**
     * The click is tracked for every ad type, including types that do nothing. Types "6" and "7"
     * open the URL only when their FeatureFlags switch is on.
     */
    private void handleClick() {
        trackEvent("splash_click", ad.id);
        // 按广告类型处理点击，其余类型不处理
        switch (ad.tp) {
            case "1":
                openInWebView(ad.du);
                break;
            case "2":
                openApp(ad.du);
                break;
            case "5":
                openMiniProgram(ad.du);
                break;
            case "6":
                if (FeatureFlags.openInBrowser) {
                    PackageUtils.openUrl(context, ad.du);
                }
                break;
            case "7":
                if (FeatureFlags.openInApp) {
                    PackageUtils.openUrl(context, ad.du);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the image and skip views by id inside the root view. show requires imageView, and
     * uses skipButton without a null check.
     */
    public static class SplashViews {
        View view;
        ImageView imageView;
        TextView skipButton;

        public SplashViews(View rootView) {
            view = rootView;
            imageView = rootView.findViewById(R.id.splashAdImageView);
            skipButton = rootView.findViewById(R.id.skipButton);
        }
    }

    /**
     * Any exception from resolving or starting the launch intent is reported rather than thrown.
     */
    private void launchApp(String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }

    private void openMarket(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }

    /**
     * Launches the target app if it is installed, otherwise sends the user to its store page.
     */
    private void openApp(String packageName) {
        try {
            if (PackageUtils.isPackageInstalled(packageName, context)) {
                launchApp(packageName);
            } else {
                openMarket(packageName);
            }
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }

    /**
     * Passes the URL to WA as the "contentUrl" extra. The transition call needs context to be an
     * Activity; otherwise the cast fails after WA has started, and the error is only reported.
     */
    private void openInWebView(String contentUrl) {
        try {
            Intent contentIntent = new Intent(context, WA.class);
            contentIntent.putExtra("contentUrl", contentUrl);
            context.startActivity(contentIntent);
            ((Activity) context).overridePendingTransition(R.anim.activity_fade_in_and_zoom, R.anim.activity_keep);
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }

    /**
     * Unlike dismissAd, this does not set finished or check it; the fallback handler, which an
     * image failure also runs, does both, so failure is reported once.
     */
    private void finishWithoutAd() {
        MainHandler.mainHandler.post(() -> {
            SplashAd.this.views.view.setVisibility(View.GONE);
            SplashAd.this.callback.onAdFailed();
        });
    }

    /**
     * Produces text such as the skip string followed by " 3". It does nothing once the ad is
     * finished.
     */
    private void updateSkipText() {
        try {
            if (finished) {
                return;
            }
            SplashAd.this.views.skipButton.setText(context.getString(R.string.skip) + " " + countdown);
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }
}
