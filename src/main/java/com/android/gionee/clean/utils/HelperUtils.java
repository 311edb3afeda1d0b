/*
 * Static helpers for the cleaner's screens: ROM feature switches read from system properties,
 * storage and GPS checks, installed-app queries and the default input method. No helper keeps
 * state; each call asks the platform afresh.
 */
package com.android.gionee.clean.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.gionee.clean.model.AppInfo;

import java.util.List;

public class HelperUtils {
    /**
     * ROM feature flags. Each is off unless the ROM sets its property to "yes", so every feature
     * shows by default.
     */
    public static boolean isNotSupportSDCard() {
        // A property that is not set does not equal yes, so the check stays false.
        return SystemProperties.get("ro.gn.clean.nosdcard").equals("yes");
    }

    public static boolean notSupportPermissionControl() {
        return SystemProperties.get("ro.gn.clean.nopermission").equals("yes");
    }

    public static boolean twoSDCardSwap() {
        return SystemProperties.get("ro.gn.clean.sdcardswap").equals("yes");
    }

    public static boolean isExSdcardInserted() {
        // Only MEDIA_MOUNTED counts, so a read-only mount or a removed card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasGPSDevice(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service gives false rather than an exception.
        return lm != null && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Every installed app, in a new list that the caller may change.
     */
    public static List<ApplicationInfo> getApplicationInfo(Context context) {
        // Flags 0 asks for no extra metadata, only the basic ApplicationInfo of each package.
        return context.getPackageManager().getInstalledApplications(0);
    }

    /**
     * Null when the package is not installed.
     */
    public static ApplicationInfo getApplicationInfo(Context context, String pkgName) {
        try {
            return context.getPackageManager().getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Position of the app with this package name, or -1.
     */
    public static int indexOfList(List<AppInfo> list, String pkgName) {
        for (int i = 0; i < list.size(); i++) {
            // The first matching row wins.
            if (list.get(i).mPkgName.equals(pkgName)) {
                return i;
            }
        }
        return -1;
    }

    public static int getSumThirdApp(Context context) {
        int sum = 0;
        // Each call rereads the installed list, so the count follows installs and removals at
        // once.
        for (ApplicationInfo info : getApplicationInfo(context)) {
            if (AppFilterUtil.THIRD_PARTY_FILTER.filterApp(info)) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * The enabled input method whose id is Settings.Secure.DEFAULT_INPUT_METHOD, or null.
     */
    public static InputMethodInfo getDefInputMethod(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
            // If the setting is unset, id is null, no equals call matches and null is returned. A
            // default input method that is not enabled also gives null.
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }
}
