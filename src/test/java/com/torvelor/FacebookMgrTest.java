/*
 * Robolectric tests of FacebookMgr's login, group link and contact handlers, driven by events sent
 * with facebook. ShadowGraphApi's static userId and email set the account the login flow reports.
 * logOut clears them and the current AccessToken after each test, since all are static and would
 * carry into the next test. Replies are read from the FACEBOOK emit lines the game received and
 * parsed with fastjson.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;

import host.ShadowGraphApi;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;


public class FacebookMgrTest extends GameTestCase {
    private static final String GROUP = "{\"url\":\"https://www.facebook.com/groups/torvelor\",\"fbID\":\"123\"}";

    private void facebook(GameEventType eventType, String msg) {
        send(GameEventType.SDK_TYPE_FACEBOOK, eventType, msg);
    }

    /**
     * Reads only the first GET_USERID_RESP, so it suits tests that send one request.
     */
    private JSONObject userIdReply() {
        return JSON.parseObject(received(GameEventType.FACEBOOK_SDK_GET_USERID_RESP).get(0));
    }

    @After
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        ShadowGraphApi.userId = null;
        ShadowGraphApi.email = null;
    }

    @Test
    public void signedInLoginSendsTheUserIdThenTheEmail() throws Exception {
        ShadowGraphApi.userId = "10001234";
        ShadowGraphApi.email = "player@example.com";
        facebook(GameEventType.FACEBOOK_SDK_GET_USERID, "");
        // The login completes on the app clock; 1500 ms lets both the user id reply and the later
        // email notice arrive.
        runFor(1500);

        assertEquals("10001234", userIdReply().getString("userID"));
        assertEquals("0", userIdReply().getString("errCode"));
        JSONObject notify = JSON.parseObject(received(GameEventType.FACEBOOK_SDK_USER_EMAIL_NOTIFY).get(0));
        assertEquals("player@example.com", notify.getString("fbEmail"));
        assertEquals("10001234", notify.getString("fbUserID"));
    }

    @Test
    public void accountWithoutEmailSendsItsIdWithAnEmptyEmail() throws Exception {
        ShadowGraphApi.userId = "10001234";
        facebook(GameEventType.FACEBOOK_SDK_GET_USERID, "");
        runFor(1500);

        JSONObject notify = JSON.parseObject(received(GameEventType.FACEBOOK_SDK_USER_EMAIL_NOTIFY).get(0));
        // An account without an email gives an empty fbEmail next to its id.
        assertEquals("", notify.getString("fbEmail"));
        assertEquals("10001234", notify.getString("fbUserID"));
    }

    @Test
    public void existingTokenIsAnsweredAtOnce() {
        // A token that is already current is answered at once from its user id, with no login
        // screen and no clock run.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "YOUR_FACEBOOK_APP_ID", "u42",
                null, null, null, null, null, null, null));
        facebook(GameEventType.FACEBOOK_SDK_GET_USERID, "");

        assertEquals("u42", userIdReply().getString("userID"));
        assertEquals("0", userIdReply().getString("errCode"));
    }

    @Test
    public void loginBackedOutOfIsACancel() throws Exception {
        facebook(GameEventType.FACEBOOK_SDK_GET_USERID, "");
        // The reply waits for the login screen; the 200 ms run lets it end without a login, which
        // gives userID "null" and errCode -2.
        assertTrue(received(GameEventType.FACEBOOK_SDK_GET_USERID_RESP).isEmpty());
        runFor(200);

        assertEquals("null", userIdReply().getString("userID"));
        assertEquals("-2", userIdReply().getString("errCode"));
    }

    @Test
    public void loginWithoutAResultIsAnError() {
        facebook(GameEventType.FACEBOOK_SDK_GET_USERID, "");
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // An OK result with an empty Intent carries no login data and is reported as errCode -3
        // with an errDesp.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());

        assertEquals("-3", userIdReply().getString("errCode"));
        assertTrue(userIdReply().containsKey("errDesp"));
    }

    /**
     * Sends the group request and returns the data of the link it opened.
     */
    private String groupLinkOpened() {
        facebook(GameEventType.FACEBOOK_SDK_JUMP_GROUP, GROUP);
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /**
     * Installs an app with the Facebook package and this versionCode, plus an activity that
     * handles fb: links, so the form of the link depends on that version.
     */
    private void installFacebook(int versionCode) {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        app.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(app);
        ComponentName component = new ComponentName("com.facebook.katana", "com.facebook.katana.UriHandler");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("fb");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void groupLinkTakesTheFormTheInstalledAppReads() {
        // Without the app, the plain url opens.
        assertEquals("https://www.facebook.com/groups/torvelor", groupLinkOpened());

        installFacebook(3002850);
        // From versionCode 3002850 the url is put inside a facewebmodal link.
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/groups/torvelor", groupLinkOpened());

        installFacebook(3002849);
        // One version below that, the link is the page link built from fbID.
        assertEquals("fb://page/123", groupLinkOpened());
    }

    @Test
    public void contactImOpensTheLink() {
        // The contact url opens unchanged in a VIEW intent.
        facebook(GameEventType.FACEBOOK_SDK_CONTACT_IM, "{\"url\":\"https://m.me/torvelor\",\"fbID\":\"123\"}");

        Intent im = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, im.getAction());
        assertEquals("https://m.me/torvelor", im.getDataString());
    }
}
