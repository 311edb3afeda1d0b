/*
 * Finds and kills background application processes and estimates the memory they free.
 * killAllProcesses first has initCurrentProcesses fetch the running processes, drop those that
 * must stay and load each survivor's PSS into mPss in the same order. It then kills every package
 * of each remaining process and sums the memory. mPss is indexed by position in
 * mCurrentRuningAppInfos, so both must come from the same call.
 */
package com.android.gionee.clean.model;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManagerNative;
import android.content.Context;
import android.os.RemoteException;

import com.android.gionee.clean.R;
import com.android.gionee.clean.utils.DebugUtil;

import java.util.ArrayList;
import java.util.List;

public class RunningAppsInfo {

    private static final Object LOCK = new Object();
    private static RunningAppsInfo sInstance;
    private static final String TAG = "RunningAppsInfo-->";
    private List<RunningAppProcessInfo> mCurrentRuningAppInfos;
    private long[] mPss;

    public final List<AppInfo> mRunApps = new ArrayList<AppInfo>();
    public final List<AppInfo> mWhiteList = new ArrayList<AppInfo>();

    public static RunningAppsInfo getInstance() {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new RunningAppsInfo();
            }
            return sInstance;
        }
    }

    public long killAllProcesses(Context context) {
        initCurrentProcesses(context);
        long cleanSize = 0;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (int i = 0; i < mCurrentRuningAppInfos.size(); i++) {
            RunningAppProcessInfo info = mCurrentRuningAppInfos.get(i);
            String[] pkgNames = info.pkgList;
            for (String pkgName : pkgNames) {
                am.killBackgroundProcesses(pkgName);
                // PSS is scaled by 1024 to bytes, treating it as kilobytes, e.g. 5000 becomes
                // 5120000. Processes listing more than one package were filtered out, so each kept
                // process adds its PSS at most once.
                cleanSize += mPss[i] * 1024;
            }
            DebugUtil.log(TAG + "kill process: "+ info.processName);
        }
        return cleanSize;
    }

    private void initCurrentProcesses(Context context) {
        DebugUtil.log(TAG + "loadRunningPros");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mCurrentRuningAppInfos = am.getRunningAppProcesses();

        for (int i = 0, len = mCurrentRuningAppInfos.size(); i < len; i++) {
            RunningAppProcessInfo info = mCurrentRuningAppInfos.get(i);
            DebugUtil.logDetail(TAG + "mCurrentRuningAppInfos: " + i + ": " + info.processName
                    + ": \ninfo.flags: " + info.flags
                    + "\ninfo.importance: " + info.importance
                    + "\ninfo.importanceReasonCode: " + info.importanceReasonCode
                    + "\ninfo.importanceReasonImportance: " + info.importanceReasonImportance
                    + "\ninfo.importanceReasonPid: " + info.importanceReasonPid);
            for (String pkg : info.pkgList) {
                DebugUtil.logDetail("info.pkgName: " + pkg);
            }

            // Skip processes that can't save state, persistent ones, whitelisted ones and ones shared by several packages
            if ((info.flags & RunningAppProcessInfo.FLAG_CANT_SAVE_STATE) != 0|| (info.flags & RunningAppProcessInfo.FLAG_PERSISTENT) != 0||inWhiteList(context, info) || info.pkgList.length > 1) {
                DebugUtil.logDetail("need remove: " + i + ": " + info.processName);
                // Removing shifts later entries down, so i and len are both decremented to revisit
                // slot i with the shorter length; e.g. removing index 2 of 5 leaves i at 2 on the
                // next pass and len at 4.
                mCurrentRuningAppInfos.remove(i);
                i--; 
                len--;
            }
        }

        // PIDs are taken from the filtered list so that mPss[i] lines up with
        // mCurrentRuningAppInfos.get(i).
        int[] pids = new int[mCurrentRuningAppInfos.size()];
        for (int i = 0; i < pids.length; i++) {
            pids[i] = mCurrentRuningAppInfos.get(i).pid;
        }
        try {
            mPss = ActivityManagerNative.getDefault().getProcessPss(pids);
        } catch (RemoteException e) {
            DebugUtil.log(TAG + "get pss is error");
            e.printStackTrace();
        }
    }

    /**
     * Matches the process name, not the package name, against the whitelist string array, which is
     * read from resources on each call.
     */
    private boolean inWhiteList(Context context, RunningAppProcessInfo info) {
        String[] whiteList = context.getResources().getStringArray(
                R.array.whitelist);
        for (int i = 0; i < whiteList.length; i++) {
            if (whiteList[i].equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
