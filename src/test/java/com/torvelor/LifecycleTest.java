/*
 * Drives the app's lifecycle through the game bridge and the activity, on a device without the
 * store. It sends pre-init and init twice, checks resume and exit against the Adjust and billing
 * logs and against error replies, and routes cancelled activity results to the Google and Facebook
 * user-id answers.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.facebook.internal.CallbackManagerImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class LifecycleTest extends GameTestCase {
    @Test
    public void preInitAndInitGetThroughOnlyOnce() {
        NativeTool.handleGameEvent(GameEventType.PRE_INIT_SDK.getValue(), "{}");
        NativeTool.handleGameEvent(GameEventType.INIT_SDK.getValue(), "{}");
        // A second call that got through would use the context again.
        SdkMgr.mContext = null;
        // The context is now cleared, and the test has no assertion, so it passes only if this
        // repeated pair raises nothing.
        NativeTool.handleGameEvent(GameEventType.PRE_INIT_SDK.getValue(), "{}");
        NativeTool.handleGameEvent(GameEventType.INIT_SDK.getValue(), "{}");
    }

    /** A device without the store: billing never connects, so each purchase tries to reconnect. */
    @Override
    protected boolean deviceHasStore() {
        return false;
    }

    @Test
    public void resumeReachesAdjustAndExitStopsReconnecting() {
        assertTrue(logged("Adjust", "can't perform onResume"));
        String pay = "{\"productID\":\"gem_1\",\"orderSN\":\"o1\",\"userID\":\"u1\"}";
        send(GameEventType.SDK_TYPE_GOOGLEIAP, GameEventType.GOOGLEIAP_SDK_START_PAY, pay);
        // Exactly two connect attempts must be logged under GoogleIAP by now, because billing
        // never connects without the store.
        assertEquals(2L, ShadowLog.getLogsForTag("GoogleIAP").stream().filter(item -> item.msg.contains("connectGooglePlay")).count());

        // The activity is paused, stopped and destroyed in the order Android uses when it
        // finishes, and then a second purchase is sent.
        controller.pause().stop().destroy();
        send(GameEventType.SDK_TYPE_GOOGLEIAP, GameEventType.GOOGLEIAP_SDK_START_PAY, pay);

        // There is one -1 error reply per purchase, including the one sent after destroy.
        assertEquals(Arrays.asList("-1", "-1"), received(GameEventType.GOOGLEIAP_SDK_ERR_RESP));
        assertTrue(logged("GoogleIAP", "不再连接googlePlay"));
    }

    @Test
    public void activityResultsReachGoogleAndFacebook() {
        // A cancelled result for request code 6666 must produce exactly one Google user-id reply.
        shadowOf(activity).callOnActivityResult(6666, Activity.RESULT_CANCELED, null);
        // Facebook's Login offset gives the request code its callback manager claims, so the
        // cancel reaches Facebook, which replies with errCode -2.
        shadowOf(activity).callOnActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                Activity.RESULT_CANCELED, null);

        assertEquals(1, received(GameEventType.GOOGLE_SDK_GET_USERID_RESP).size());
        assertEquals("-2", JSON.parseObject(received(GameEventType.FACEBOOK_SDK_GET_USERID_RESP).get(0)).getString("errCode"));
    }
}
