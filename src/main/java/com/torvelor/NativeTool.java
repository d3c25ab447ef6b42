/*
 * Connects the game script and the native managers in both directions. The static handleGameEvent
 * takes each script call, routes it by eventType to SdkMgr or to a manager singleton, and returns
 * an empty string. sendMsgToGame works the other way: it posts to the Cocos GL thread and
 * evaluates eventCenter.emit with both arguments escaped into single-quoted JS strings. init must
 * receive the AppActivity before sendMsgToGame is used.
 */
package com.torvelor;

import android.content.Context;

import java.util.Locale;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class NativeTool {
    /**
     * Set by init; sendMsgToGame reads it through mInstance and casts it to AppActivity.
     */
    Context mainActivity = null;

    private static NativeTool mInstance;

    public static NativeTool getInstance() {
        if (mInstance == null) {
            mInstance = new NativeTool();
        }
        return mInstance;
    }

    /**
     * Returns "" for every event. Types with empty branches, or with no matching branch, do
     * nothing.
     */
    public static String handleGameEvent(String eventType, String msg)
    {
        System.out.println( "收到游戏消息！！！！！！！！！！！！"+eventType );
        System.out.println( eventType);
        System.out.println(String.format(
                Locale.getDefault(),
                "eventType: %s, msg: %s",
                eventType,
                msg));
        if(eventType.equals(GameEventType.PRE_INIT_SDK.getValue())){
            SdkMgr.preInitSDK(msg);
        }else if(eventType.equals(GameEventType.INIT_SDK.getValue())){
            SdkMgr.initSdk(msg);
        }else if(eventType.equals(GameEventType.SDK_TYPE_HW.getValue())){
            //处理HW SDK相关事件
            HWMgr.getInstance().handleGameEvent(msg);
        }
        else if(eventType.equals(GameEventType.SDK_TYPE_GOOGLEIAP.getValue()))
        {
            //处理Google内购
            GoogleIAP.getInstance().handleGameEvent(msg);
        }
        else if(eventType.equals(GameEventType.SDK_TYPE_ADJUST.getValue())){
            //处理adjust相关事件
            AdjustMgr.getInstance().handleGameEvent(msg);
        }
        else if (eventType.equals(GameEventType.SDK_TYPE_DATAFINDER.getValue())){

        }
        else if(eventType.equals(GameEventType.USER_LOGIN.getValue())){

        }
        else if (eventType.equals(GameEventType.USER_LOGOUT.getValue())){
            // Logout is passed to both the Facebook and Google managers with the same msg.
            FacebookMgr.getInstance().logOut(msg);
            GoogleMgr.getInstance().logOut(msg);
        }
        else if (eventType.equals(GameEventType.SDK_TYPE_COM.getValue())){
            //处理通用相关事件
            ComMgr.getInstance().handleGameEvent(msg);
        }

        else if (eventType.equals(GameEventType.SDK_TYPE_GOOGLE.getValue())){
            //处理google相关事件
            GoogleMgr.getInstance().handleGameEvent(msg);
        }
        else if(eventType.equals(GameEventType.SDK_TYPE_GOOGLEIAP.getValue())){
            //处理Google内购
            GoogleIAP.getInstance().handleGameEvent(msg);
        }
        else if(eventType.equals(GameEventType.SDK_TYPE_FACEBOOK.getValue())){
            //处理facebook相关事件
            FacebookMgr.getInstance().handleGameEvent(msg);
        }
        else if(eventType.equals(GameEventType.SDK_TYPE_FIREBASE.getValue())){
            //处理firebase相关事
            FireBaseMgr.getInstance().handleGameEvent(msg);
        }
        else if(eventType.equals(GameEventType.SDK_TYPE_GMS_GAME_SERVERICE.getValue())){
            //Google gms game service

        }

        return "";
    }

    public void exitGame(){
        //放置游戏退出后动作
        GoogleIAP.getInstance().exitGame();
    }

    public void init(Context mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void sendMsgToGame(final String eventType, final String msg) {
        ((AppActivity) mInstance.mainActivity).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                System.out.println(String.format(
                        Locale.getDefault(),
                        "eventType: %s, msg: %s",
                        eventType,
                        msg));
                // evalString runs inside the GL-thread runnable. For example, msg it's becomes
                // 'it\'s', giving eventCenter.emit('x', 'it\'s').
                Cocos2dxJavascriptJavaBridge.evalString(
                        String.format(
                                "eventCenter.emit('%s', '%s')",
                                escapeJsString(eventType),
                                escapeJsString(msg)));
            }
        });

    }

    //转义后放入单引号JS字符串
    private static String escapeJsString(String value) {
        // A null value produces the bare text null, which inside the quotes becomes the JS string
        // 'null' rather than JS null.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first; if this came later, the backslash added before ' would
        // itself be doubled, as in it\\'s, and the quote would end the JS string early.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }


}
