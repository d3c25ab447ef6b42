/*
 * Keeps one shared instance that stores a context from preInit and routes game event JSON, passing
 * the msg field of a FIREBASE_SDK_REPORT_EVENT to reportEvent while other event types are ignored.
 */
package com.torvelor;

import android.content.Context;

import json.JsonHelper;
import json.JsonObject;

public class AppleMgr{
    private static AppleMgr instance = null;
    private Context mContext = null;

    private String TAG = "AppleMgr";

    public static AppleMgr getInstance()
    {
        if(instance == null)
        {
            instance = new AppleMgr();
        }

        return instance;
    }

    /**
     * paramJson must be an object with eventType and msg strings, the same envelope the other
     * managers parse.
     */
    public void handleGameEvent(String paramJson)
    {
        JsonObject param = JsonHelper.parse(paramJson);
        String eventType = param.getString("eventType");
        String msg = param.getString("msg");

        if(eventType.equals(GameEventType.FIREBASE_SDK_REPORT_EVENT.getValue()))
        {
            this.reportEvent(msg);
        }
    }

    private void reportEvent(String  paraJson){
    }

    public void preInit(Context context)
    {
        mContext = context;
    }

    public void init(String paramJson)
    {
    }
}
