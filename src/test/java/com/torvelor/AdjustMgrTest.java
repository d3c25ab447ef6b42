package com.torvelor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdjustMgrTest extends GameTestCase {
    /** Adjust refuses the placeholder app token; its answer to the event shows the event reached it. */
    @Test
    public void reportEventReachesAdjust() {
        assertTrue(logged("Adjust", "Malformed App Token 'YOUR_ADJUST_APP_TOKEN'"));

        send(GameEventType.SDK_TYPE_ADJUST, GameEventType.ADJUST_SDK_REPORT_EVENT, "{\"eventToken\":\"abc123\"}");

        assertTrue(logged("Adjust", "trackEvent"));
    }
}
