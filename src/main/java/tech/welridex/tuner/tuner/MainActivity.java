/*
 * Hosts the Flutter UI and bridges it to native pitch detection, a metronome, instrument sounds,
 * analytics, WeChat and interstitial ads. Dart drives the native side through one MethodChannel,
 * and three BasicMessageChannels push pitch readings, detector error codes and beat events back.
 * The metronome is kept as a template plus a playing copy: tempo and score go to both, each stop
 * replaces the copy, and an 8 ms Timer task polls the copy's playback head to emit beats,
 * vibrations and torch pulses. Ads load at startup according to AdConfig from one of two networks,
 * and a shared flag lets a failure switch to the other network once. configureFlutterEngine sets
 * up preferences, config and sounds before anything reads them, and onDestroy tears down the
 * timer, ads, detector, metronome and receiver.
 */
package tech.welridex.tuner.tuner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ads.remote.config.AdConfig;

import com.alibaba.fastjson.JSON;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welridex.pipatuner.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.umcrash.UMCrash;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lib.sound.instrument.SoundPlayer2;
import lib.task.BackgroundTask;
import lib.task.TaskCallback;
import lib.task.TaskRunner;

import tech.welridex.tuner.tuner.audio.BeatMark;
import tech.welridex.tuner.tuner.audio.Metronome;
import tech.welridex.tuner.tuner.audio.SoundBank;
import tech.welridex.tuner.tuner.audio.TickListener;
import tech.welridex.tuner.tuner.model.TuningGroup;
import tech.welridex.tuner.tuner.model.TuningSettings;
import tech.welridex.tuner.tuner.pitch.PitchDetector;
import tech.welridex.tuner.tuner.pitch.PitchListener;
import tech.welridex.tuner.tuner.settings.AppConfig;
import tech.welridex.tuner.tuner.settings.FeatureFlags;
import tech.welridex.tuner.tuner.settings.PrefsStore;
import tech.welridex.tuner.tuner.sound.SoundPlayer;
import tech.welridex.tuner.tuner.util.CommonUtils;
import tech.welridex.tuner.tuner.util.JsonUtils;
import tech.welridex.tuner.tuner.util.PackageUtils;

public class MainActivity extends FlutterActivity implements PitchListener, TickListener,UnifiedInterstitialADListener,UnifiedInterstitialMediaListener {

    /**
     * Both values are handed to PrefsStore.init at the top of configureFlutterEngine, before
     * AppConfig.load reads stored settings.
     */
    private static final String PREFS_NAME = "tuner_prefs";
    private static final String PREFS_KEY = "1242379A228FC4045652DD44A9F872E0421392DFA0690CE9";

    /**
     * Created in configureFlutterEngine, and their names must match the Dart side. pitchChannel
     * carries TunerResult messages, eventChannel detector error codes and metronomeChannel a
     * BeatStats per beat.
     */
    BasicMessageChannel<Object> pitchChannel;
    BasicMessageChannel<Object> eventChannel;
    BasicMessageChannel<Object> metronomeChannel;
    private PitchDetector tunerEngine;
    /**
     * metronome is the template that keeps tempo and score; metronomeSession is the copy that
     * plays. resetMetronome drops the session and copies the template again, so settings survive a
     * stop while playback state does not.
     */
    Metronome metronome;
    Metronome metronomeSession;
    /**
     * Only one Timer is kept: startBeatTimer cancels the previous one before creating another.
     */
    private Timer beatTimer;
    UnifiedInterstitialAD interstitialAd;//插屏广告
    private TTAdNative adLoader;
    /**
     * Hold the TTAdSdk ad objects between their load callback and their show; destroyAds destroys
     * expressAd and interstitialAd on exit.
     */
    private TTNativeExpressAd expressAd;
    private TTFullScreenVideoAd fullScreenAd;
    /**
     * Set false when a full-screen video loads and true once its video is cached.
     */
    private boolean fullScreenCached;
    private IWXAPI wxApi;
    private BroadcastReceiver wxReceiver;

    /**
     * Set by stopTuner after the detector is released and cleared by startTuner once it restarts
     * it; startTuner does nothing while this is false.
     */
    private boolean resumeOnStart = false;


    /**
     * Dart sets these through setMetronomeTempoBPM; only the value 1 turns vibration or the torch
     * pulse on, and BeatTask checks them on each first beat of a bar.
     */
    private Integer vibrateEnabled = 0;
    private Integer flashEnabled = 0;

    /**
     * Message 1 turns the torch off and is sent with a delay by flashPulse; message 2 loads ads
     * again from AdConfig. The handler is built with the activity, so both run on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 1:
                    torchOff();
                    break;
                case 2:
                    loadAdByConfig();//根据配置加载广告
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * One-shot fallback between the two ad networks: the first load or render failure on either
     * side clears it and starts the other network, and nothing here sets it back. Example: with ic
     * "1" the express ad errors, so the UnifiedInterstitialAD path loads; if that reports onNoAD,
     * the flag is already false and loading stops.
     */
    private boolean adRetryPending = true;


    /**
     * Sounds must be loaded before any session plays. The session is copied right away because
     * BeatTask and the method handler use metronomeSession without null checks.
     */
    private void initMetronome(){

        SoundBank.loadSounds(this);//加载节拍器的音效
        metronome = new Metronome();
        metronome.setListener(this);
        metronomeSession = metronome.copy();//copy一个

        startBeatTimer();//初始化节拍器定时器功能
        metronome.setVolume(4);


    }
    /**
     * When it is "0", loads an express interaction ad sized from iw and ih, defaulting to 300 by
     * 450. Each value is parsed on its own, so iw "320" with ih "abc" gives 320 by 450 plus a
     * reported error. Any other value of it loads a full-screen video instead.
     */
    private void showExpressInteraction() {

        if ("0".equals(AdConfig.current.it)) {
            int width = 300;
            int height = 450;
            try {
                if(!TextUtils.isEmpty(AdConfig.current.iw)){
                    width = Integer.parseInt(AdConfig.current.iw);
                }
                if(!TextUtils.isEmpty(AdConfig.current.ih)){
                    height = Integer.parseInt(AdConfig.current.ih);
                }
            } catch (Exception e) {
                CommonUtils.reportError(e);
            }
            loadExpressInteractionAd("YOUR_PANGLE_INTERACTION_CODE_ID",width,height);
        } else {
            loadFullScreenVideoAd();
        }
    }

    /**
     * The activity is passed twice; as the PitchListener its onPitchDetected and onError forward
     * results to Dart. Each call builds a new detector.
     */
    private void startTunerEngine() {
        tunerEngine = new PitchDetector(this,this);
        tunerEngine.start();
    }



    /**
     * Launches the mini program named by the id Dart sends, through a new IWXAPI created for this
     * call rather than through wxApi.
     */
    private void openMiniProgram(String username) {
        final String appId = "YOUR_WECHAT_APP_ID";
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = username; // 小程序原始id
        req.miniprogramType = 0;
        api.sendReq(req);


    }


    /**
     * removeMessages drops any pending off message, so pulses close together keep the torch lit
     * until 100 ms after the last one; pulses at 0 and 50 ms turn it off at 150 ms.
     */
    private void flashPulse() {
        torchOn();
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 100);
    }
    /**
     * ie "1" picks an express template slot of 1080 by 1920, any other value a native slot; dt "1"
     * sets download type 1, otherwise 0. The video is shown from the cache callback, not the load
     * callback.
     */
    private void loadFullScreenVideoAd() {

        //根据配置决定是否为模板还是原生插屏广告
        AdSlot adSlot;
        if("1".equals(AdConfig.current.ie)){
            //模板广告
            AdSlot.Builder builder = new AdSlot.Builder()
                    .setCodeId("YOUR_PANGLE_FULLSCREEN_EXPRESS_CODE_ID")
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .setDownloadType("1".equals(AdConfig.current.dt)?1:0)
                    .setExpressViewAcceptedSize(1080, 1920);
            adSlot = builder.build();
        }else{
            //原生插屏广告
            AdSlot.Builder builder = new AdSlot.Builder()
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .setDownloadType("1".equals(AdConfig.current.dt)?1:0)
                    .setCodeId("YOUR_PANGLE_FULLSCREEN_CODE_ID");
            adSlot = builder.build();
        }

        adLoader = TTAdSdk.getAdManager().createAdNative(this);
        adLoader.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {

                // A load error switches once to the UnifiedInterstitialAD path, guarded by
                // adRetryPending.
                if(adRetryPending){
                    adRetryPending = false;
                    loadInterstitialAd();
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                // Only stored here; the show waits for onFullScreenVideoCached.
                fullScreenAd = ttFullScreenVideoAd;
                fullScreenCached = false;
            }

            @Override
            public void onFullScreenVideoCached() {

            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                fullScreenCached = true;
                // The reference is cleared after the show, so a further cache callback for the
                // same load cannot show it a second time.
                if(fullScreenAd!=null){
                    fullScreenAd.showFullScreenVideoAd(MainActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS,null);
                    fullScreenAd = null;
                }

            }
        });

    }
    /**
     * Requests one express interaction ad of the given size. On load, the first ad gets its
     * listener before render is called, because the render result arrives through that listener:
     * success shows the ad and failure starts the fallback.
     */
    private void loadExpressInteractionAd(String codeId,int width,int height) {

        adLoader = TTAdSdk.getAdManager().createAdNative(this);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId) //广告位id
                .setAdCount(1)
                .setDownloadType("1".equals(AdConfig.current.dt)?1:0)
                .setExpressViewAcceptedSize(width,height)//期望模板广告view的size
                .build();

        adLoader.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                if(adRetryPending){
                    adRetryPending = false;
                    loadInterstitialAd();
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list ends the flow with no fallback.
                if (ads == null || ads.size() == 0){
                    return;
                }
                expressAd = ads.get(0);

                expressAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                    @Override
                    public void onAdDismiss() {
                    }

                    @Override
                    public void onAdClicked(View view, int i) {
                    }

                    @Override
                    public void onAdShow(View view, int i) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        if(adRetryPending){
                            adRetryPending = false;
                            loadInterstitialAd();
                        }
                    }

                    @Override
                    public void onRenderSuccess(View view, final float width, final float height) {
                        expressAd.showInteractionExpressAd(MainActivity.this);
                    }
                });

                // expressAd was just assigned, so renderExpressAd's null check passes.
                renderExpressAd();
            }
        });

    }

    /**
     * Zeroes the finished session's pitch, volume, start position and beat marks and sets 20 BPM
     * before dropping it, then copies the template so the next session starts from the saved tempo
     * and score.
     */
    private void resetMetronome() {
        metronomeSession.setPitch(0.0);
        metronomeSession.setVolume(0);
        metronomeSession.setStartPosition(0.0);
        metronomeSession.setBpm(20.0);
        metronomeSession.beatMarks.clear();
        metronomeSession = metronome.copy();
    }

    /**
     * Stopping first swaps in a fresh copy of the template, so each start plays a new session.
     * metronomeSession.call() then runs as a background task whose result and errors are ignored;
     * BeatTask picks the session up through isRunning.
     */
    private void startMetronome() {

        stopMetronome();

        TaskRunner.run(this,new BackgroundTask<Boolean>() {
                    @Override
                    public Boolean call() {
                        return metronomeSession.call();
                    }
                },
                new TaskCallback<Boolean>() {
                    @Override
                    public void onError(Context context, Exception e) {

                    }

                    @Override
                    public void onSuccess(Context context, Boolean o) {

                    }
                });

    }

    /**
     * After this returns, metronomeSession is a new copy that has not been started.
     */
    private void stopMetronome() {
        metronomeSession.stop();
        resetMetronome();
    }

    /**
     * Packs AppConfig's custom tunings and sort list into a TuningSettings and serializes it with
     * fastjson; Dart reads it through getLastVersionConfig.
     */
    public String buildConfigJson(){

        TuningSettings settings = new TuningSettings();
        settings.custom_tuning = AppConfig.getInstance().getCustomTunings();
        settings.sort_list = AppConfig.getInstance().getSortList();
        return JSON.toJSONString(settings);

    }


    /**
     * Counts consecutive checks in AppConfig's retry count: each pending refresh adds one, and a
     * check without one resets it to 0. When it reaches 3, as in 0, 1, 2, 3, the detector listener
     * is cleared and a dialog that cannot be cancelled appears, whose only button ends the
     * process.
     */
    private void checkConnectionOnUi() {

        runOnUiThread(()->{
            if(FeatureFlags.consumePendingRefresh()){
                AppConfig.getInstance().setRetryCount(AppConfig.getInstance().getRetryCount()+1);
                if(AppConfig.getInstance().getRetryCount()>=3){

                    //还是刷新失败提示用户
                    if(tunerEngine!=null){
                        // A failure here is reported and the dialog is still shown.
                        try {
                            tunerEngine.clearListener();
                        } catch (Exception e) {
                            CommonUtils.reportError(e);
                        }
                    }
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.canNotConnectToServer))
                            .setMessage(getString(R.string.pleaseCheckYourNetWork))
                            .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    exitApp();//退出应用
                                }
                            }).setCancelable(false)
                            .create()
                            .show();

                }

            }else{
                AppConfig.getInstance().setRetryCount(0);
            }
        });
    }

    /**
     * Any failure is reported rather than thrown, so openAppStore still answers.
     */
    private void launchPackage(@NonNull String packageName) {
        try {
            Intent launchIntentForPackage = this.getPackageManager().getLaunchIntentForPackage(packageName);
            this.startActivity(launchIntentForPackage);
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }

    }

    private void openMarketPage(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }

    /**
     * Works only on API 23 and up and uses the first camera id in the list; errors are reported.
     */
    private void torchOn() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                String mCameraId = mCameraManager.getCameraIdList()[0];
                mCameraManager.setTorchMode(mCameraId, true);

            }
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }


    /**
     * Sleeps two seconds on an io-scheduler thread, then calls checkConnectionOnUi, which posts
     * its own work to the UI thread; an interrupted sleep skips the check.
     */
    private void scheduleConnectionCheck() {

        Observable.create(emitter -> {

                try
                {
                    Thread.sleep(2000);
                    checkConnectionOnUi();
                }
                catch (Exception e)
                {
                }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> {
                });

    }

    /**
     * Ends the process at once, so lifecycle callbacks such as onDestroy do not run.
     */
    private void exitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * The app is registered at once, and again each time WeChat broadcasts a refresh. onDestroy
     * unregisters the receiver.
     */
    private void registerWeChatApi() {
        String appId = "YOUR_WECHAT_APP_ID";
        wxApi = WXAPIFactory.createWXAPI(this, appId, true);
        wxApi.registerApp(appId);
        wxReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context,Intent intent ){
                //将该app注册到微信
                wxApi.registerApp(appId);
            }
        };
        //注册广播
        registerReceiver(wxReceiver,new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));


    }

    /**
     * The ad has to exist before this is called, or the call throws a NullPointerException.
     */
    private void applyVideoOption() {

        // Videos autoplay muted and the detail page is muted too.
        VideoOption.Builder builder = new VideoOption.Builder();
        VideoOption videoOption = builder.setAutoPlayMuted(true)//设置播放是否有声音
                .setAutoPlayPolicy(1)// 设置视频自动播放的策略
                .setDetailPageMuted(true)//设置详情页是否静音
                .build();
        interstitialAd.setVideoOption(videoOption);
    }

    /**
     * 显示全屏插屏广告
     */
    private void showFullScreenAd(){
        // Shows only an ad that exists and is still valid; reached through showAdByConfig when it
        // is not "0".
        if (this.interstitialAd != null && this.interstitialAd.isValid()) {
            interstitialAd.showFullScreenAD(MainActivity.this);
        }
    }

    /**
     * The outcome arrives through the AdInteractionListener set in loadExpressInteractionAd.
     */
    private void renderExpressAd() {
        if(expressAd!=null){
            expressAd.render();
        }
    }

    /**
     * ic "2" starts with the UnifiedInterstitialAD network and "1" with the TTAdSdk network; any
     * other value loads no ad. Runs at startup and for handler message 2.
     */
    private void loadAdByConfig() {
        //判断广告类型
        if("2".equals(AdConfig.current.ic)){
            //广点通广告
            loadInterstitialAd();

        }else if("1".equals(AdConfig.current.ic)){
            //穿山甲广告
            showExpressInteraction();
        }

    }

    /**
     * Same guard as showFullScreenAd, for the case where it is "0".
     */
    private void showInterstitialAd(){
        if (this.interstitialAd != null && this.interstitialAd.isValid()) {
            interstitialAd.show();
        }
    }

    /**
     * Reads it again at show time, so the show call matches the load call made by
     * loadInterstitialAd as long as AdConfig.current is unchanged in between.
     */
    private void showAdByConfig() {

        if("0".equals(AdConfig.current.it)){
            //广点通广告
            showInterstitialAd();
        }else{
            //广点通全屏广告
            showFullScreenAd();
        }
    }

    /**
     * Runs on the Timer thread and turns the playing session's beat marks into beat events once
     * the audio track's playback head passes each mark's sample offset; UI work is posted with
     * runOnUiThread.
     */
    public class BeatTask extends TimerTask {

        @Override
        public void run() {

            try {

                // Idle sessions are skipped, so the timer can run all the time.
                if(!metronomeSession.isRunning()){
                    return;
                }

                int bufferPosition = metronomeSession.getPlayer().getTrack().getPlaybackHeadPosition();

                //remove old ticks
                if(metronomeSession.beatMarks.size()>100){
                    metronomeSession.beatMarks.remove(0);
                }

                int i;
                // Scans from the newest mark down. With tick count 5 and marks 3 to 7, marks 7 and
                // 6 are passed over, mark 5 fires if the head is past its offset, and mark 4,
                // being below the count, ends the run.
                for (i=metronomeSession.beatMarks.size()-1;i>=0;i--)
                {
                    if(metronomeSession.beatMarks.get(i).index == metronomeSession.getTickCount()){
                        if(bufferPosition>metronomeSession.beatMarks.get(i).sampleOffset){

                            BeatMark mark = metronomeSession.beatMarks.get(i);

                            // addTick runs here, before the next 8 ms run, so the same mark
                            // matches once. Vibration and flash fire only on beat 1 of a bar.
                            metronomeSession.addTick();
                            runOnUiThread(() -> {
                                // mark is a local, so the lambda sends the matched mark even if
                                // the list changes before the UI thread runs it.
                                metronomeChannel.send(new BeatStats(mark));
                                if(mark.beatNumber ==1){
                                    if(vibrateEnabled==1){
                                        vibrate();
                                    }
                                    if(flashEnabled==1){
                                        flashPulse();
                                    }
                                }
                            });
                        }
                    }
                    else{
                        // An older mark ends the scan; marks below it are not examined.
                        if(metronomeSession.beatMarks.get(i).index < metronomeSession.getTickCount()){
                            return;
                        }
                    }
                }


            } catch (Exception e) {
                CommonUtils.reportError(e);
            }
        }
    }
    /**
     * The first run comes after one second and each later run 8 ms after the previous one, so
     * there are at most about 125 polls a second.
     */
    private void startBeatTimer() {
        cancelBeatTimer();
        beatTimer = new Timer();
        BeatTask beatTask = new BeatTask();
        beatTimer.schedule(beatTask,1000,8);
    }

    @Override
    public void onPitchDetected(double frequency, double db) {
        // Posted to the UI thread because Flutter channels must be used from the platform thread;
        // frequency and level travel together in one TunerResult.
        runOnUiThread(() -> pitchChannel.send(new TunerResult(frequency, db)));
    }

    @Override
    public void onError(int error) {
        // The error code is sent to Dart as the bare integer.
        eventChannel.send(error);
    }

    /**
     * Pattern {0, 100} means no delay, then 100 ms of vibration, and -1 means no repeat.
     */
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                long[] pattern = {0, 100};
                v.vibrate(pattern, -1);
            }
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }

    /**
     * The event id joins eventid and aid, and aid is also sent as an attribute; "adClick" and "b1"
     * log event "adClick_b1" with aid "b1".
     */
    private void logEvent(String eventid,String aid){
        Map<String,Object> map = new HashMap<>();
        map.put("aid",aid);
        MobclickAgent.onEventObject(this,eventid+"_"+aid,map);
    }

    /**
     * The beat timer is cancelled first so no further BeatTask runs are scheduled while the
     * session stops; the detector is resumed and released as in stopTuner; the receiver is
     * unregistered only if registerWeChatApi created it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelBeatTimer();
        destroyAds();
        if (tunerEngine != null) {
            tunerEngine.resume();
            tunerEngine.release();
        }
        metronomeSession.stop();
        if (wxReceiver != null) {
            unregisterReceiver(wxReceiver);
        }
    }

    /**
     * Does nothing when no timer exists; errors are reported.
     */
    private void cancelBeatTimer() {
        try {
            if (beatTimer != null) {
                beatTimer.cancel();
            }
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }



    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {

        // Settings and sounds first: getLastVersionConfig, the connection check and
        // playCorrectSound read them.
        PrefsStore.getInstance().init(this, PREFS_NAME, PREFS_KEY);
        AppConfig.getInstance().load();
        SoundPlayer.getInstance().init(this);

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Ads and the metronome start before the channels below exist; BeatTask only sends once a
        // session is running, and a session only starts through the method channel.
        loadAdByConfig();

        initMetronome();//初始化节拍器


        // Returns at once; the check itself runs two seconds later.
        scheduleConnectionCheck();

        // 注册原生插件
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        pitchChannel = new BasicMessageChannel<>(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/pd_message_channel",
                StandardMessageCodec.INSTANCE);
        eventChannel = new BasicMessageChannel<>(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/em_message_channel",
                StandardMessageCodec.INSTANCE);
        metronomeChannel = new BasicMessageChannel<>(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/metronome_message_channel",
                StandardMessageCodec.INSTANCE);

        // Cases ending in break fall through to result.success(true) at the end, while cases
        // ending in return answer for themselves, so each path calls result once. Unknown methods
        // get notImplemented.
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "tech.welridex.tuner/method_channel")
                .setMethodCallHandler((call, result) -> {
                    switch (call.method) {
                        case "initTuner":
                            startTunerEngine();
                            break;
                        // Restarts only a detector that stopTuner released; initTuner does the
                        // first start.
                        case "startTuner":
                            if (resumeOnStart && tunerEngine!=null)
                            {
                                tunerEngine.start();
                                resumeOnStart = false;
                            }
                            break;
                        case "stopTuner":
                            // 停止同时释放资源
                            if (tunerEngine != null)
                            {
                                // The stop path resumes and releases the detector and records that
                                // a restart is needed.
                                tunerEngine.resume();
                                tunerEngine.release();
                                resumeOnStart = true;
                            }
                            break;
                        case "resumeTuner":
                            if (tunerEngine != null) {
                                tunerEngine.resume();
                            }
                            break;
                        case "pauseTuner":
                            if (tunerEngine != null) {
                                tunerEngine.pause();
                            }
                            break;
                        // Any exception answers false and returns before the shared success(true).
                        case "playInstrumentSound":

                            try {
                                SoundPlayer2.getInstance().play(call.argument("instrumentType"), call.argument("keyNumber"));
                            } catch (Exception e) {
                                result.success(false);
                                return;
                            }
                            break;
                        // Errors in these two cases are ignored and the call still answers true.
                        case "stopInstrumentSound":
                            try {
                                SoundPlayer2.getInstance().stop();
                            } catch (Exception e) {
                            }
                            break;
                        case "playCorrectSound":
                            try {
                                SoundPlayer.getInstance().playCorrect();
                            } catch (Exception e) {
                            }
                            break;
                        // Tempo and score go to both template and session, so the running session
                        // changes now and later copies keep it. mbp is optional JSON for a
                        // TuningGroup; v and f change the vibration and flash flags only when
                        // present. Failures are reported and the call still answers true.
                        case "setMetronomeTempoBPM":
                            try {
                                metronome.setBpm(call.argument("tempoBPM"));
                                metronomeSession.setBpm(call.argument("tempoBPM"));
                                String mbp = call.argument("mbp");
                                if(mbp!=null){
                                    TuningGroup group = JsonUtils.fromJson(mbp,TuningGroup.class);
                                    metronome.setScore(group);
                                    metronomeSession.setScore(group);
                                }

                                Integer v = call.argument("v");
                                if(v!=null){
                                    vibrateEnabled = v;
                                }
                                Integer f = call.argument("f");
                                if(f!=null){
                                    flashEnabled = f;
                                }

                                // Runtime permissions exist from API 23; requestCameraPermission
                                // asks only while flash is on.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    requestCameraPermission();
                                }

                            } catch (Exception e) {
                                CommonUtils.reportError(e);
                            }
                            break;
                        case "startMetronome":
                            startMetronome();
                            break;
                        case "stopMetronome":
                            stopMetronome();
                            break;
                        // appStoreUrl is used as a package name: if installed, the app is launched
                        // and the answer is false; otherwise the store page opens and the answer
                        // is true. Errors answer false.
                        case "openAppStore":
                            try {
                                String url = call.argument("appStoreUrl");
                                boolean install = PackageUtils.isPackageInstalled(url, getContext());

                                if(install){
                                    launchPackage(url);
                                    result.success(false);//不发起购买
                                }else{
                                    openMarketPage(url);
                                    result.success(true);//发起购买
                                }

                            } catch (Exception e) {
                                result.success(false);
                                CommonUtils.reportError(e);
                            }
                            return;
                        // Answers true once sendReq is made; no WeChat response is awaited.
                        case "openMp":
                            try {
                                String appId = call.argument("appId");
                                openMiniProgram(appId);
                                result.success(true);
                            } catch (Exception e) {
                                result.success(false);
                                CommonUtils.reportError(e);
                            }
                            return;
                        case "moveTaskToBack":
                            moveTaskToBack(true);
                            break;
                        case "getLastVersionConfig":
                            result.success(buildConfigJson());
                            return;
                        // Logging failures are reported; the call still answers true.
                        case "adClickEvent":
                            try {
                                String eventId = call.argument("eventId");
                                String aid = call.argument("aid");
                                logEvent(eventId,aid);
                            } catch (Exception e) {
                                CommonUtils.reportError(e);
                            }
                            break;
                        // Dart text is filed as custom logs typed FlutterCrash or FlutterError;
                        // failures of the logging itself are ignored.
                        case "reportCrash":
                            try {
                                String errorInfo = call.argument("crashInfo");
                                UMCrash.generateCustomLog(errorInfo,"FlutterCrash");
                            } catch (Exception e) {
                            }
                            break;
                        case "reportError":
                            try {
                                String errorInfo = call.argument("errorInfo");
                                Log.w("reportError",errorInfo);
                                UMCrash.generateCustomLog(errorInfo,"FlutterError");
                            } catch (Exception e) {
                            }
                            break;
                        // These answer FeatureFlags.openInBrowser and openInApp as stored, without
                        // checking for any installed package.
                        case "isTbInst":

                            result.success(FeatureFlags.openInBrowser);
                            return;

                        case "isJdInst":
                            result.success(FeatureFlags.openInApp);
                            return;
                        // Hands url to PackageUtils.openUrl; errors answer false.
                        case "openApp":
                            try {
                                String url = call.argument("url");
                                PackageUtils.openUrl(this,url);
                                result.success(true);
                            } catch (Exception e) {
                                result.success(false);
                                CommonUtils.reportError(e);
                            }
                            return;
                        default:
                            result.notImplemented();
                            return;
                    }

                    result.success(true);
                });

        //注册微信api
        String appId = "YOUR_WECHAT_APP_ID";
        // WeChat registration runs last, after the method handler is installed.
        if(!TextUtils.isEmpty(appId)){
            registerWeChatApi();
        }



    }

    /**
     * Reached through handler message 1, 100 ms after flashPulse; same API 23 check and first
     * camera id as torchOn.
     */
    private void torchOff() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                String mCameraId = mCameraManager.getCameraIdList()[0];
                mCameraManager.setTorchMode(mCameraId, false);

            }
        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }

    /**
     * Both destroys share one try, so if the first throws, the express ad is not destroyed and the
     * error is reported.
     */
    private void destroyAds() {
        try {
            if (this.interstitialAd != null) {
                interstitialAd.destroy();
            }
            if (this.expressAd != null) {
                expressAd.destroy();
            }

        } catch (Exception e) {
            CommonUtils.reportError(e);
        }
    }

    /**
     * Passes the activity's resume and pause to MobclickAgent, paired with onPause below.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * onRequestPermissionsResult checks again only after a grant, so a refusal is not prompted
     * again.
     */
    private void requestCameraPermission() {
            // With flash not at 1 the list stays empty, hasPermission stays true and no dialog
            // appears. Request code 257 ties the request to onRequestPermissionsResult.
            List<String> permissions = new ArrayList<String>();
            if (flashEnabled==1) {
                permissions.add(Manifest.permission.CAMERA);
            }

            boolean hasPermission = true;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            }
            if (!hasPermission) {
                ActivityCompat.
                        requestPermissions(this, permissions.toArray(new String[0]), 257);
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // After a grant, the repeat call finds CAMERA granted and ends without another request.
        if (requestCode == 257 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        }
    }



    /**
     * @param adId 广告位id
     */
    private UnifiedInterstitialAD createInterstitialAd(String adId) {

        // A previous ad is closed and destroyed before being replaced; this activity receives both
        // the ad and the media callbacks.
        if (interstitialAd != null) {
            interstitialAd.close();
            interstitialAd.destroy();
        }
        interstitialAd = new UnifiedInterstitialAD(this, adId, this);

        interstitialAd.setMediaListener(this);

        return interstitialAd;
    }
    /**
     * it "0" loads a regular interstitial and any other value a full-screen one, each under its
     * own ad id; video options are set between creation and load.
     */
    private void loadInterstitialAd(){

        if("0".equals(AdConfig.current.it)){
            interstitialAd = createInterstitialAd("YOUR_GDT_INTERSTITIAL_ID");
            applyVideoOption();
            interstitialAd.loadAD();
        }else {
            interstitialAd = createInterstitialAd("YOUR_GDT_FULLSCREEN_ID");
            applyVideoOption();
            interstitialAd.loadFullScreenAD();
        }




    }


    /**
     * The empty callbacks are required by the two listener interfaces; only onVideoCached, onNoAD,
     * onRenderSuccess and onRenderFail act.
     */
    @Override
    public void onADReceive() {

    }

    /**
     * Both this and onRenderSuccess lead to showAdByConfig, where isValid decides whether the show
     * goes ahead.
     */
    @Override
    public void onVideoCached() {
        showAdByConfig();
    }

    /**
     * If the fallback is still unused, switches to the TTAdSdk network through
     * showExpressInteraction; otherwise loading stops.
     */
    @Override
    public void onNoAD(AdError adError) {

        if(adRetryPending){
            adRetryPending = false;
            showExpressInteraction();
        }
    }

    @Override
    public void onADOpened() {

    }

    @Override
    public void onADExposure() {

    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onADLeftApplication() {

    }

    @Override
    public void onADClosed() {

    }

    @Override
    public void onVideoInit() {

    }

    @Override
    public void onVideoLoading() {

    }

    @Override
    public void onVideoReady(long l) {

    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoPause() {

    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onVideoError(AdError adError) {

    }

    @Override
    public void onVideoPageOpen() {

    }

    @Override
    public void onVideoPageClose() {

    }

    @Override
    public void onRenderSuccess() {
        showAdByConfig();
    }

    @Override
    public void onRenderFail() {
        // The same one-shot fallback as onNoAD, for a render failure.
        if(adRetryPending){
            adRetryPending = false;
            showExpressInteraction();
        }

    }


}
