package com.android.gionee.clean.utils;

import android.util.Log;

/**
 * Logs under the app's tag "GN_OneClean". logDetail prints only while DEBUG_DETAIL is on.
 */
public class DebugUtil {
    private static final String TAG = "GN_OneClean";
    private static final boolean DEBUG_DETAIL = false;

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logDetail(String msg) {
        if (DEBUG_DETAIL) {
            Log.d(TAG, msg);
        }
    }
}
