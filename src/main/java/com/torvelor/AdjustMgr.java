/*
 * Forwards game analytics to the Adjust SDK through one shared instance. preInit stores the
 * context, and init starts the SDK with the stored token in sandbox mode. handleGameEvent unwraps
 * a report event whose msg is itself JSON carrying an eventToken, and reportEvent tracks that
 * token. onPause and onResume pass lifecycle changes straight to the SDK.
 */
package com.torvelor;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import json.JsonHelper;
import json.JsonObject;

public class AdjustMgr{
    private static AdjustMgr instance = null;
    private  Context mContext = null;
    private String adjustToken = "YOUR_ADJUST_APP_TOKEN";
    private String TAG = "AdjustMgr";

    public static AdjustMgr getInstance(){
        if(instance == null){
            instance = new AdjustMgr();
        }

        return instance;
    }

    public void handleGameEvent(String paramJson){
        JsonObject param = JsonHelper.parse(paramJson);
        String eventType = param.getString("eventType");
        String msg = param.getString("msg");

        if(eventType.equals(GameEventType.ADJUST_SDK_REPORT_EVENT.getValue())){
            this.reportEvent(msg);
        }
    }
    private void reportEvent(String paramJson){
        JsonObject param = JsonHelper.parse(paramJson);
        Adjust.trackEvent(new AdjustEvent(param.getString("eventToken")));
    }

    public void onPause() {
        Adjust.onPause();
    }


    public void onResume() {
        Adjust.onResume();
    }

    public void preInit(Context context){
        mContext = context;
    }

    /**
     * Reads mContext, so preInit must have run first.
     */
    public void init(String paramJson){
        Adjust.initSdk(new AdjustConfig(mContext, adjustToken, AdjustConfig.ENVIRONMENT_SANDBOX));
    }
}
