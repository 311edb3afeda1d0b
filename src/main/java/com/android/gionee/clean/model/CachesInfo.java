/*
 * Measures and clears application caches through the package manager, one package at a time. init
 * asks for each package's size and blocks on LOCK until PackageSizeObserver records the cache size
 * in mSizeMaps and clears mWaiting. cleanCaches runs init, then, for each package with a positive
 * recorded size, requests deletion and blocks the same way until ClearCacheObserver answers. The
 * shared mWaiting flag and mCurrentPkgName tie each callback to the pending request, so one
 * request is outstanding at a time.
 */
package com.android.gionee.clean.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import com.android.gionee.clean.utils.DebugUtil;
import com.android.gionee.clean.utils.HelperUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachesInfo {
    private static CachesInfo sInstance;
    private static final Object LOCK = new Object();

    /**
     * Package name to combined cache bytes, filled by PackageSizeObserver and pruned by both
     * observers.
     */
    private Map<String, Long> mSizeMaps = new HashMap<String, Long>();
    private List<ApplicationInfo> mApplications;
    private ClearCacheObserver mClearCacheObserver;
    private PackageSizeObserver mPackageSizeObserver;
    private String mCurrentPkgName;
    /**
     * Set true before each request and cleared by the observer; setting it before the call means a
     * callback that arrives before the wait still lets the loop exit.
     */
    private boolean mWaiting = true;
    private PackageManager mPm;

    public static CachesInfo getInstance() {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new CachesInfo();
            }
            return sInstance;
        }
    }

    public void init(Context context) {
        if (mPm == null) {
            mPm = context.getApplicationContext().getPackageManager();
        }

        mApplications = HelperUtils.getApplicationInfo(context);
        for (int index = 0, length = mApplications.size(); index < length; index++) {
            ApplicationInfo appInfo = mApplications.get(index);
            mCurrentPkgName = appInfo.packageName;
            mWaiting = true;
            if (mPackageSizeObserver == null) {
                mPackageSizeObserver = new PackageSizeObserver();
            }
            mPm.getPackageSizeInfo(mCurrentPkgName, mPackageSizeObserver);
            // Wait until the observer reports the size of this package
            synchronized (LOCK) {
                while (mWaiting) {
                    try {
                        LOCK.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public long cleanCaches(Context context) {
        init(context);
        long totalSize = 0;
        for (int i = 0; i < mApplications.size(); i++) {
            ApplicationInfo info = mApplications.get(i);
            Long size = mSizeMaps.get(info.packageName);
            // Packages with no entry or a zero size are skipped, so no deletion is requested for
            // them.
            if (size != null && size > 0) {
                if (mClearCacheObserver == null) {
                    mClearCacheObserver = new ClearCacheObserver();
                }
                mWaiting = true;
                mPm.deleteApplicationCacheFiles(info.packageName,
                        mClearCacheObserver);
                // The size is counted as freed once the request is sent, whatever the callback
                // later reports.
                totalSize += size;
                synchronized (LOCK) {
                    while (mWaiting) {
                        try {
                            LOCK.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return totalSize;
    }

    class ClearCacheObserver extends IPackageDataObserver.Stub {
        @Override
        public void onRemoveCompleted(final String packageName,
                final boolean succeeded) throws android.os.RemoteException {
            synchronized (LOCK) {
                DebugUtil.log("ClearCacheObserver -- > packageName: " + packageName
                        + ", succeeded: " + succeeded);
                // Only a successful removal drops the entry; a failed one leaves the old size in
                // the map.
                if (succeeded) {
                    mSizeMaps.remove(packageName);
                }
                mWaiting = false;
                DebugUtil.log("lock notify");
                LOCK.notifyAll();
            }
        }
    }

    class PackageSizeObserver extends IPackageStatsObserver.Stub {
        @Override
        public void onGetStatsCompleted(PackageStats stat, boolean succeeded) throws RemoteException {
            long cacheSize = 0;
            synchronized (LOCK) {
                // A report for another package, or a failed one, records nothing but still
                // releases the waiting thread.
                if (stat.packageName.equals(mCurrentPkgName) && succeeded) {
                    DebugUtil.logDetail("package: " + mCurrentPkgName + " cache size is: " + stat.cacheSize);
                    // A package with cacheSize 0 is dropped even if it has external cache;
                    // otherwise both are summed, e.g. 2048 plus 1024 external gives 3072.
                    if (stat.cacheSize > 0) {
                        cacheSize = stat.cacheSize + stat.externalCacheSize;
                        mSizeMaps.put(mCurrentPkgName, cacheSize);
                    } else {
                        mSizeMaps.remove(mCurrentPkgName);
                    }
                }
                mWaiting = false;
                DebugUtil.log("lock notify");
                LOCK.notifyAll();
            }
        }
    }
}
