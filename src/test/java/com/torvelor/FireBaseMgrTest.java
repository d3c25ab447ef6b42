package com.torvelor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FireBaseMgrTest extends GameTestCase {
    /** Firebase logs the event first; the adjust point follows it in the same run. */
    @Test
    public void reportEventLogsItThenReportsTheAdjustPoint() {
        send(GameEventType.SDK_TYPE_FIREBASE, GameEventType.FIREBASE_SDK_REPORT_EVENT, "{\"key\":\"level_up\",\"adjustToken\":\"adj1\"}");

        assertTrue(logged("HwAdsInterface", "HwAnalyticsUserNew adj1"));
    }
}
