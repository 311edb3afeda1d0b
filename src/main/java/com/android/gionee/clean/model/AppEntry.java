/*
 * Holds one installed application's data for display and cleaning: its info, label, icon, sizes,
 * running process and component names. The constructor resolves the label at once, while
 * ensureIconLocked loads the icon later. Both fall back when the package file at sourceDir is
 * gone: the label to the package name, the icon to a placeholder.
 */
package com.android.gionee.clean.model;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.android.gionee.clean.R;

import java.io.File;
import java.util.ArrayList;

public class AppEntry {
    /**
     * Marker for sizes not yet measured; the constructor sets mSize and mCacheSize to it, while
     * mRunSize starts at 0.
     */
    public static final long SIZE_UNKNOWN = -1;

    private final File mApkFile;

    public ApplicationInfo mInfo;
    public String mLabel; // name
    public Drawable mIcon;

    public String mSizeStr;
    public String mRunSizeStr;

    public long mSize;    // storage size
    public long mRunSize; // run size
    public long mCacheSize; // cache size

    public ActivityManager.RunningAppProcessInfo mRunningInfo;
    public ArrayList<String> mCompName = new ArrayList<String>();

    public AppEntry(Context context, ApplicationInfo info) {
        mApkFile = new File(info.sourceDir);
        mInfo = info;
        mSize = SIZE_UNKNOWN;
        mCacheSize = SIZE_UNKNOWN;

        ensureLabel(context);
    }

    /**
     * Runs only while mLabel is unset; a missing package file and a null label both fall back to
     * the package name.
     */
    private void ensureLabel(Context context) {
        if (mLabel == null) {
            if (!mApkFile.exists()) {
                mLabel = mInfo.packageName;
            } else {
                CharSequence label = mInfo.loadLabel(context.getPackageManager());
                mLabel = label != null ? label.toString() : mInfo.packageName;
            }
        }
    }

    /**
     * Returns true only when it has just loaded the real icon; it returns false when an icon was
     * already set or the placeholder was used.
     */
    public boolean ensureIconLocked(Context context, PackageManager pm) {
        if (mIcon == null) {
            if (mApkFile.exists()) {
                mIcon = mInfo.loadIcon(pm);
                return true;
            } else {
                mIcon = context.getResources().getDrawable(R.drawable.sym_app_on_sd_unavailable_icon);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("Label: ").append(mLabel).append(",")
                .append("ApplicationInfo: ").append(mInfo.packageName).append(",")
                .append("cacheSize: ").append(mCacheSize).append(",")
                .append("size: ").append(mSizeStr).append(",")
                .append("Running info: ").append(mRunningInfo != null ? mRunningInfo.pid : "not running ").append(",")
                .append("BootInfo: ").append(mCompName.size() > 0 ? mCompName : "not boot")
                .toString();
    }
}
