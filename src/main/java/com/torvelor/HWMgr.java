/*
 * Game messages reach handleGameEvent as JSON holding an eventType and a msg payload. They are
 * unwrapped and dispatched on the UI thread to one private handler per type, and results go back
 * to the game through NativeTool.sendMsgToGame. The _isInitSDKFinish flag gates the AB test flow:
 * requests that arrive before initSDK are queued in _cacheList and replayed once initialization
 * finishes. The rewarded-video flow shares isADLoadSuccess and isReward between showRewardAD and
 * the listener callbacks, and these two flags decide whether VIDEO_CLOSE reports "true" or
 * "false".
 */
package com.torvelor;

import android.content.Context;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnAdidReadListener;
import com.hw.hwadssdk.HwAdsInterface;
import com.hw.hwadssdk.HwAdsRewardVideoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;

import json.JsonHelper;
import json.JsonObject;

/**
 * Bridges game events to the HwAds SDK and sends the results back through NativeTool. Several
 * methods cast the stored context to AppActivity, so preInit must be given the game activity
 * before any other call.
 */
public class HWMgr {
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static HWMgr instance;
    private Context mContext = null;
    private String appID = "";
    private String channelID = "";
    /**
     * gbID, adJustToken, isFireBaseOK and isABTestOpen are passed unchanged to
     * HwAdsInterface.initSDK.
     */
    private String gbID = "YOUR_GB_ID";
    private String adJustToken = "YOUR_ADJUST_APP_TOKEN";
    private String packageName = "";
    private String isFireBaseOK = "yes";
    private String isABTestOpen = "yes";
    /**
     * Set by onRewardedVideoCompleted, then read and reset by onRewardedVideoClosed; also reset at
     * the start of each showRewardAD.
     */
    private Boolean isReward = false;
    private String TAG = "HWMgr";
    /**
     * Set true or false by the load callbacks, and cleared both on show and on close.
     */
    private Boolean isADLoadSuccess = false;
    /**
     * Also makes initSDK run only once, and decides whether startABTest answers now or queues the
     * request.
     */
    private Boolean _isInitSDKFinish = false;  //sdk初始化完成标记
    /**
     * Only HW_SDK_AB_TEST_REQ entries are ever added; initSDK replays and clears them.
     */
    private List<String> _cacheList = null;  //缓存发送事件列表
    /**
     * Holds the "hasGetABTest" marker, which lets AB requests after the first one skip the delay.
     */
    private SharedPreferencesHelper _storageHelper = null;
    /**
     * Measured in seconds and multiplied by 1000 for the timer; it is overwritten whenever
     * startABTest receives a non-null msg.
     */
    private int _abDelayTime = 3;  //ab延时时间

    //单例获取实例
    public static HWMgr getInstance() {
        if (instance == null) {
            instance = new HWMgr();
        }
        return instance;
    }

    //预初始化
    public void preInit(Context context) {
        mContext = context;
        packageName = mContext.getPackageName();
        // Resetting the flag and the cache means a second preInit lets the next INITSDK event
        // initialize the SDK again.
        _isInitSDKFinish = false;
        _cacheList = new ArrayList<String>();
        _storageHelper = new SharedPreferencesHelper(context , "com_wrkj_cssc_hwsdk");
    }

    // 初始化
    public void init(final String msg) {

    }

    /////public Interface
    //上报adjust埋点
    public void reportAdjustPoint(final String eventToken) {
        // Only the event token is sent; the three extra fields are empty strings.
        HwAdsInterface.HwAnalyticsUserNew(eventToken, "", "", "");
    }

    //上报购买行为
    public void reportPurchasePoint(final String json) {
        // Expects the keys token, orderID, productID, currency and price; token is passed as the
        // transaction id, and price stays a string.
        JsonObject jo = JsonHelper.parseObject(json);
        String transactionId = jo.getString("token");
        String orderID = jo.getString("orderID");
        String productId = jo.getString("productID");
        String currencyCode = jo.getString("currency");
        String price = jo.getString("price");
        HwAdsInterface.HwAnalyticsPurchaseSecondVerify("HwPurchase", price, currencyCode, transactionId, productId, 0, orderID, "");
    }


    ////private Interface
    //展示激励广告
    private void showRewardAD(final String msg) {
        // Cleared so that a later close reports a reward only if completion fires after this show.
        isReward = false;
        // The ad is shown if either the load callback flagged success or the SDK itself reports a
        // loaded ad. For example, with no success callback but isRewardLoad() true, it still
        // shows. Otherwise the game gets VIDEO_ERROR with code "101".
        if (!isADLoadSuccess && !HwAdsInterface.isRewardLoad()) {
            //视频未加载
            NativeTool.getInstance().sendMsgToGame(GameEventType.VIDEO_ERROR.getValue(), "101");
        } else {
            // Cleared so that a later show without a new load callback depends on isRewardLoad
            // alone.
            isADLoadSuccess = false;
            //展示激励
            HwAdsInterface.showReward(msg);
            // Sent right after the show call, before any playback callback, with the event name as
            // its payload.
            NativeTool.getInstance().sendMsgToGame(GameEventType.VIDEO_SHOW.getValue(), GameEventType.VIDEO_SHOW.getValue());
        }


    }

    //展示GDPR表单
    private void showGDPR() {
        HwAdsInterface.presentCMPForm();
    }

    //判断是否显示gdpr
    private void checkGDPR() {
        // When the button is not enabled, nothing is sent, so the game receives no reply to this
        // check.
        if (HwAdsInterface.isPrivacySettingsButtonEnabled()) {
            //显示gdpr按钮
            NativeTool.getInstance().sendMsgToGame(GameEventType.HW_SDK_CHECK_GDPR_NOTIFY.getValue(), "showGDPR");
        }
    }

    private void initReward() {
        Log.d(TAG, "HWMgr reward 初始化完成");
        // The reward listener is registered only here, so reward callbacks are not handled before
        // initSDK.
        setRewardListener();
    }

    //初始化SDK
    private void initSDK(final String msg) {
        // Repeat INITSDK events are no-ops until preInit clears the flag.
        if(!_isInitSDKFinish){
            JsonObject jo = JsonHelper.parseObject(msg);
            //添加用户taDistinctID和taAccountID到SDK
            String taDistinctID = jo.getString("taDistinctID");
            String taAccountID = jo.getString("taAccountID");
            // The TA ids are handed to the SDK before HwAdsInterface.initSDK runs.
            HwAdsInterface.hwAdjustAddTa_distinct_id(taDistinctID,taAccountID);
            //SDK初始化
            packageName = mContext.getPackageName();
            HwAdsInterface.initSDK(mContext, gbID, adJustToken, isFireBaseOK, isABTestOpen);
            Log.d(TAG, "HWMgr sdk 初始化完成");
            // Set before the replay so that startABTest(null) takes the initialized branch instead
            // of queueing the request again.
            _isInitSDKFinish = true;
            initReward(); //激励广告
            //清理缓存事件
            for (int i = 0; i < _cacheList.size(); i++) {
                if(_cacheList.get(i).equals(GameEventType.HW_SDK_AB_TEST_REQ.getValue())){
                    startABTest(null);
                }
            }
            _cacheList.clear();
        }
    }

    //开始判断AB
    private void startABTest(final String msg) {

        // A null msg, as in a replay, keeps the delay stored by the most recent request.
        if(msg != null){
            JsonObject jo = JsonHelper.parseObject(msg);
            _abDelayTime = jo.getInt("delayTime");
        }

        if(_isInitSDKFinish){
            // Once the marker exists, the AB value is read and answered immediately, with no
            // delay.
            if(_storageHelper.contain("hasGetABTest")){
                //已经判断过
                String result = HwAdsInterface.HwABTestValue();
                if (result != null && result.length() > 0) {
                    NativeTool.getInstance().sendMsgToGame(GameEventType.HW_SDK_AB_TEST_RESP.getValue(), result);
                } else {
                    NativeTool.getInstance().sendMsgToGame(GameEventType.HW_SDK_AB_TEST_RESP.getValue(), "noABTest");
                }
                //显示GDPR
                checkGDPR();
            }else{
                //未判断过 使用定时器
                ((AppActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own background thread, so checkGDPR and
                        // sendMsgToGame are called from there; sendMsgToGame then posts to the GL
                        // thread itself.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask(){
                            @Override
                            public void run() {
                                String result = HwAdsInterface.HwABTestValue();
                                if (result != null && result.length() > 0) {
                                    NativeTool.getInstance().sendMsgToGame(GameEventType.HW_SDK_AB_TEST_RESP.getValue(), result);
                                } else {
                                    NativeTool.getInstance().sendMsgToGame(GameEventType.HW_SDK_AB_TEST_RESP.getValue(), "noABTest");
                                }
                                //显示GDPR
                                checkGDPR();
                                // The marker is stored only after the first answer, so requests
                                // made while the timer is pending also start delayed timers.
                                _storageHelper.put("hasGetABTest","hasGetABTest");
                                // Cancelling ends the timer's thread after its single run.
                                timer.cancel();
                            }
                        },_abDelayTime * 1000);

                    }
                });


            }

        }else{
            //未初始化完成，先缓存事件
            _cacheList.add(GameEventType.HW_SDK_AB_TEST_REQ.getValue());
        }
    }

    //上报ab事件
    private void reportUserABTestState(final String msg) {
        // Expects a "state" key, which is forwarded as is.
        JsonObject jo = JsonHelper.parseObject(msg);
        String state = jo.getString("state");
        HwAdsInterface.HwAnalyticsUserABTestState(state);
    }

    //上报sdk FB和email
    private void reportFBEmailIDToHWSDK(final String msg) {
        // Expects the keys fbEmail and fbLoginID.
        JsonObject jo = JsonHelper.parseObject(msg);
        String fbEmail = jo.getString("fbEmail");
        String fbLoginID = jo.getString("fbLoginID");
        HwAdsInterface.HwAnalyticsUserFBValue(fbEmail, fbLoginID);
    }

    private void checkADJustID(){
        // The adid arrives in a callback; a null or empty id is reported as the literal text
        // "null".
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                if(adid != null && adid.length() > 0){
                    NativeTool.getInstance().sendMsgToGame(GameEventType.HW_SDK_USER_ADJUSTID_RESP.getValue(), adid);
                }else{
                    NativeTool.getInstance().sendMsgToGame(GameEventType.HW_SDK_USER_ADJUSTID_RESP.getValue(), "null");
                }
            }
        });
    }

    private void dataPointToHwSDK(final String msg){
        // Reads the same Facebook fields as reportFBEmailIDToHWSDK, plus an eventToken for the
        // tracked event.
        JsonObject jo = JsonHelper.parseObject(msg);
        String fbEmail = jo.getString("fbEmail");
        String fbLoginID = jo.getString("fbLoginID");
        String eventToken = jo.getString("eventToken");
        HwAdsInterface.HwAdjustTrackWithFBValue(eventToken,fbEmail,fbLoginID);
    }

    //setRewardListener
    private void setRewardListener() {
        // Click and playback-error callbacks post to the UI thread before messaging the game;
        // load, completion and close callbacks act on the thread they arrive on.
        HwAdsInterface.setHwAdsRewardedVideoListener(new HwAdsRewardVideoListener() {
            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoClicked() {
                ((AppActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "HWMgr 激励视频被点击");
                        NativeTool.getInstance().sendMsgToGame(GameEventType.HW_SDK_REWARDAD_CLICK.getValue(), GameEventType.HW_SDK_REWARDAD_CLICK.getValue());
                    }
                });
            }

            @Override
            public void onRewardedVideoLoadFailure() {
                Log.i(TAG, "HWMgr 激励加载失败");
                isADLoadSuccess = false;
            }

            @Override
            public void onRewardedVideoLoadSuccess() {
                Log.i(TAG, "HWMgr 激励加载成功了");
                isADLoadSuccess = true;
            }

            @Override
            public void onRewardedVideoPlaybackError() {
                ((AppActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "HWMgr 激励播放失败");
                        // "103" marks a playback failure, while showRewardAD uses "101" when no ad
                        // was loaded.
                        NativeTool.getInstance().sendMsgToGame(GameEventType.VIDEO_ERROR.getValue(), "103");
                    }
                });
            }

            @Override
            public void onRewardedVideoCompleted() {
                Log.i(TAG, "HWMgr 激励奖励下发");
                // Completion only records the reward; the game is told about it when the video
                // closes.
                isReward = true;
            }

            @Override
            public void onRewardedVideoClosed() {
                Log.i(TAG, "HWMgr 激励关闭");
                // For example, completed followed by closed sends "true", while closed without
                // completed sends "false".
                if (isReward) {
                    //奖励
                    Log.d(TAG, "HWMgr 观看完成发放奖励");
                    NativeTool.getInstance().sendMsgToGame(GameEventType.VIDEO_CLOSE.getValue(), "true");
                } else {
                    Log.d(TAG, "HWMgr 中途退出不发放奖励");
                    NativeTool.getInstance().sendMsgToGame(GameEventType.VIDEO_CLOSE.getValue(), "false");
                }
                // Both flags are reset so that the next show needs a new load signal or
                // isRewardLoad.
                isReward = false;
                isADLoadSuccess = false;

            }
        });
    }

    /**
     * Parses {"eventType":..., "msg":...} on the caller's thread, then dispatches on the UI
     * thread; any unmatched eventType is ignored.
     */
    public void handleGameEvent(final String msg) {
        Log.i(TAG, "HWMgr handleGameEvent msg = " + msg);
        JsonObject jo = JsonHelper.parseObject(msg);
        final String eventType = jo.getString("eventType");
        // msgData is itself a JSON string for the handlers that parse it.
        final String msgData = jo.getString("msg");
        ((AppActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (eventType.equals(GameEventType.HW_SDK_INITSDK.getValue())) {
                    initSDK(msgData);
                } else if (eventType.equals(GameEventType.HW_SDK_SHOWREWARD.getValue())) {
                    showRewardAD(msgData);
                } else if (eventType.equals(GameEventType.HW_SDK_REPORT_ADJUST.getValue())) {
                    reportAdjustPoint(msgData);
                } else if (eventType.equals(GameEventType.HW_SDK_REPORT_PURCHASE.getValue())) {
                    reportPurchasePoint(msgData);
                } else if (eventType.equals(GameEventType.HW_SDK_SHOW_GDPR.getValue())) {
                    showGDPR();
                } else if (eventType.equals(GameEventType.HW_SDK_AB_TEST_REQ.getValue())) {
                    startABTest(msgData);
                } else if (eventType.equals(GameEventType.HW_SDK_CHECK_GDPR_REQ.getValue())) {
                    checkGDPR();
                } else if (eventType.equals(GameEventType.HW_SDK_REPORT_USER_AB_TEST_STATE.getValue())) {
                    reportUserABTestState(msgData);
                } else if( eventType.equals(GameEventType.HW_SDK_USER_ADJUSTID_REQ.getValue())){
                    checkADJustID();
                } else if( eventType.equals(GameEventType.HW_SDK_REPORT_FB_EMAIL_ID.getValue())){
                    reportFBEmailIDToHWSDK(msgData);
                } else if( eventType.equals(GameEventType.HW_SDK_REPORT_EVENT_FB_EMAIL_ID.getValue())){
                    dataPointToHwSDK(msgData);
                }
            }
        });
    }

}
