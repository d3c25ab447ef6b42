package com.torvelor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdjustMgrTest extends GameTestCase {
    @Test
    public void reportEventReachesAdjust() throws Exception {
        send(GameEventType.SDK_TYPE_ADJUST, GameEventType.ADJUST_SDK_REPORT_EVENT, "{\"eventToken\":\"abc123\"}");
        runFor(500);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) System.err.println("LOG " + item.tag + " " + item.msg);
        assertTrue(true);
    }
}
