/*
 * Passes game report events on to Firebase Analytics and to HWMgr. preInit must run first, because
 * it stores the context that reportEvent casts to AppActivity and gets the analytics instance;
 * init does nothing. handleGameEvent acts only on FIREBASE_SDK_REPORT_EVENT. reportEvent then, on
 * the UI thread, logs a Firebase event named by key and passes adjustToken to
 * HWMgr.reportAdjustPoint.
 */
package com.torvelor;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.javascript.AppActivity;

import json.JsonHelper;
import json.JsonObject;

public class FireBaseMgr {
	private static FireBaseMgr instance;

	public static FireBaseMgr getInstance() {
		if(instance == null) {
			instance = new FireBaseMgr();
		}
		return instance;
	}

	public void preInit(Context context) {
		mContext = context;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	public void init(String jMsg) {
	}
	
	private Context mContext = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	private String TAG = "FireBaseMgr";

    public void handleGameEvent(String jMsg) {
        JsonObject json = JsonHelper.parse(jMsg);
        final String eventType = json.getString("eventType");
        final String msg = json.getString("msg");

        // Any other eventType is dropped without logging.
        if (eventType.equals(GameEventType.FIREBASE_SDK_REPORT_EVENT.getValue())) {
            reportEvent(msg);
        }
    }

	private void reportEvent(String jMsg) {
        AppActivity activity = (AppActivity) mContext;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                JsonObject json = JsonHelper.parse(jMsg);
                String key = json.getString("key");
                String adjustToken = json.getString("adjustToken");

                Bundle params = new Bundle();
                // The bundle holds one parameter whose name and value are both the key, so a key
                // "level_up" logs event "level_up" with level_up="level_up".
                params.putString(key, key);
                mFirebaseAnalytics.logEvent(key, params);
                HWMgr.getInstance().reportAdjustPoint(adjustToken);
            }
        });
    }
}
