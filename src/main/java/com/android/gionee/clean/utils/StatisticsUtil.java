package com.android.gionee.clean.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Hands usage events to the phone's statistics service as a broadcast. Nobody need listen.
 */
public class StatisticsUtil {
    public static final String ACTION = "com.gionee.action.STATISTICS";

    /**
     * One event code per entry of Permissions.NAME_PERMISSION, in the same order.
     */
    public static final String[] PERMISSIONS = {
            "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9"
    };

    public static void writeMessageByIntent(Context context, String event, String value) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("event", event);
        intent.putExtra("value", value);
        context.sendBroadcast(intent);
    }
}
