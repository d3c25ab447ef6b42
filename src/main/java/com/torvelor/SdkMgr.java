/*
 * A static hub for the app's SDK lifecycle. preInit stores the context, gives NativeTool the
 * activity, calls preInit on every manager, then init on each, and finally sets a WebView
 * data-directory suffix for non-main processes. pause, resume, exitGame and onActivityResult fan
 * activity events out to the managers that need them. preInitSDK and initSdk each set a one-time
 * flag and post an empty runnable.
 */
package com.torvelor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.javascript.AppActivity;

public class SdkMgr {
    private static final String TAG = "SdkMgr";
    /**
     * Later cast to AppActivity by preInitSDK and initSdk, so it must be the game activity.
     */
    public static Context mContext;
    private static Boolean isPreInit = false;
    private static Boolean isInit = false;
    public static String appID;
    public static String channelID;

    public static void create() {
    }

    //pre初始化
    public static void preInit(Context context) {
        mContext = context;
        // NativeTool gets the activity first, so managers can message the game once they are set
        // up.
        NativeTool.getInstance().init(mContext);
        AdjustMgr.getInstance().preInit(mContext);
        HWMgr.getInstance().preInit(mContext);
        GoogleIAP.getInstance().preInit(mContext);
        FireBaseMgr.getInstance().preInit(mContext);
        ComMgr.getInstance().preInit(mContext);
        GoogleMgr.getInstance().preInit(mContext);
        FacebookMgr.getInstance().preInit(mContext);
        // Every manager has been preInit before the first init call.
        AdjustMgr.getInstance().init("");
        FireBaseMgr.getInstance().init("");
        HWMgr.getInstance().init("");
        GoogleIAP.getInstance().init();
        ComMgr.getInstance().init("");
        GoogleMgr.getInstance().init("");
        FacebookMgr.getInstance().init("");
        checkWebviewProcess(context);
    }

    //非主进程的WebView需要设置数据目录后缀
    private static void checkWebviewProcess(Context context){
        // WebView.setDataDirectorySuffix is available only from API 28.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            String processName = getProcessName(context);
            String packageName = context.getPackageName();
            // The main process is named after the package; any other process gets its own name as
            // the WebView data-directory suffix.
            if(!packageName.equals(processName)){
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * Scans the running processes for the current pid; returns null for a null context or when no
     * entry matches.
     */
    private static String getProcessName(Context context){
        if(context == null) return null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()){
            if(processInfo.pid == android.os.Process.myPid()){
                return processInfo.processName;
            }
        }
        return null;
    }

    //pre初始化sdk
    public static void preInitSDK(final String msg) {
        // The flag makes only the first call post its runnable, which is empty.
        if (!isPreInit) {
            isPreInit = true;
            ((AppActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

    }

    public static void initSdk(final String msg) {
        // Same one-time pattern as preInitSDK, guarded by its own flag.
        if (!isInit) {
            isInit = true;
            ((AppActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });

        }
    }



    public static void pause(){
        GoogleIAP.getInstance().onPause();
        AdjustMgr.getInstance().onPause();
        ComMgr.getInstance().enterBack();
    }

    public static void resume(){
        GoogleIAP.getInstance().onResume();
        AdjustMgr.getInstance().onResume();
        ComMgr.getInstance().enterFront();
    }

    public static void exitGame(){
        GoogleIAP.getInstance().exitGame();
    }

    /**
     * Logs the Base64 of a SHA digest of each signing signature; either exception is printed, not
     * rethrown.
     */
    private static void facebookHashKey(){
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException ex) {

            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Every result is forwarded to both the Google and Facebook managers.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        GoogleMgr.getInstance().onActivityResult(requestCode,resultCode,data);
        FacebookMgr.getInstance().onActivityResult(requestCode,resultCode,data);
    }
}
