/*
 * Tests of HWMgr's handling of the HW events, checked through HwAdsInterface's log lines under its
 * own tag, its static fields and its listener. initSdk sends the ta ids and has to come first
 * wherever the SDK must be set up: only after it is a reward ad loaded and an AB test request
 * answered. GameTestCase resets the static privacy flag, AB test value and reward flag before each
 * test, so tests may set them freely.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hw.hwadssdk.HwAdsInterface;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class HWMgrTest extends GameTestCase {
    private void hw(GameEventType eventType, String msg) {
        send(GameEventType.SDK_TYPE_HW, eventType, msg);
    }

    private void initSdk() {
        // The two ta ids are handed to the ad SDK, which is then initialised.
        hw(GameEventType.HW_SDK_INITSDK, "{\"taDistinctID\":\"d1\",\"taAccountID\":\"a1\"}");
    }

    @Test
    public void initHandsTheTaIdsToTheAdSdk() {
        initSdk();

        assertTrue(logged("HwAdsInterface", "hwAdjustAddTa_distinct_id d1 a1"));
        assertTrue(logged("HwAdsInterface", "initSDK YOUR_GB_ID YOUR_ADJUST_APP_TOKEN yes yes"));
    }

    @Test
    public void rewardVideoNeedsALoadedAd() {
        // Before init no ad is loaded, so the show fails with error 101.
        hw(GameEventType.HW_SDK_SHOWREWARD, "home");
        assertEquals(Collections.singletonList("101"), received(GameEventType.VIDEO_ERROR));

        initSdk();
        // After init the ad shows and then closes with close reporting true.
        hw(GameEventType.HW_SDK_SHOWREWARD, "home");
        assertEquals(Collections.singletonList("VIDEO_SHOW"), received(GameEventType.VIDEO_SHOW));
        assertEquals(Collections.singletonList("true"), received(GameEventType.VIDEO_CLOSE));
    }

    @Test
    public void rewardIsGivenOnlyAfterCompletion() {
        initSdk();
        // Driving the listener directly: the click is reported, the playback error gives error
        // 103, and the close reports false because the video never completed.
        HwAdsInterface.listener.onRewardedVideoStarted();
        HwAdsInterface.listener.onRewardedVideoClicked();
        HwAdsInterface.listener.onRewardedVideoPlaybackError();
        HwAdsInterface.listener.onRewardedVideoClosed();

        assertEquals(Collections.singletonList("HW_SDK_REWARDAD_CLICK"), received(GameEventType.HW_SDK_REWARDAD_CLICK));
        assertEquals(Collections.singletonList("103"), received(GameEventType.VIDEO_ERROR));
        assertEquals(Collections.singletonList("false"), received(GameEventType.VIDEO_CLOSE));
    }

    @Test
    public void reportsReachTheAdSdk() {
        // Each report becomes one SDK call; the log lines show its argument order, such as price,
        // currency, token, product and order for the purchase.
        hw(GameEventType.HW_SDK_REPORT_ADJUST, "tok1");
        hw(GameEventType.HW_SDK_REPORT_PURCHASE,
                "{\"token\":\"t1\",\"orderID\":\"o1\",\"productID\":\"p1\",\"currency\":\"USD\",\"price\":\"0.99\"}");
        hw(GameEventType.HW_SDK_REPORT_USER_AB_TEST_STATE, "{\"state\":\"B\"}");
        hw(GameEventType.HW_SDK_REPORT_FB_EMAIL_ID, "{\"fbEmail\":\"e@x.com\",\"fbLoginID\":\"7\"}");
        hw(GameEventType.HW_SDK_REPORT_EVENT_FB_EMAIL_ID, "{\"eventToken\":\"ev1\",\"fbEmail\":\"e@x.com\",\"fbLoginID\":\"7\"}");

        assertTrue(logged("HwAdsInterface", "HwAnalyticsUserNew tok1"));
        assertTrue(logged("HwAdsInterface", "HwAnalyticsPurchaseSecondVerify HwPurchase 0.99 USD t1 p1 o1"));
        assertTrue(logged("HwAdsInterface", "HwAnalyticsUserABTestState B"));
        assertTrue(logged("HwAdsInterface", "HwAnalyticsUserFBValue e@x.com 7"));
        assertTrue(logged("HwAdsInterface", "HwAdjustTrackWithFBValue ev1 e@x.com 7"));
    }

    @Test
    public void gdprIsNotifiedOnlyWhenTheButtonShows() {
        // While the privacy button is off, the check sends nothing.
        hw(GameEventType.HW_SDK_CHECK_GDPR_REQ, "");
        assertTrue(received(GameEventType.HW_SDK_CHECK_GDPR_NOTIFY).isEmpty());

        HwAdsInterface.privacySettingsButtonEnabled = true;
        hw(GameEventType.HW_SDK_CHECK_GDPR_REQ, "");
        hw(GameEventType.HW_SDK_SHOW_GDPR, "");
        assertEquals(Collections.singletonList("showGDPR"), received(GameEventType.HW_SDK_CHECK_GDPR_NOTIFY));
        assertTrue(logged("HwAdsInterface", "presentCMPForm"));
    }

    @Test
    public void abTestIsAnsweredAfterInitThenAtOnce() throws Exception {
        // A request before init is held: 1500 ms pass without a reply.
        hw(GameEventType.HW_SDK_AB_TEST_REQ, "{\"delayTime\":1}");
        runFor(1500);
        assertTrue(received(GameEventType.HW_SDK_AB_TEST_RESP).isEmpty());

        initSdk();
        // After init the reply still waits; a further 1000 ms brings noABTest.
        runFor(500);
        assertTrue(received(GameEventType.HW_SDK_AB_TEST_RESP).isEmpty());
        runFor(1000);
        assertEquals(Collections.singletonList("noABTest"), received(GameEventType.HW_SDK_AB_TEST_RESP));

        HwAdsInterface.abTestValue = "B";
        // Once the first reply is out, a later request is answered at once with the current value.
        hw(GameEventType.HW_SDK_AB_TEST_REQ, "{\"delayTime\":1}");
        assertEquals(Arrays.asList("noABTest", "B"), received(GameEventType.HW_SDK_AB_TEST_RESP));
    }

    /** Adjust refuses the placeholder app token, so it is asked but has no id to give. */
    @Test
    public void adjustIdIsAskedOfAdjust() {
        // Adjust is asked for its id, yet no reply reaches the game.
        hw(GameEventType.HW_SDK_USER_ADJUSTID_REQ, "");

        assertTrue(logged("Adjust", "getAdid"));
        assertTrue(received(GameEventType.HW_SDK_USER_ADJUSTID_RESP).isEmpty());
    }
}
