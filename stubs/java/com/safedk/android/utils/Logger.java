package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for the ad-safety SDK's logger: it only logs.
 */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
