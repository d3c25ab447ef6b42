/*
 * Robolectric tests of GoogleMgr's sign-in replies, which join an id from the CredentialManager
 * flow (newUserID) with the id and email from the sign-in screen answered through
 * onActivityResult. ShadowPlayServices' static userId and email set the signed-in account, and
 * removeTheAccount clears them after each test. Some tests reach GoogleMgr's private fields by
 * reflection, swapping mCredentialManager for a proxy or presetting mGoogleNewUserID, so renaming
 * those fields breaks them. RC_SIGN_IN has to match the request code GoogleMgr handles for its
 * sign-in result.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ShadowPlayServices;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;

public class GoogleMgrTest extends GameTestCase {
    private static final int RC_SIGN_IN = 6666;

    private JSONObject userIdReply() {
        return JSON.parseObject(received(GameEventType.GOOGLE_SDK_GET_USERID_RESP).get(0));
    }

    @After
    public void removeTheAccount() {
        ShadowPlayServices.userId = null;
        ShadowPlayServices.email = null;
    }

    @Test
    public void signedInDeviceAnswersTheNewAndOldSdkIds() throws Exception {
        ShadowPlayServices.userId = "g-1001";
        ShadowPlayServices.email = "player@gmail.com";
        // isCheckOldSDK true asks for both ids; the 500 ms run lets both flows finish.
        send(GameEventType.SDK_TYPE_GOOGLE, GameEventType.GOOGLE_SDK_GET_USERID, "{\"isCheckOldSDK\":true}");
        runFor(500);

        JSONObject reply = userIdReply();
        // newUserID holds the account's email, while userID holds its id.
        assertEquals("player@gmail.com", reply.getString("newUserID"));
        assertEquals("g-1001", reply.getString("userID"));
        assertEquals("player@gmail.com", reply.getString("userEmail"));
        assertEquals("0", reply.getString("errCode"));
    }

    /** In the second request the user backs out of the credential picker and of the sign-in screen. */
    @Test
    @SuppressWarnings("unchecked")
    public void failedRequestDoesNotReportAnEarlierRequestsId() throws Exception {
        ShadowPlayServices.userId = "g-1001";
        ShadowPlayServices.email = "player@gmail.com";
        send(GameEventType.SDK_TYPE_GOOGLE, GameEventType.GOOGLE_SDK_GET_USERID, "{\"isCheckOldSDK\":false}");
        runFor(500);
        assertEquals("player@gmail.com", userIdReply().getString("newUserID"));

        Field manager = GoogleMgr.class.getDeclaredField("mCredentialManager");
        manager.setAccessible(true);
        // The proxy answers every CredentialManager call by failing its fifth argument, the
        // callback, with a cancellation, so the new flow gives no id.
        manager.set(GoogleMgr.getInstance(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CredentialManager.class}, (proxy, method, args) -> {
                    ((CredentialManagerCallback<?, GetCredentialException>) args[4]).onError(new GetCredentialCancellationException());
                    return null;
                }));
        send(GameEventType.SDK_TYPE_GOOGLE, GameEventType.GOOGLE_SDK_GET_USERID, "{\"isCheckOldSDK\":true}");
        // With the old check on, the sign-in screen is started for a result, and cancelling it
        // leaves this request with no id from either flow.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);

        // The second reply must not reuse the first request's email as newUserID.
        JSONObject reply = JSON.parseObject(received(GameEventType.GOOGLE_SDK_GET_USERID_RESP).get(1));
        assertEquals("null", reply.getString("newUserID"));
        assertNotEquals("0", reply.getString("errCode"));
    }

    @Test
    public void userIdWithoutPlayServicesIsAFailure() {
        // With no account and no clock run, the reply comes at once with errCode 1, null ids and
        // an empty email.
        send(GameEventType.SDK_TYPE_GOOGLE, GameEventType.GOOGLE_SDK_GET_USERID, "{\"isCheckOldSDK\":true}");

        JSONObject reply = userIdReply();
        assertEquals("null", reply.getString("newUserID"));
        assertEquals("null", reply.getString("userID"));
        assertEquals("", reply.getString("userEmail"));
        assertEquals("1", reply.getString("errCode"));
    }

    @Test
    public void cancelledSignInFailsUnlessTheNewSdkGaveAnId() throws Exception {
        // A cancelled sign-in result reaches GoogleMgr through AppActivity without any request
        // being sent, and is answered as a failure.
        shadowOf(activity).callOnActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertEquals("null", userIdReply().getString("userID"));
        assertNotEquals("0", userIdReply().getString("errCode"));

        // With mGoogleNewUserID set, a cancel counts as success and reports that id as both
        // newUserID and userEmail.
        Field newUserId = GoogleMgr.class.getDeclaredField("mGoogleNewUserID");
        newUserId.setAccessible(true);
        newUserId.set(GoogleMgr.getInstance(), "n1");
        shadowOf(activity).callOnActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        JSONObject reply = JSON.parseObject(received(GameEventType.GOOGLE_SDK_GET_USERID_RESP).get(1));
        assertEquals("n1", reply.getString("newUserID"));
        assertEquals("n1", reply.getString("userEmail"));
        assertEquals("0", reply.getString("errCode"));
    }

    @Test
    public void logoutIsAnsweredOnce() throws Exception {
        // USER_LOGOUT goes to handleGameEvent with no envelope; only the first logout is answered,
        // so the list holds one empty msg.
        NativeTool.handleGameEvent(GameEventType.USER_LOGOUT.getValue(), "");
        runFor(2000);
        NativeTool.handleGameEvent(GameEventType.USER_LOGOUT.getValue(), "");
        runFor(2000);

        assertEquals(Collections.singletonList(""), received(GameEventType.USER_LOGOUT_RESP));
    }

    /** Without Play services the revoke waits on the user to install them, as Play services does. */
    @Test
    public void deletedAccountAsksPlayServices() throws Exception {
        // Start-up alone must not ask about Play services, so the later log line can only come
        // from delAccount.
        runFor(500);
        assertFalse(logged("GoogleApiAvailability", "ConnectionResult=1"));

        GoogleMgr.getInstance().delAccount();
        runFor(500);

        // The availability log line shows Play services was asked; the logout reply waits on the
        // user and does not come within the run.
        assertTrue(logged("GoogleApiAvailability", "ConnectionResult=1"));
        assertTrue(received(GameEventType.USER_LOGOUT_RESP).isEmpty());
    }
}
