/*
 * Robolectric tests of ComMgr's handlers, driven through the game's event bridge. Each test sends
 * a COM event with com, then checks the intents the activity started, the clipboard, the content
 * resolver or the emit lines the game received. Permission tests go through answerPermission,
 * which feeds in the user's answer as AppActivity would get it and then drains the main looper, so
 * queued replays and notices run before the asserts. GameTestCase starts every test from fresh
 * managers, so counts of received events are per test.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import host.AndroidHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class ComMgrTest extends GameTestCase {
    /**
     * Wraps msg in an envelope with the COM SDK type; send idles the main looper, so any work
     * ComMgr posts there has run when this returns.
     */
    private void com(GameEventType eventType, String msg) {
        send(GameEventType.SDK_TYPE_COM, eventType, msg);
    }

    /**
     * Pops the next intent from the shadow's queue, so two calls give two successive intents, and
     * null once none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** The user's answer to the storage permission request, as AppActivity receives it. */
    private void answerPermission(boolean granted) {
        AndroidHost.answerUser(activity, granted);
        // Idling runs whatever the answer posted to the main thread, such as a replayed share or
        // save, before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareTextOpensTheChooser() {
        // A msg with type 2 makes a text/plain share of desc, wrapped in a chooser whose
        // EXTRA_INTENT holds the share.
        com(GameEventType.COM_SDK_SYSTEM_SHARE, "{\"type\":2,\"desc\":\"come play\",\"path\":\"\"}");

        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("come play", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAssetImageSharesItsCachedCopy() {
        // With type 1 and an asset path, the asset is first copied into the cache dir, and the
        // share carries a content Uri for that copy.
        com(GameEventType.COM_SDK_SYSTEM_SHARE, "{\"type\":1,\"desc\":\"\",\"path\":\"share.png\"}");

        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertTrue(new File(activity.getCacheDir(), "share.png").length() > 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // An asset that does not exist gives null instead of a cache file.
        assertNull(ComMgr.getInstance().getAssetsCacheFile(activity, "missing.png"));
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        com(GameEventType.COM_SDK_COPY, "invite me");

        assertEquals("invite me", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openGooglePayOpensTheStorePage() {
        // The msg is ignored; the app's own store page is opened in the package
        // com.android.vending.
        com(GameEventType.COM_SDK_OPEN_GOOGLEPAY, "");

        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.torvelor", store.getDataString());
    }

    @Test
    public void networkTypeIsSentAtStartAndOnRequest() throws Exception {
        // The 5500 ms run lets the start-up report arrive; its ntype is the network type name of
        // the host device.
        runFor(5500);
        assertTrue(received(GameEventType.COM_SDK_NETWORK_TYPE_RESP).contains("{\"ntype\":\"移动网络\"}"));

        // The type is reported only when it changes.
        int reports = received(GameEventType.COM_SDK_NETWORK_TYPE_RESP).size();
        // A request while the type is unchanged emits nothing, so the count stays the same.
        com(GameEventType.COM_SDK_NETWORK_TYPE_REQ, "");
        assertEquals(reports, received(GameEventType.COM_SDK_NETWORK_TYPE_RESP).size());
    }

    @Test
    public void openSetPermissionOpensTheAppSettings() {
        // Opens the system details screen for this app's package, where the user can grant a
        // refused permission.
        com(GameEventType.COM_SDK_OPEN_SET_PERMISSION_REQ, "");

        Intent settings = started();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.torvelor", settings.getDataString());
    }

    @Test
    public void refusedShareAndSaveCountTowardsOpenSettings() {
        // A shareFilePath on external storage needs the storage permission, so ComMgr asks for it
        // with request code 5896 (AppActivity.STORAGE_PERMISSION_REQUEST) and holds the share
        // back.
        String share = "{\"type\":1,\"desc\":\"\",\"path\":\"x\",\"shareFilePath\":\"/sdcard/pic/share.png\"}";
        com(GameEventType.COM_SDK_SYSTEM_SHARE, share);
        assertEquals(5896, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermission(false);
        // The refused save is the second refusal in a row; only its notice carries param openSet,
        // which shows that refused shares and saves add to one count.
        com(GameEventType.COM_SDK_SAVE_PIC_PHOTO, "/sdcard/pic/save.png");
        answerPermission(false);

        assertEquals(Arrays.asList("{\"langID\":\"12411\"}", "{\"param\":\"openSet\",\"langID\":\"12471\"}"),
                received(GameEventType.COM_SDK_PERMISSION_TIP_NOTIFY));
    }

    @Test
    public void grantReplaysThePendingRequestOnceAndResetsTheCount() {
        // The cached copy of the asset is a real file, so a granted save can succeed.
        String picture = ComMgr.getInstance().getAssetsCacheFile(activity, "share.png");
        com(GameEventType.COM_SDK_SAVE_PIC_PHOTO, picture);
        // The first save is refused; the second is held as pending, and the grant replays it,
        // which gives one success tip.
        answerPermission(false);
        com(GameEventType.COM_SDK_SAVE_PIC_PHOTO, picture);
        answerPermission(true);
        assertEquals(Collections.singletonList("12410"), received(GameEventType.COM_SDK_SHOW_ALERT_TIP_NOTIFY));

        // A second grant with nothing pending must not save again, because the first grant used up
        // the pending request.
        answerPermission(true);
        assertEquals(1, received(GameEventType.COM_SDK_SHOW_ALERT_TIP_NOTIFY).size());

        // Denying the permission again makes the next save ask the user; after the grant reset the
        // count, this refusal gives the same notice as the one before the grant, not the openSet
        // one.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com(GameEventType.COM_SDK_SAVE_PIC_PHOTO, "/sdcard/pic/save.png");
        answerPermission(false);
        assertEquals(Arrays.asList("{\"langID\":\"12412\"}", "{\"langID\":\"12412\"}"),
                received(GameEventType.COM_SDK_PERMISSION_TIP_NOTIFY));
    }

    @Test
    public void saveAddsThePictureToThePhotoLibrary() {
        // With the permission granted beforehand, the save runs at once without any request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com(GameEventType.COM_SDK_SAVE_PIC_PHOTO, ComMgr.getInstance().getAssetsCacheFile(activity, "share.png"));

        // The save is the first insert recorded by the shadow resolver: into the external images
        // collection, with the PNG mime type.
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(Collections.singletonList("12410"), received(GameEventType.COM_SDK_SHOW_ALERT_TIP_NOTIFY));
    }

    @Test
    public void grantedShareOfAFileIsReplayed() {
        String picture = ComMgr.getInstance().getAssetsCacheFile(activity, "share.png");
        // quote turns the path into a JSON string literal so it can sit inside the msg.
        com(GameEventType.COM_SDK_SYSTEM_SHARE, "{\"type\":1,\"desc\":\"\",\"path\":\"x\",\"shareFilePath\":" + quote(picture) + "}");
        // The grant replays the share that was held back for the permission.
        answerPermission(true);

        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
    }

    @Test
    public void stuckGameIsTrackedAfterTwoSeconds() throws Exception {
        // A start with no matching end: once 2700 ms have run, past the two seconds, a gameStuck
        // track line is printed.
        com(GameEventType.COM_SDK_GAMESTUCK_CHECK_START, "level1");
        runFor(2700);

        assertTrue(printed().contains("track gameStuck {\""));
    }

    @Test
    public void noStuckTrackWhileStartAndEndMatchOrInTheBackground() throws Exception {
        com(GameEventType.COM_SDK_GAMESTUCK_CHECK_START, "level1");
        // An end with the same msg as the start cancels the check.
        com(GameEventType.COM_SDK_GAMESTUCK_CHECK_END, "level1");
        runFor(2700);
        assertFalse(printed().contains("track gameStuck"));

        com(GameEventType.COM_SDK_GAMESTUCK_CHECK_START, "level2");
        // Pausing sends the activity to the background, where the open level2 check reports
        // nothing.
        controller.pause();
        runFor(2700);
        assertFalse(printed().contains("track gameStuck"));
    }

    @Test
    public void inviteCodeIsReadFromTheClipboardOnce() {
        // The code is the text between [[ and ]]; once it is read the clipboard is emptied, so the
        // second request finds nothing and sends no reply.
        com(GameEventType.COM_SDK_COPY, "join [[AB12]] now");
        com(GameEventType.COM_SDK_GET_INVITECODE_DATA_REQ, "");
        com(GameEventType.COM_SDK_GET_INVITECODE_DATA_REQ, "");

        assertEquals(Collections.singletonList("AB12"), received(GameEventType.COM_SDK_GET_INVITECODE_DATA_RESP));
        assertEquals("", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void inviteCodeNeedsBothMarkersInOrder() {
        // With the markers reversed or missing there is no reply, and the clipboard keeps what was
        // copied.
        for (String text : new String[] {"join ]]AB12[[ now", "join AB12 now"}) {
            com(GameEventType.COM_SDK_COPY, text);
            com(GameEventType.COM_SDK_GET_INVITECODE_DATA_REQ, "");
            assertEquals(text, clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        }
        assertTrue(received(GameEventType.COM_SDK_GET_INVITECODE_DATA_RESP).isEmpty());
    }
}
