/*
 * Keeps one shared list and map of installed apps, each as an AppEntry that later passes fill with
 * running memory, storage and cache sizes, and boot receivers. Loads, cleans and package reloads
 * are all posted to one background handler thread, so they run one after another in posting order.
 * Each ends by posting a callback to the main looper. mAppEntries and mEntriesMap are guarded by
 * locking mEntriesMap, and readers take a snapshot through entries(). Package broadcasts rebuild
 * the entries and tell the last Callbacks passed to onResume.
 */
package com.android.gionee.clean.model;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManagerNative;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.Formatter;

import com.android.gionee.clean.Callbacks;
import com.android.gionee.clean.utils.AppFilterUtil;
import com.android.gionee.clean.utils.DebugUtil;
import com.android.gionee.clean.utils.HelperUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * One per process: the installed apps with what the accelerate and app-list screens show of them.
 * Loads and cleans run on the "ApplicationsState" thread; results reach the screen's Callbacks on
 * the main thread.
 */
public class ApplicationsState {
    public static final AppFilterUtil.AppFilter THIRD_PARTY_FILTER = AppFilterUtil.THIRD_PARTY_FILTER;

    /**
     * Third-party apps that can move: on external storage now, or not bound to internal storage.
     */
    public static final AppFilterUtil.AppFilter ON_SD_CARD_FILTER = new AppFilterUtil.AppFilter() {
        @Override
        public boolean filterApp(ApplicationInfo info) {
            // A third-party app passes when it is already on external storage or when its install
            // location allows anything other than internal-only.
            return THIRD_PARTY_FILTER.filterApp(info)
                    && ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0
                    || info.installLocation != PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
        }
    };

    /**
     * Package names being moved. A package leaves when its move ends.
     */
    public static final Set<String> MOVINGITEMS = Collections.synchronizedSet(new HashSet<String>());

    private static ApplicationsState sInstance;

    /**
     * Both collections are rebuilt together in loadEntries and stay in step: each entry in the
     * list is also in the map under its package name.
     */
    public final ArrayList<AppEntry> mAppEntries = new ArrayList<AppEntry>();
    public final HashMap<String, AppEntry> mEntriesMap = new HashMap<String, AppEntry>();
    /**
     * Bytes freed by the last oneKeyClean, written on the background thread before onCleanFinish
     * is posted.
     */
    public long mCleanSize;

    private final Application mContext;
    private final PackageManager mPm;
    private final ActivityManager mAm;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the HandlerThread started in the constructor. Every load and clean is queued here,
     * so two of them never overlap.
     */
    private final Handler mBackgroundHandler;
    /**
     * Set by onResume and read by the package receiver and oneKeyClean. Until the first onResume
     * it is null, and their results reach no one.
     */
    private Callbacks mCallbacks;

    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about external storage list their packages in this extra. The others
            // carry one package in the data URI, e.g. package:a.b gives a.b.
            String[] pkgs = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (pkgs == null) {
                pkgs = new String[] { intent.getData().getSchemeSpecificPart() };
            }
            for (String pkg : pkgs) {
                // A broadcast for a package ends any move it was in, so MOVINGITEMS no longer
                // lists it.
                MOVINGITEMS.remove(pkg);
            }
            // The reload runs on the background thread, behind any load or clean already queued.
            // The main thread hears onPackageChanged only after it finishes.
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadEntries();
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallbacks != null) {
                                mCallbacks.onPackageChanged();
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * synchronized so that two first callers cannot create two instances, each registering its own
     * receivers.
     */
    public static synchronized ApplicationsState getInstance(Application app) {
        if (sInstance == null) {
            sInstance = new ApplicationsState(app);
        }
        return sInstance;
    }

    private ApplicationsState(Application app) {
        mContext = app;
        mPm = app.getPackageManager();
        mAm = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        HandlerThread thread = new HandlerThread("ApplicationsState");
        thread.start();
        mBackgroundHandler = new Handler(thread.getLooper());
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // Registered on the Application context, so the receiver stays for as long as the process.
        app.registerReceiver(mPackageReceiver, filter);
        // This needs a separate filter because an IntentFilter with a data scheme does not match
        // broadcasts without data, such as this one, which lists its packages in an extra.
        app.registerReceiver(mPackageReceiver, new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
    }

    /**
     * Loads what flag asks for (0 running apps, 1 caches, 2 boot receivers, 3 sizes, 4 third-party
     * apps with sizes, 5 all of 0, 1 and 2) and reports each part through cb.onResumedFinish.
     */
    public void onResume(final Callbacks cb, final int flag) {
        // Remembered for later package changes and clean results as well, not only for this load.
        mCallbacks = cb;
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Entries are refreshed before each load, so new or removed packages are counted.
                loadEntries();
                // Flag 5 runs the three loads in turn, and cb hears onResumedFinish three times,
                // with 0, 1 and 2.
                if (flag == 5) {
                    load(cb, 0);
                    load(cb, 1);
                    load(cb, 2);
                } else {
                    load(cb, flag);
                }
            }
        });
    }

    private void load(final Callbacks cb, final int flag) {
        // Any flag other than 0 and 2, such as 1, 3 or 4, takes the size pass.
        if (flag == 0) {
            loadRunning();
        } else if (flag == 2) {
            loadBoot();
        } else {
            loadSizes();
        }
        // Posted after the load returns, so cb reads results that are already filled in.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onResumedFinish(flag);
            }
        });
    }

    /**
     * Keeps the AppEntry of an app that stays installed, so selections made on it hold.
     */
    private void loadEntries() {
        List<ApplicationInfo> apps = HelperUtils.getApplicationInfo(mContext);
        synchronized (mEntriesMap) {
            // A copy of the old map lets entries of still-installed apps be reused after the live
            // collections are cleared. Apps no longer installed are absent from apps and drop out
            // with the copy.
            HashMap<String, AppEntry> old = new HashMap<String, AppEntry>(mEntriesMap);
            mEntriesMap.clear();
            mAppEntries.clear();
            for (ApplicationInfo info : apps) {
                AppEntry entry = old.get(info.packageName);
                if (entry == null) {
                    entry = new AppEntry(mContext, info);
                    // Only new entries load their icon; reused entries keep the icon they already
                    // have.
                    entry.ensureIconLocked(mContext, mPm);
                }
                // The fresh ApplicationInfo replaces the old one, so the filters see changed flags
                // or install location.
                entry.mInfo = info;
                mEntriesMap.put(info.packageName, entry);
                mAppEntries.add(entry);
            }
        }
    }

    private ArrayList<AppEntry> entries() {
        synchronized (mEntriesMap) {
            // A copy taken under the lock, so callers can iterate it while the background thread
            // rebuilds the live list.
            return new ArrayList<AppEntry>(mAppEntries);
        }
    }

    /**
     * Running apps, but this one, with the memory (PSS) of their processes.
     */
    private void loadRunning() {
        List<RunningAppProcessInfo> procs = mAm.getRunningAppProcesses();
        int[] pids = new int[procs.size()];
        for (int i = 0; i < pids.length; i++) {
            pids[i] = procs.get(i).pid;
        }
        // If the PSS call fails, this zero-filled array stays, so every running app is listed with
        // size 0.
        long[] pss = new long[pids.length];
        try {
            // The values come back one per pid, in the order of pids, and are multiplied by 1024
            // below, i.e. treated as kilobytes.
            pss = ActivityManagerNative.getDefault().getProcessPss(pids);
        } catch (RemoteException e) {
            DebugUtil.log("get pss is error");
        }
        synchronized (mEntriesMap) {
            // Cleared first, because sizes are added with += below and an app that is no longer
            // running must drop out.
            for (AppEntry entry : mAppEntries) {
                entry.mRunningInfo = null;
                entry.mRunSize = 0;
            }
            for (int i = 0; i < pids.length; i++) {
                // A package may appear in several processes and gets the sum of their PSS, e.g.
                // processes of 2048 and 1024 give 3072 KB, which is 3145728 bytes.
                for (String pkg : procs.get(i).pkgList) {
                    AppEntry entry = mEntriesMap.get(pkg);
                    // This app's own package is skipped, so it is never counted here.
                    if (entry != null && !pkg.equals(mContext.getPackageName())) {
                        // mRunningInfo ends up holding the last process seen for the package.
                        entry.mRunningInfo = procs.get(i);
                        entry.mRunSize += pss[i] * 1024;
                        entry.mRunSizeStr = Formatter.formatFileSize(mContext, entry.mRunSize);
                    }
                }
            }
        }
    }

    /**
     * Storage and cache size of every app, one package at a time.
     */
    private void loadSizes() {
        for (final AppEntry entry : entries()) {
            // A latch per package makes the background thread wait for each stats answer before it
            // asks for the next. This way the sizes are complete when load posts onResumedFinish.
            final CountDownLatch latch = new CountDownLatch(1);
            mPm.getPackageSizeInfo(entry.mInfo.packageName, new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                    // After a failed read the entry keeps the sizes from its last successful read.
                    if (succeeded && stats != null) {
                        // mCacheSize counts internal and external cache, while mSize counts code,
                        // data and internal cache only.
                        entry.mCacheSize = stats.cacheSize + stats.externalCacheSize;
                        entry.mSize = stats.codeSize + stats.dataSize + stats.cacheSize;
                        entry.mSizeStr = Formatter.formatFileSize(mContext, entry.mSize);
                    }
                    // Counted down on every answer, success or not, so that await returns.
                    latch.countDown();
                }
            });
            await(latch);
        }
    }

    /**
     * The BOOT_COMPLETED receivers of third-party apps, disabled ones included.
     */
    private void loadBoot() {
        // MATCH_DISABLED_COMPONENTS also returns receivers that are already disabled, so they stay
        // in mCompName and sumBootNum tells them apart by their state.
        List<ResolveInfo> receivers = mPm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED),
                PackageManager.MATCH_DISABLED_COMPONENTS);
        synchronized (mEntriesMap) {
            for (AppEntry entry : mAppEntries) {
                // Cleared so that receivers no longer found drop out of each entry.
                entry.mCompName.clear();
            }
            for (ResolveInfo info : receivers) {
                AppEntry entry = mEntriesMap.get(info.activityInfo.packageName);
                // Packages unknown to the map, and system apps that were never updated, are
                // skipped.
                if (entry != null && THIRD_PARTY_FILTER.filterApp(entry.mInfo)) {
                    entry.mCompName.add(info.activityInfo.name);
                }
            }
        }
    }

    private void await(CountDownLatch latch) {
        try {
            // An interrupt ends the wait early and the caller goes on without the answer; for
            // clearCache that means 0 bytes.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the apps for which the last loadRunning found a process.
     */
    public int sumRunningNum() {
        int sum = 0;
        for (AppEntry entry : entries()) {
            if (entry.mRunningInfo != null) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Adds only positive cache sizes from the last loadSizes.
     */
    public long sumCacheSizes() {
        long sum = 0;
        for (AppEntry entry : entries()) {
            if (entry.mCacheSize > 0) {
                sum += entry.mCacheSize;
            }
        }
        return sum;
    }

    /**
     * Apps with at least one boot receiver that is not disabled.
     */
    public int sumBootNum() {
        int sum = 0;
        for (AppEntry entry : entries()) {
            for (String name : entry.mCompName) {
                // The DEFAULT and ENABLED states both count as active; only the two disabled
                // states do not.
                int state = mPm.getComponentEnabledSetting(new ComponentName(entry.mInfo.packageName, name));
                if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                    sum++;
                    // One active receiver is enough, and the break keeps an app from counting
                    // twice.
                    break;
                }
            }
        }
        return sum;
    }

    public ArrayList<AppEntry> getThirdApp() {
        ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
        // Third-party entries are kept in the order of the entries snapshot.
        for (AppEntry entry : entries()) {
            if (THIRD_PARTY_FILTER.filterApp(entry.mInfo)) {
                apps.add(entry);
            }
        }
        return apps;
    }

    /**
     * Flag 0 kills the named packages, 1 clears their caches, 2 disables the boot receivers of the
     * given entries, 5 (list null) does all three for every app. mCleanSize holds the bytes freed
     * when the remembered callback's onCleanFinish runs.
     */
    public void oneKeyClean(final int flag, final ArrayList<?> list) {
        // Posted to the same thread as the loads, so a clean waits for any load in progress.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                long size = 0;
                if (flag == 0) {
                    for (Object pkg : list) {
                        mAm.killBackgroundProcesses((String) pkg);
                        // Uses the run size from before the kill, read before loadRunning resets
                        // it.
                        size += mEntriesMap.get(pkg).mRunSize;
                    }
                    loadRunning();
                } else if (flag == 1) {
                    for (Object pkg : list) {
                        // clearCache returns the cache size that was known before clearing.
                        size += clearCache((String) pkg);
                    }
                    // Sizes are reloaded so that the cleared caches show their new values.
                    loadSizes();
                } else if (flag == 2) {
                    // Disabling boot receivers frees no bytes, so size stays 0 for flag 2.
                    disableBoot(list);
                    loadBoot();
                } else if (flag == 5) {
                    // Flag 5 sums the byte counts returned by RunningAppsInfo and CachesInfo,
                    // disables the boot receivers of every entry, then refreshes all three loads.
                    size = RunningAppsInfo.getInstance().killAllProcesses(mContext)
                            + CachesInfo.getInstance().cleanCaches(mContext);
                    disableBoot(entries());
                    loadRunning();
                    loadSizes();
                    loadBoot();
                }
                // Any other flag leaves size at 0 and still reports onCleanFinish.
                mCleanSize = size;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallbacks != null) {
                            mCallbacks.onCleanFinish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the cache size that was cleared, 0 when clearing failed.
     */
    private long clearCache(String pkg) {
        // The observer answers on another thread. The latch holds the background thread until it
        // does, and the one-element array carries the result out of the anonymous class.
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] cleared = new boolean[1];
        mPm.deleteApplicationCacheFiles(pkg, new IPackageDataObserver.Stub() {
            @Override
            public void onRemoveCompleted(String packageName, boolean succeeded) {
                cleared[0] = succeeded;
                latch.countDown();
            }
        });
        await(latch);
        AppEntry entry = mEntriesMap.get(pkg);
        // E.g. an entry last read with a 5 MB cache returns 5 MB once the clear succeeds, while a
        // failed clear or an unknown package returns 0.
        return cleared[0] && entry != null ? entry.mCacheSize : 0;
    }

    private void disableBoot(ArrayList<?> entries) {
        for (Object item : entries) {
            // Items must be AppEntry objects: flag 2 callers pass entries, unlike flags 0 and 1,
            // which pass package names.
            AppEntry entry = (AppEntry) item;
            for (String name : entry.mCompName) {
                // Each receiver recorded by loadBoot is set to DISABLED. The flags argument of 0
                // leaves DONT_KILL_APP unset.
                mPm.setComponentEnabledSetting(new ComponentName(entry.mInfo.packageName, name),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            }
        }
    }
}
