package com.android.gionee.clean.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * A list row for one installed app: its label, icon and package name.
 */
public class AppInfo extends ItemInfo {
    public String mPkgName;

    public AppInfo(Context context, ApplicationInfo info) {
        PackageManager pm = context.getPackageManager();
        mPkgName = info.packageName;
        mTitle = info.loadLabel(pm).toString();
        mIcon = info.loadIcon(pm);
    }
}
