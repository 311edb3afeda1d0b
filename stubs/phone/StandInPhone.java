package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.PermissionInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.gionee.settings.PermissionProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in phone (Robolectric is the host): its own state that Robolectric leaves empty, the
 * sizes and caches of its packages, the memory of its processes, moves between its volumes, and
 * the calls that seed it with apps.
 */
public class StandInPhone {
    public static final Map<String, PackageStats> STATS = new HashMap<String, PackageStats>();
    /** Process id to its memory (PSS) in kilobytes. */
    public static final Map<Integer, Long> PSS = new HashMap<Integer, Long>();
    /** Package name to the status with which its next move fails. */
    public static final Map<String, Integer> MOVE_FAILURES = new HashMap<String, Integer>();
    public static final Map<PackageManager.MoveCallback, Handler> MOVE_CALLBACKS =
            new LinkedHashMap<PackageManager.MoveCallback, Handler>();
    public static final VolumeInfo INTERNAL = new VolumeInfo(VolumeInfo.ID_PRIVATE_INTERNAL, VolumeInfo.TYPE_PRIVATE, null, null);
    public static final VolumeInfo SD_CARD = new VolumeInfo("private:179,64", VolumeInfo.TYPE_PRIVATE, null, null);

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowPackageManager pm() {
        return shadowOf(app().getPackageManager());
    }

    private static ShadowPhoneActivityManager am() {
        return (ShadowPhoneActivityManager) shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE));
    }

    /**
     * A new phone: no app but this one, which its ROM holds as a system app, running as process
     * 1000; 4 GiB of memory with 1.5 GiB free; an accelerometer; the settings app's permission store; the chooser
     * where several apps handle an intent and none is preferred.
     */
    public static void boot() {
        STATS.clear();
        PSS.clear();
        MOVE_FAILURES.clear();
        MOVE_CALLBACKS.clear();
        String self = app().getPackageName();
        for (PackageInfo info : app().getPackageManager().getInstalledPackages(0)) {
            ActivityInfo[] receivers = pm().getInternalMutablePackageInfo(info.packageName).receivers;
            for (int i = 0; receivers != null && i < receivers.length; i++) {
                pm().removeReceiver(new ComponentName(info.packageName, receivers[i].name));
            }
            if (!info.packageName.equals(self)) {
                pm().removePackage(info.packageName);
            }
        }
        pm().getInternalMutablePackageInfo(self).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        pm().setShouldShowActivityChooser(true);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 3L << 29;
        am().setMemoryInfo(memory);
        am().setProcesses(new ArrayList<RunningAppProcessInfo>());
        run(self, 1000, 20480);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        Robolectric.setupContentProvider(PermissionProvider.class, PermissionProvider.AUTHORITY);
    }

    /**
     * Installs a third-party app that is granted the permissions, which the platform defines, and
     * tells the apps. Returns the phone's own record
     * of it, which a caller may change.
     */
    public static PackageInfo install(String pkg, String label, long codeSize, long cacheSize, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = 10001 + STATS.size();
        info.applicationInfo.sourceDir = apk(pkg);
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        pm().installPackage(info);
        for (String permission : permissions) {
            PermissionInfo platform = new PermissionInfo();
            platform.name = permission;
            pm().addPermissionInfo(platform);
        }
        pm().setPackagesForUid(info.applicationInfo.uid, pkg);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        PackageStats stats = new PackageStats(pkg);
        stats.codeSize = codeSize;
        stats.cacheSize = cacheSize;
        STATS.put(pkg, stats);
        return pm().getInternalMutablePackageInfo(pkg);
    }

    /** Removes the package and tells the apps. */
    public static void uninstall(String pkg) {
        pm().removePackage(pkg);
        STATS.remove(pkg);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
    }

    /** Gives the package an activity that handles what the filter matches, as a default. */
    public static void handle(String pkg, String cls, IntentFilter filter) {
        ComponentName component = new ComponentName(pkg, cls);
        pm().addActivityIfNotPresent(component);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm().addIntentFilterForActivity(component, filter);
    }

    /** The package's APK, a file in the phone's storage. */
    private static String apk(String pkg) {
        try {
            File apk = File.createTempFile(pkg, ".apk");
            apk.deleteOnExit();
            return apk.getPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts a process of the package that uses pssKb of memory. */
    public static void run(String pkg, int pid, long pssKb) {
        List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
        List<RunningAppProcessInfo> running = am().getRunningAppProcesses();
        if (running != null) {
            processes.addAll(running);
        }
        processes.add(new RunningAppProcessInfo(pkg, pid, new String[] { pkg }));
        am().setProcesses(processes);
        PSS.put(pid, pssKb);
    }

    /** Gives the package a receiver of BOOT_COMPLETED. */
    public static ComponentName bootReceiver(String pkg, String cls) {
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = pkg;
        receiver.name = cls;
        receiver.applicationInfo = pm().getInternalMutablePackageInfo(pkg).applicationInfo;
        pm().addOrUpdateReceiver(receiver);
        ComponentName component = new ComponentName(pkg, cls);
        pm().addIntentFilterForReceiver(component, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        return component;
    }

    /** Writes a row of the permission store. */
    public static void permissionRow(String pkg, String permission, int status) {
        ContentValues values = new ContentValues();
        values.put("packagename", pkg);
        values.put("permission", permission);
        values.put("permissiongroup", "DefaultGrp");
        values.put("status", status);
        app().getContentResolver().insert(Uri.parse("content://" + PermissionProvider.AUTHORITY + "/permissions"), values);
    }

    /** The activity manager service's removeTask. */
    static boolean removeTask(int taskId) {
        List<RecentTaskInfo> tasks =
                ((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getRecentTasks(Integer.MAX_VALUE, 0);
        for (RecentTaskInfo task : tasks) {
            if (task.persistentId == taskId) {
                tasks.remove(task);
                am().setRecentTasks(tasks);
                return true;
            }
        }
        return false;
    }

    /**
     * The phone that the start shows: Notes (running, with a cache and a boot receiver, a reader
     * and a music player), Maps (with a cache, a browser), Chat (no cache, internal only, one
     * permission denied), Web (a browser), Player (a music player), and two input methods,
     * Keyboard the default.
     */
    public static void seed() {
        boot();
        install("com.example.notes", "Notes", 12L << 20, 3L << 20,
                "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        run("com.example.notes", 2001, 40960);
        bootReceiver("com.example.notes", "com.example.notes.BootReceiver");
        install("com.example.maps", "Maps", 30L << 20, 8L << 20,
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_CONTACTS");
        install("com.example.chat", "Chat", 20L << 20, 0, "android.permission.SEND_SMS",
                "android.permission.READ_SMS", "android.permission.READ_CONTACTS")
                .applicationInfo.installLocation = PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY;
        permissionRow("com.example.chat", "android.permission.READ_CONTACTS", 0);
        install("com.example.web", "Web", 5L << 20, 0);
        install("com.example.player", "Player", 7L << 20, 0);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addDataScheme("http");
        handle("com.example.web", "com.example.web.Browser", browser);
        handle("com.example.maps", "com.example.maps.Browser", new IntentFilter(browser));
        for (String pkg : new String[] { "com.example.player", "com.example.notes" }) {
            handle(pkg, pkg + ".Music", IntentFilter.create(Intent.ACTION_VIEW, "audio/*"));
        }
        handle("com.example.notes", "com.example.notes.Reader", IntentFilter.create(Intent.ACTION_VIEW, "text/plain"));
        InputMethodInfo keyboard = new InputMethodInfo("com.example.keyboard", "com.example.keyboard.Ime", "Keyboard", null);
        shadowOf((InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(
                Arrays.asList(keyboard, new InputMethodInfo("com.example.voice", "com.example.voice.Ime", "Voice", null)));
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, keyboard.getId());
    }
}
