/*
 * Checks that a started app has already logged its store connection result. It also checks that a
 * cache path request from the game is answered once, with the activity's cache directory path.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

public class StartTest extends GameTestCase {
    @Test
    public void startedAppConnectsToTheStoreAndAnswersTheCachePath() {
        assertTrue(logged("GoogleIAP", "连接googlePlay结果"));

        send(GameEventType.SDK_TYPE_COM, GameEventType.COM_SDK_FILE_CACHE_PATH_REQ, "");

        assertEquals(Collections.singletonList(activity.getCacheDir().getPath()),
                received(GameEventType.COM_SDK_FILE_CACHE_PATH_RESP));
    }
}
