/*
 * Keeps one shared instance that kills background processes on a worker thread and reports the
 * bytes freed. While asked to, it also polls a RAM gauge callback every two seconds on the main
 * thread. mRuning marks a clean as in progress from the call to clean until its result is posted
 * back to the main thread. The callback set last receives both onFinishClean and onUpdateRam.
 */
package com.android.gionee.clean.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.gionee.clean.model.IconInfo;
import com.android.gionee.clean.model.RunningAppsInfo;

/**
 * One-tap memory clean for the main screen (flag 0) and the widget (flag 1), and the RAM gauge.
 */
public class OneCleanUtil {
    private static final Object LOCK = new Object();
    private static OneCleanUtil sInstance;
    private static final long UPDATE_RAM_DELAY = 2000;

    public interface OneCleanUtilCallBack {
        void onFinishClean(long size);

        void onUpdateRam();
    }

    private Context mContext;
    private CleanUtil mCleanUtil;
    private OneCleanUtilCallBack mCallback;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mUpdateRam = false;
    private volatile boolean mRuning = false;
    public long mCleanSize;
    public IconInfo mIconInfo;

    private final Runnable mUpdateRamTask = new Runnable() {
        @Override
        public void run() {
            // Checked on each run, so a stop also ends a chain whose next run has already been
            // dispatched.
            if (mUpdateRam) {
                if (mCallback != null) {
                    mCallback.onUpdateRam();
                }
                // Reposts itself, giving one onUpdateRam call every 2000 ms until stopped.
                mHandler.postDelayed(this, UPDATE_RAM_DELAY);
            }
        }
    };

    public static OneCleanUtil getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                // The application context is kept, so the singleton does not hold on to a caller's
                // activity.
                sInstance = new OneCleanUtil(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    private OneCleanUtil(Context context) {
        mContext = context;
        mCleanUtil = new CleanUtil(context);
    }

    public void setCallback(OneCleanUtilCallBack callback) {
        mCallback = callback;
    }

    public void startUpdateRam() {
        mUpdateRam = true;
        // Removing the pending run first keeps repeated starts from running two chains at once.
        mHandler.removeCallbacks(mUpdateRamTask);
        mHandler.postDelayed(mUpdateRamTask, UPDATE_RAM_DELAY);
    }

    public void stopUpdateRam() {
        mUpdateRam = false;
        mHandler.removeCallbacks(mUpdateRamTask);
    }

    /**
     * Used memory in whole percent, as digits, counting cleanSize bytes as already freed. For
     * example 4 GB total, 1.5 GB available and nothing cleaned gives "63".
     */
    public String getRatioUsedMem(long cleanSize) {
        ActivityManager.MemoryInfo memory = mCleanUtil.getMemoryInfo();
        long total = memory.totalMem;
        long used = total - memory.availMem - cleanSize;
        // A zero total, or a cleanSize larger than the memory in use, reports 0 instead of a
        // negative figure.
        if (total <= 0 || used < 0) {
            return "0";
        }
        // Integer division truncates, e.g. 3000 total, 1000 available and nothing cleaned give
        // 2000 * 100 / 3000 = 66. The cap keeps the figure at 100 or below.
        return String.valueOf(Math.min(100, used * 100 / total));
    }

    public boolean isClean() {
        return mRuning;
    }

    public void setRuningState(boolean state) {
        mRuning = state;
    }

    /**
     * Kills the background processes off the main thread. Flag 0 answers the callback on the main
     * thread; flag 1 (the widget) broadcasts CLEAN_FINISH.
     */
    public void clean(final int flag) {
        // Set on the caller's thread before the worker starts, so isClean returns true at once.
        mRuning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Written on the worker thread and read on the main thread only after the post
                // below.
                mCleanSize = RunningAppsInfo.getInstance().killAllProcesses(mContext);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRuning = false;
                        // The widget path broadcasts instead of using the callback. The
                        // main-screen path does nothing when no callback is set.
                        if (flag == 1) {
                            mContext.sendBroadcast(new Intent("com.android.gionee.clean.CLEAN_FINISH"));
                        } else if (mCallback != null) {
                            mCallback.onFinishClean(mCleanSize);
                        }
                    }
                });
            }
        }).start();
    }
}
