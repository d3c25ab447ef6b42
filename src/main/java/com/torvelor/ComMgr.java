/*
 * Serves game requests that arrive as JSON through handleGameEvent, which dispatches on eventType
 * to one private handler per action and sends any answer back through NativeTool.sendMsgToGame.
 * Picture sharing and saving check storage permission first; when it is missing they leave the
 * request in sharePicInfo and savePicType, and startSharePicAfterPermission later replays or drops
 * it. A stall check, started by the game's first start marker, runs a timer thread that compares
 * the start and end markers against a reset time; enterBack pauses it and enterFront resumes it. A
 * separate timer from init polls the network type and reports only changes.
 */
package com.torvelor;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.game.CocosCreatorProxyApi;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;

import json.JsonHelper;
import json.JsonObject;

/**
 * Single shared handler for the game's share, clipboard, network, cache path, stuck check and
 * permission events. preInit must run first, and the permission paths cast mContext to AppActivity.
 */
public class ComMgr {

    private static ComMgr instance = null;
    private Context mContext = null;
    private String TAG = "ComMgr";
    /**
     * Last reported network type. Because it starts empty, the first successful check always
     * reports, and later checks report only on a change.
     */
    private String curNetWorkName = "";
    /**
     * Set once the stall timer exists, so at most one stall timer is scheduled.
     */
    private boolean isCheckFrameRateStart = false;


    /**
     * Time in milliseconds when the stall clock was last reset; each timer tick measures how long
     * it has gone without a reset.
     */
    private long scripNotifyTime = 0;
    /**
     * Gates stall reports; enterBack clears it and enterFront sets it.
     */
    private boolean isCanSendGameStuckPoint = false;
    /**
     * Pending share parameters or picture path, kept while storage permission is requested so that
     * startSharePicAfterPermission can replay it.
     */
    private String sharePicInfo = null;
    // 1: share a local picture, 2: save a picture to the photo library
    private int savePicType = 1;
    /**
     * Preference key that holds the count of consecutive permission refusals.
     */
    private String savePermissionKey = "wrkj_cssc_savePermissionKey";
    private SharedPreferencesHelper mStorageHelper = null;

    /**
     * Markers from the game. While the start marker is non-empty and equal to the end marker, each
     * tick resets the stall clock, so a stall is reported only when a start has gone unmatched by
     * its end for two seconds.
     */
    private String gameStuckCheckStartVal = "";
    private String gameStuckCheckEndVal = "";


    /**
     * Runs both on request and from the polling timer in init. A request while the type is
     * unchanged, or while no usable network exists, sends nothing.
     */
    private void checkDevNetWorkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo network = connectivityManager.getActiveNetworkInfo();

        if (network != null && network.isAvailable()) {
            // Any connected type other than mobile is reported as "WIFI".
            String netType = network.getType() == ConnectivityManager.TYPE_MOBILE ? "移动网络" : "WIFI";

            if (!this.curNetWorkName.equals(netType)) {
                this.curNetWorkName = netType;

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ntype", netType);

                String jsonStr = JsonHelper.toJson(map);
                NativeTool.getInstance().sendMsgToGame(GameEventType.COM_SDK_NETWORK_TYPE_RESP.getValue(), jsonStr);
            }
        }
    }

    /**
     * Returns true only if write permission is already granted. Otherwise it asks for permission
     * on the UI thread and returns false at once, and the caller keeps its request for replay.
     */
    private boolean checkMediaPermission() {
        String[] mPermissionList = new String[1];
        mPermissionList[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this.mContext, mPermissionList[0]) == PackageManager.PERMISSION_GRANTED) {

            return true;
        } else {
            ((AppActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        String[] mPLS = new String[1];
                        mPLS[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        ActivityCompat.requestPermissions((AppActivity) mContext, mPLS,
                                AppActivity.STORAGE_PERMISSION_REQUEST);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            return false;
        }
    }

    /**
     * A null value is ignored. An empty string still replaces the clip, which getInviteCodeData
     * uses to clear a consumed code.
     */
    private void copyToClipBoard(String copyContent) {
         if(copyContent != null){
            ClipboardManager cb = (ClipboardManager) this.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText("Label",copyContent));
         }
    }

    /**
     * Reached only from gameStuckCheckStart, before the timer exists.
     */
    private void gameFrameRateNotify() {
        this.scripNotifyTime = System.currentTimeMillis();
        this.isCanSendGameStuckPoint = true;

        if (!this.isCheckFrameRateStart) {
            this.isCheckFrameRateStart = true;

            Timer timer = new Timer();
            // The first tick comes after one second, then one every 500 ms on the timer's own
            // thread. Example: the clock is reset at 10000 ms with unmatched markers and a tick
            // lands at 12100 ms, so offTime is 2100. A gameStuck track is then sent and the clock
            // is reset to 12100, which keeps reports at least two seconds apart.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(isCanSendGameStuckPoint){
                        if(gameStuckCheckStartVal.length() > 0){
                            if(gameStuckCheckStartVal.equals(gameStuckCheckEndVal)){
                                scripNotifyTime = System.currentTimeMillis();
                            }
                        }
                        long curTime = System.currentTimeMillis();
                        long offTime = curTime - scripNotifyTime;
                        if(offTime >= 2000){
                            Map<String, Object> map = new HashMap<>();
                            map.put("curTime",curTime);
                            map.put("offTime",offTime);
                            CocosCreatorProxyApi.startSendTrack("gameStuck",JsonHelper.toJson(map));
                            scripNotifyTime = System.currentTimeMillis();
                        }
                    }
                }
            }, 1000, 500);
        }
    }

    private void gameStuckCheckEnd(String gameStuckCheckEndVal){
        this.gameStuckCheckEndVal = gameStuckCheckEndVal;
    }

    /**
     * Only the first start creates the timer; later starts just replace the marker.
     */
    private void gameStuckCheckStart(String gameStuckCheckStartVal){
        this.gameStuckCheckStartVal = gameStuckCheckStartVal;
        if(this.isCheckFrameRateStart == false){
            gameFrameRateNotify();
        }
    }

    /**
     * Creates the cache directory if it is missing and sends its path as a bare string, not JSON.
     */
    private void getFileCachePath() {
        File fileDir = this.mContext.getCacheDir();

        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        String pathStr = fileDir.getPath();
        Log.i(TAG, "java getFileCachePath,path = " + pathStr);

        NativeTool.getInstance().sendMsgToGame(GameEventType.COM_SDK_FILE_CACHE_PATH_RESP.getValue(), pathStr);
    }


    public static ComMgr getInstance() {
        if (instance == null) {
            instance = new ComMgr();
        }

        return instance;
    }

    /**
     * Takes the text between the first "[[" and the first "]]" of the first clip item. Example:
     * "code [[AB12]] here" gives start 5+2=7 and end 11, so "AB12" is sent, and the clipboard is
     * then emptied so the code is not read twice. If "]]" comes before "[[", substring throws and
     * the catch only logs.
     */
    private void getInviteCodeData() {
        ClipboardManager clipboardMgr = (ClipboardManager) this.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = clipboardMgr.getPrimaryClip();
        if (data != null && data.getItemCount() > 0) {

            ClipData.Item item = data.getItemAt(0);
            CharSequence dataMsgSeq = item.getText();
            if (dataMsgSeq != null) {
                try {
                    String dataMsg = dataMsgSeq.toString();
                    int startIndex = dataMsg.indexOf("[[");
                    int endIndex = dataMsg.indexOf("]]");
                    if (startIndex >= 0 && endIndex >= 0) {
                        int offLen = "[[".length();
                        startIndex += offLen;
                        String inviteCode = dataMsg.substring(startIndex, endIndex);
                        if (inviteCode != null) {
                            NativeTool.getInstance().sendMsgToGame(GameEventType.COM_SDK_GET_INVITECODE_DATA_RESP.getValue(), inviteCode);
                            copyToClipBoard("");
                        }
                    }
                } catch (Exception e) {
                    Log.i(this.TAG, "wowo 获取邀请码出错了啊!!!!");
                }
            }
        }
    }

    /**
     * Opens this app's system details screen, where permissions can be changed. It runs on the UI
     * thread and needs mContext to be an Activity.
     */
    private void openAppSetPermission() {
        ((Activity)mContext).runOnUiThread(new Runnable(){
            @Override
            public void run(){
                Intent localIntent = new Intent();
                localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                localIntent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                safedk_Context_startActivity(mContext, localIntent);
            }
        });
    }

    /**
     * Opens the store listing for this package, with the intent limited to the store app's
     * package.
     */
    private void openGooglePlay() {
        String name = this.mContext.getPackageName();
        if (name == null) {
            name = "com.example.app";
        }

        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + name);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.android.vending");
        safedk_Context_startActivity(this.mContext, intent);
    }

    /**
     * Records type 2 and the path before the permission check, so a later grant replays a save
     * rather than a share. The save runs only when both the target level and the device are at
     * least 24. A failed insert returns before the media scan broadcast and the tip notice.
     */
    private void savePicToPhoto(String sharePic) {
        int apiVersion = this.mContext.getApplicationInfo().targetSdkVersion;
        long tTime = System.currentTimeMillis();
        String pName = "savePic" + tTime;
        this.savePicType = 2;
        this.sharePicInfo = sharePic;
        boolean isPermission = checkMediaPermission();
        if (isPermission) {
            //兼容性判断
            if ((apiVersion >= Build.VERSION_CODES.N) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                try {
                    MediaStore.Images.Media.insertImage(this.mContext.getContentResolver(), sharePic, pName, "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
                File file = new File(sharePic);
                this.mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                NativeTool.getInstance().sendMsgToGame(GameEventType.COM_SDK_SHOW_ALERT_TIP_NOTIFY.getValue(), "12410");
            } else {
                Log.i(this.TAG, "android api is low,and game slow,so do nothing");
            }
        }
    }

    /**
     * param is JSON with type, desc, path and an optional shareFilePath. A shareFilePath longer
     * than 10 characters is treated as a real file and needs storage permission; without it, the
     * whole param is kept for replay with type 1 and nothing is shared yet. Type 2 shares desc as
     * text, and any other type shares an image.
     */
    private void share(String param) {
        JsonObject obj = JsonHelper.parse(param);
        int noTextShare = obj.getInt("type");
        String desTxt = obj.getString("desc");
        String imageName = obj.getString("path");
        String localPname = imageName + System.currentTimeMillis();
        String shareFilePath = "";
        if (obj.containsKey("shareFilePath")) {
            shareFilePath = obj.getString("shareFilePath");
            if (shareFilePath.length() > 10) {
                localPname = "shareFilePath" + System.currentTimeMillis();
                this.savePicType = 1;
                boolean isPermission = checkMediaPermission();
                if (!isPermission) {
                    this.sharePicInfo = param;
                    Log.i(this.TAG, "comMgr no exteral storage permission");
                    return;
                }
            }
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Log.i(TAG, "comMgr sharefilePATH = " + shareFilePath + ",type = " + noTextShare);
        if (noTextShare == 2) {
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, desTxt);//分享描述
        } else {
            shareIntent.setType("image/*");// 分享所有提供分享的方式

            int apiVersion = this.mContext.getApplicationInfo().targetSdkVersion;
            // A short or absent shareFilePath falls back to the asset named by path, which is
            // copied into the cache first. Example: a shareFilePath of "" has length 0, so the
            // asset is used.
            if (shareFilePath.length() <= 10) {
                shareFilePath = getAssetsCacheFile(this.mContext, imageName);
            }
            Uri uri = null;
            // On level 24 and up the image goes through MediaStore to get a content URI, because
            // file URIs cannot be passed to other apps there. If the insert fails, nothing is
            // shared.
            if ((apiVersion >= Build.VERSION_CODES.N) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                try {
                    String imPath = MediaStore.Images.Media.insertImage(this.mContext.getContentResolver(), shareFilePath, localPname, "");
                    uri = Uri.parse(imPath);
                    Log.i(TAG, "comMgr sharefilePATH imPath = " + imPath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            } else {
                // Below level 24 the path string itself is parsed into the URI.
                uri = Uri.parse(shareFilePath);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);//分享图片
        }
        safedk_Context_startActivity(this.mContext, Intent.createChooser(shareIntent, ""));//分享的任务描述
    }

    public void enterBack()
    {
        this.isCanSendGameStuckPoint = false;
    }

    /**
     * Resets the stall clock so that time spent in the background is not counted as a stall.
     */
    public void enterFront()
    {
        this.scripNotifyTime = System.currentTimeMillis();
        this.isCanSendGameStuckPoint = true;
    }


    /**
     * Copies the named asset into a cache file of the same name, overwriting its content on each
     * call, and returns that path. It returns null if the file cannot be created or an IOException
     * occurs.
     */
    public String getAssetsCacheFile(Context context, String fileName) {
        try {
            File cacheDir = context.getCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File outFile = new File(cacheDir, fileName);
            if (!outFile.exists()) {
                boolean res = outFile.createNewFile();
                if (!res) {
                    return null;
                }
            }
            InputStream is = context.getAssets().open(fileName);
            FileOutputStream fos = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = is.read(buffer)) > 0) {
                fos.write(buffer, 0, byteCount);
            }

            fos.flush();
            is.close();
            fos.close();
            return outFile.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * paramJson carries eventType and msg. msg is passed on as is to the handlers that take input,
     * and unknown types are ignored.
     */
    public void handleGameEvent(String paramJson) {
        JsonObject param = JsonHelper.parse(paramJson);
        String eventType = param.getString("eventType");
        String msg = param.getString("msg");
        if (eventType.equals(GameEventType.COM_SDK_SYSTEM_SHARE.getValue())) {
            this.share(msg);
        } else if (eventType.equals(GameEventType.COM_SDK_COPY.getValue())) {
            this.copyToClipBoard(msg);
        } else if (eventType.equals(GameEventType.COM_SDK_OPEN_GOOGLEPAY.getValue())) {
            this.openGooglePlay();
        } else if (eventType.equals(GameEventType.COM_SDK_NETWORK_TYPE_REQ.getValue())) {
            this.checkDevNetWorkType();
        } else if (eventType.equals(GameEventType.COM_SDK_FILE_CACHE_PATH_REQ.getValue())) {
            this.getFileCachePath();
        } else if(eventType.equals(GameEventType.COM_SDK_SAVE_PIC_PHOTO.getValue())){
            this.savePicToPhoto(msg);
        } else if(eventType.equals(GameEventType.COM_SDK_OPEN_SET_PERMISSION_REQ.getValue())){
            this.openAppSetPermission();
        } else if(eventType.equals(GameEventType.COM_SDK_GAMESTUCK_CHECK_START.getValue())){
             this.gameStuckCheckStart(msg);
        } else if(eventType.equals(GameEventType.COM_SDK_GAMESTUCK_CHECK_END.getValue())){
            this.gameStuckCheckEnd(msg);
        } else if (eventType.equals(GameEventType.COM_SDK_GET_INVITECODE_DATA_REQ.getValue())) {
            this.getInviteCodeData();
        }
    }


    /**
     * Polls the network type on a timer thread, first after 5 seconds and then every 3 minutes.
     */
    public void init(String paramJson) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkDevNetWorkType();
            }
        }, 5000, 3 * 60 * 1000);
    }

    /**
     * Must run before any other call, because every handler reads mContext and the permission
     * retry path uses mStorageHelper.
     */
    public void preInit(Context context) {
        this.mContext = context;
        this.mStorageHelper = new SharedPreferencesHelper(this.mContext, "com_wrkj_cssc");
    }

    /**
     * Runs on the UI thread. On a grant, it replays the kept request as a share or a save
     * according to savePicType and resets the stored refusal count to 0. On a refusal, the count
     * rises: a first refusal gives tip 12411 for a share or 12412 for a save, and a second in a
     * row gives 12471 with param openSet. Either way, the kept request is dropped at the end.
     */
    public void startSharePicAfterPermission(boolean isSuccess){
        ((AppActivity) this.mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isSuccess){
                    if (savePicType == 1) {
                        if(sharePicInfo != null && sharePicInfo.length() > 10){
                            share(sharePicInfo);
                        }
                    } else {
                        if(sharePicInfo != null && sharePicInfo.length() > 10){
                            savePicToPhoto(sharePicInfo);
                        }
                    }

                    mStorageHelper.put(savePermissionKey,0);
                }else{
                    // language ids of the permission tips shown by the game
                    int langId = 12412;
                    if (savePicType == 1) {
                        langId = 12411;
                    }
                    Map<String, Object> map = new HashMap<>();
                    int savePermiKey = 0;
                    if(mStorageHelper.contain(savePermissionKey)){
                        savePermiKey = (int) mStorageHelper.getSharedPreference(savePermissionKey, 0);
                    }
                    savePermiKey++;
                    // after repeated refusals, advise opening the app settings
                    if(savePermiKey >= 2){
                        map.put("param","openSet");
                        langId = 12471;
                    }
                    map.put("langID",""+langId);
                    String jsonStr = JsonHelper.toJson(map);
                    NativeTool.getInstance().sendMsgToGame(GameEventType.COM_SDK_PERMISSION_TIP_NOTIFY.getValue(), jsonStr);
                    mStorageHelper.put(savePermissionKey, savePermiKey);
                }

                sharePicInfo = null;
            }
        });
    }

    /**
     * Logs a fixed line and then starts the activity; a null intent is skipped.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        context.startActivity(intent);
    }
}
