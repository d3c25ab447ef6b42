package com.hw.hwadssdk;

/**
 * Stand-in for the ad SDK's reward video callbacks.
 */
public interface HwAdsRewardVideoListener {
    void onRewardedVideoStarted();

    void onRewardedVideoClicked();

    void onRewardedVideoLoadFailure();

    void onRewardedVideoLoadSuccess();

    void onRewardedVideoPlaybackError();

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
