package com.hw.hwadssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the ad SDK, which no registry serves. It logs what it is given. A reward video
 * loads once a listener is set and, when shown, plays through started, completed and closed on
 * the main thread; after each close the next video loads and is reported as the first was. The
 * privacy button and the AB value are plain state, a fresh install's until a run or a test sets
 * them.
 */
public class HwAdsInterface {
    private static final String TAG = "HwAdsInterface";
    public static boolean privacySettingsButtonEnabled = false;
    public static String abTestValue = "";
    public static HwAdsRewardVideoListener listener;
    private static boolean rewardLoaded = false;

    public static void initSDK(Context context, String gbID, String adjustToken, String isFireBaseOK, String isABTestOpen) {
        Log.i(TAG, "initSDK " + gbID + " " + adjustToken + " " + isFireBaseOK + " " + isABTestOpen);
    }

    public static void hwAdjustAddTa_distinct_id(String taDistinctID, String taAccountID) {
        Log.i(TAG, "hwAdjustAddTa_distinct_id " + taDistinctID + " " + taAccountID);
    }

    public static void setHwAdsRewardedVideoListener(HwAdsRewardVideoListener rewardListener) {
        listener = rewardListener;
        loadReward();
    }

    private static void loadReward() {
        rewardLoaded = true;
        listener.onRewardedVideoLoadSuccess();
    }

    public static boolean isRewardLoad() {
        return rewardLoaded;
    }

    public static void showReward(String placement) {
        Log.i(TAG, "showReward " + placement);
        if (!rewardLoaded) {
            return;
        }
        rewardLoaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onRewardedVideoStarted();
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
            loadReward();
        });
    }

    public static boolean isPrivacySettingsButtonEnabled() {
        return privacySettingsButtonEnabled;
    }

    public static void presentCMPForm() {
        Log.i(TAG, "presentCMPForm");
    }

    public static String HwABTestValue() {
        return abTestValue;
    }

    public static void HwAnalyticsUserNew(String eventToken, String value1, String value2, String value3) {
        Log.i(TAG, "HwAnalyticsUserNew " + eventToken);
    }

    public static void HwAnalyticsPurchaseSecondVerify(String eventName, String price, String currency, String transactionId,
                                                       String productId, int type, String orderID, String extra) {
        Log.i(TAG, "HwAnalyticsPurchaseSecondVerify " + eventName + " " + price + " " + currency + " " + transactionId
                + " " + productId + " " + orderID);
    }

    public static void HwAnalyticsUserABTestState(String state) {
        Log.i(TAG, "HwAnalyticsUserABTestState " + state);
    }

    public static void HwAnalyticsUserFBValue(String fbEmail, String fbLoginID) {
        Log.i(TAG, "HwAnalyticsUserFBValue " + fbEmail + " " + fbLoginID);
    }

    public static void HwAdjustTrackWithFBValue(String eventToken, String fbEmail, String fbLoginID) {
        Log.i(TAG, "HwAdjustTrackWithFBValue " + eventToken + " " + fbEmail + " " + fbLoginID);
    }
}
