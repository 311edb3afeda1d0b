/*
 * Wraps ActivityManager memory queries. getMemoryInfo fills a new MemoryInfo on each call, so
 * every read reflects memory at that moment.
 */
package com.android.gionee.clean.utils;

import android.app.ActivityManager;
import android.content.Context;

public class CleanUtil {
    private ActivityManager mAm;

    public CleanUtil(Context context) {
        mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Available memory in bytes.
     */
    public long getAvailMem() {
        return getMemoryInfo().availMem;
    }

    public ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        mAm.getMemoryInfo(info);
        return info;
    }
}
