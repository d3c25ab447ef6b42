package com.torvelor;

import android.os.Looper;

import com.hw.hwadssdk.HwAdsInterface;

import host.AndroidHost;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as a device does, with the managers as a new process has them, and reads what
 * the game receives from the bridge stand-in's lines.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
    private static final Pattern EMIT = Pattern.compile("^eventCenter\\.emit\\('([^']*)', '(.*)'\\)$", Pattern.MULTILINE);
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() throws Exception {
        // Robolectric keeps static state from test to test: the singletons and their flags start
        // as a new process has them.
        for (Class<?> type : new Class<?>[] {NativeTool.class, SdkMgr.class, ComMgr.class, HWMgr.class, GoogleIAP.class,
                GoogleMgr.class, FacebookMgr.class, FireBaseMgr.class, AdjustMgr.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && (field.getType() == type || field.getType() == Boolean.class)) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == Boolean.class ? Boolean.FALSE : null);
                }
            }
        }
        HwAdsInterface.privacySettingsButtonEnabled = false;
        HwAdsInterface.abTestValue = "";
        Field loaded = HwAdsInterface.class.getDeclaredField("rewardLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        stdout = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        controller = AndroidHost.start(deviceHasStore());
        activity = controller.get();
    }

    /** Whether the device has the store's billing service. */
    protected boolean deviceHasStore() {
        return true;
    }

    /** Ends the activity as the device would, which also stops its timers' reports. */
    @After
    public void endApp() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        System.setOut(stdout);
    }

    /** Sends an event of an SDK type as the game does: an envelope around the event's msg. */
    protected void send(GameEventType sdkType, GameEventType eventType, String msg) {
        String envelope = "{\"eventType\":\"" + eventType.getValue() + "\",\"msg\":" + quote(msg) + "}";
        NativeTool.handleGameEvent(sdkType.getValue(), envelope);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String quote(String text) {
        return com.alibaba.fastjson.JSON.toJSONString(text);
    }

    protected void runFor(long millis) throws InterruptedException {
        AndroidHost.runFor(activity, millis, false);
    }

    /** The msgs of each eventCenter.emit of this type the game has received, as JS text. */
    protected List<String> received(GameEventType type) {
        List<String> msgs = new ArrayList<>();
        Matcher matcher = EMIT.matcher(new String(printed.toByteArray(), StandardCharsets.UTF_8));
        while (matcher.find()) {
            if (matcher.group(1).equals(type.getValue())) {
                msgs.add(matcher.group(2));
            }
        }
        return msgs;
    }

    protected String printed() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Whether a tag's log holds a message that contains the text. */
    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
