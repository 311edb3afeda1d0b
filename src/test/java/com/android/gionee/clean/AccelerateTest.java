/*
 * Drives the phone-accelerate hub and its three tool screens on the seeded phone, and checks both
 * what the user sees and what changed on the phone. Each screen is opened fully set up, then
 * waitFor spins the main looper until background loading has put something visible in place. Only
 * then are rows read through the adapters and buttons pressed by calling the activities' click
 * methods. Outcomes are read back from toasts, the running process list, the stats kept by
 * StandInPhone and the package manager's component states. Sizes are formatted with
 * Formatter.formatFileSize, so expected text matches whatever units the locale uses.
 */
package com.android.gionee.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.gionee.clean.model.AppEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.StandInPhone;

public class AccelerateTest extends PhoneTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final PackageManager mPm = mContext.getPackageManager();

    private <T extends Activity> T open(Class<T> screen) {
        // setup() runs create, start, post-create, resume and visible, so onCreate's work and any
        // loading it starts have begun when the activity is returned.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private String size(long bytes) {
        // Expected sizes are built the same way as shown ones, for example 11L << 20, which is 11
        // MiB.
        return Formatter.formatFileSize(mContext, bytes);
    }

    private static String summary(PhoneAccelerateActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.listview_manager_application);
        // Inflates a fresh row on each call (no recycled view), so the text reflects the adapter's
        // data at this moment rather than a stale view.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.summary_item)).getText().toString();
    }

    private List<String> running() {
        List<String> pkgs = new ArrayList<String>();
        // The result is compared with package names below, so each process is expected to be named
        // after its package.
        for (ActivityManager.RunningAppProcessInfo info : ((ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            pkgs.add(info.processName);
        }
        return pkgs;
    }

    private boolean disabled(ComponentName component) {
        // Only the explicit disabled state counts; the default and enabled states both read false.
        return mPm.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    @Test
    public void hubSummariesCountWhatThePhoneHoldsAndRowsOpenTheirScreens() throws Exception {
        final PhoneAccelerateActivity activity = open(PhoneAccelerateActivity.class);
        // Only the boot row is awaited. Rows 0 and 1 are then asserted without waiting, so they
        // must already be filled when it is.
        waitFor(() -> summary(activity, 2).startsWith("1"));
        assertEquals("1 apps running", summary(activity, 0));
        // 11 MiB is Notes' 3 MiB plus Maps' 8 MiB of cache.
        assertEquals(size(11L << 20) + " of cache can be cleaned", summary(activity, 1));
        assertEquals("1 apps start at boot", summary(activity, 2));
        Class<?>[] screens = { ProcessCleanActivity.class, CacheCleanActivity.class, BootOptActivity.class };
        for (int i = 0; i < screens.length; i++) {
            // Calls the click handler directly, with the row index as both position and id; the
            // nulls mean the handler must not use the parent or the view.
            activity.onItemClick(null, null, i, i);
            // getNextStartedActivity consumes the intent, so each turn of the loop checks only the
            // screen that its own click started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void oneKeyAccelerateKillsClearsAndDisablesThenReportsTheBytesFreed() throws Exception {
        final PhoneAccelerateActivity activity = open(PhoneAccelerateActivity.class);
        waitFor(() -> summary(activity, 2).startsWith("1"));
        // A single tap runs all three tools: it kills processes, clears caches and disables boot
        // receivers.
        activity.oneClean(null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Notes' process (40 MiB) and the caches of Notes (3 MiB) and Maps (8 MiB)
        assertEquals(size((40L << 20) + (11L << 20)) + " freed", ShadowToast.getTextOfLatestToast());
        assertFalse(running().contains("com.example.notes"));
        assertEquals(0, StandInPhone.STATS.get("com.example.maps").cacheSize);
        assertTrue(disabled(new ComponentName("com.example.notes", "com.example.notes.BootReceiver")));
        // The hub refreshes its summaries after the clean, and each row then shows its empty text.
        assertEquals("No app to clean", summary(activity, 0));
        assertEquals("No cache to clean", summary(activity, 1));
        assertEquals("No app starts at boot", summary(activity, 2));
    }

    @Test
    public void withNothingToCleanTheToastShowsAtMostOnceInFiveSeconds() throws Exception {
        // StandInPhone.boot() runs before the screen opens; the boot row then reads its empty
        // text, and a tap finds nothing to do.
        StandInPhone.boot();
        final PhoneAccelerateActivity activity = open(PhoneAccelerateActivity.class);
        waitFor(() -> summary(activity, 2).equals("No app starts at boot"));
        // The two taps come back to back, well inside five seconds, so only the first may toast.
        activity.oneClean(null);
        activity.oneClean(null);
        // This counts every toast shown in the test, so a second toast from either tap would fail
        // here.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Already accelerated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onTurkishRomsRecentTasksButHomeAndThisAppAreRemoved() throws Exception {
        // This value of ro.gn.oversea.custom turns on the recent-task pruning that the test
        // checks.
        ShadowSystemProperties.override("ro.gn.oversea.custom", "TURKEY_GM");
        StandInPhone.install("com.example.home", "Home", 0, 0);
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Launcher");
        shadowOf(mPm).addActivityIfNotPresent(home);
        // Home answers MAIN with the HOME and DEFAULT categories, so a query for the home screen
        // resolves to it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mPm).addIntentFilterForActivity(home, filter);
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName self = new ComponentName(mContext, ManagerApplication.class);
        // Six tasks: Home (21), this app (22 and 25) and three other apps (23, 24, 26).
        shadowOf(am).setRecentTasks(new ArrayList<ActivityManager.RecentTaskInfo>(Arrays.asList(
                task(21, home), task(22, self),
                task(23, new ComponentName("com.example.maps", "com.example.maps.Map")),
                task(24, new ComponentName("com.example.notes", "com.example.notes.Edit")),
                task(25, self), task(26, new ComponentName("com.example.chat", "com.example.chat.Talk")))));
        final PhoneAccelerateActivity activity = open(PhoneAccelerateActivity.class);
        waitFor(() -> summary(activity, 2).startsWith("1"));
        activity.oneClean(null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        List<ActivityManager.RecentTaskInfo> left = am.getRecentTasks(21, 0);
        // Only Home and this app's two tasks remain, in their original order.
        assertEquals(3, left.size());
        assertEquals(21, left.get(0).persistentId);
        assertEquals(22, left.get(1).persistentId);
        assertEquals(25, left.get(2).persistentId);
    }

    private static ActivityManager.RecentTaskInfo task(int id, ComponentName component) {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.persistentId = id;
        task.baseIntent = new Intent().setComponent(component);
        return task;
    }

    /**
     * Returns the index of pkg among the group's children, or -1 when it isn't there.
     */
    private static int childOf(ExpandableListAdapter adapter, int group, String pkg) {
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            if (((AppEntry) adapter.getChild(group, i)).mInfo.packageName.equals(pkg)) {
                return i;
            }
        }
        return -1;
    }

    private static View child(ExpandableListView list, int group, String pkg) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Builds the child row fresh for that package, so tests find rows by package rather than
        // by position.
        return adapter.getChildView(group, childOf(adapter, group, pkg), false, null, list);
    }

    private ProcessCleanActivity openProcessClean() throws Exception {
        final ProcessCleanActivity activity = open(ProcessCleanActivity.class);
        // The list becomes visible only once loading ends, which serves as the ready signal.
        waitFor(() -> activity.findViewById(R.id.exlv_process_clean).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void processCleanKillsTheSelectedRunningAppsAndReportsHowMany() throws Exception {
        // Starts Maps as a second running app next to Notes.
        StandInPhone.run("com.example.maps", 2002, 10240);
        final ProcessCleanActivity activity = openProcessClean();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.exlv_process_clean);
        // Group 0 holds the running apps selected for cleaning: Notes and Maps.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(size(10L << 20), ((TextView) child(list, 0, "com.example.maps").findViewById(R.id.app_size)).getText());
        // The button shows the number of selected apps.
        assertEquals("Clean(2)", ((TextView) activity.findViewById(R.id.btn_clean)).getText().toString());
        activity.cleanAll(null);
        // Cleaning every running app closes the screen.
        waitFor(() -> activity.isFinishing());
        assertEquals("2 apps cleaned", ShadowToast.getTextOfLatestToast());
        assertFalse(running().contains("com.example.notes"));
        assertFalse(running().contains("com.example.maps"));
    }

    @Test
    public void whitelistingARunningAppTakesItOutOfTheCleanAndIsKept() throws Exception {
        StandInPhone.run("com.example.maps", 2002, 10240);
        final ProcessCleanActivity activity = openProcessClean();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.exlv_process_clean);
        ((CheckBox) child(list, 1, "com.example.maps").findViewById(R.id.chbitem)).setChecked(true);
        assertEquals("Clean(1)", ((TextView) activity.findViewById(R.id.btn_clean)).getText().toString());
        // whitelist holds true for a kept app, and running_apps holds false for one that is not
        // preselected; both are read straight from SharedPreferences.
        assertTrue(mContext.getSharedPreferences("whitelist", 0).getBoolean("com.example.maps", false));
        assertFalse(mContext.getSharedPreferences("running_apps", 0).getBoolean("com.example.maps", true));
        activity.cleanAll(null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("1 apps cleaned", ShadowToast.getTextOfLatestToast());
        // Not all running apps were cleaned: the screen stays, maps still runs and stays whitelisted
        waitFor(() -> ((TextView) activity.findViewById(R.id.btn_clean)).getText().toString().equals("Clean"));
        assertFalse(activity.isFinishing());
        // The order is asserted too: this app's own package first, then Maps.
        assertEquals(Arrays.asList("com.android.gionee.clean", "com.example.maps"), running());
        // Unchecking it in the whitelist hands it back to the running selection
        ((CheckBox) child(list, 1, "com.example.maps").findViewById(R.id.chbitem)).setChecked(false);
        // With Notes gone, Maps alone is selected again.
        assertEquals("Clean(1)", ((TextView) activity.findViewById(R.id.btn_clean)).getText().toString());
    }

    @Test
    public void runningAppsTurnedOffAreNotPreselectedAndNoSelectionOnlyToasts() throws Exception {
        // A false entry for the package in running_apps keeps it from being preselected; commit()
        // writes it before the screen reads the file.
        mContext.getSharedPreferences("running_apps", 0).edit().putBoolean("com.example.notes", false).commit();
        final ProcessCleanActivity activity = openProcessClean();
        // Nothing is selected, so the button shows no count.
        assertEquals("Clean", ((TextView) activity.findViewById(R.id.btn_clean)).getText().toString());
        activity.cleanAll(null);
        // This is read without waiting: the empty-selection toast is shown within the tap itself,
        // and nothing is killed.
        assertEquals("No app selected", ShadowToast.getTextOfLatestToast());
        assertTrue(running().contains("com.example.notes"));
    }

    private CacheCleanActivity openCacheClean() throws Exception {
        final CacheCleanActivity activity = open(CacheCleanActivity.class);
        // The load bar is hidden once the cache scan ends.
        waitFor(() -> activity.findViewById(R.id.gn_load_bar).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void cacheCleanClearsTheSelectedCachesAndClosesWhenNoneIsLeft() throws Exception {
        // Maps' entry is false in shared_preference_cache, so of the two caches only Notes' is
        // selected.
        mContext.getSharedPreferences("shared_preference_cache", 0).edit().putBoolean("com.example.maps", false).commit();
        final CacheCleanActivity activity = openCacheClean();
        // The header counts every app that has cache, selected or not: 2 apps, and 3 + 8 = 11 MiB.
        assertEquals("2 apps hold " + size(11L << 20) + " of cache",
                ((TextView) activity.findViewById(R.id.text_cache_clean)).getText().toString());
        assertEquals("Clean(1)", ((TextView) activity.findViewById(R.id.btn_clean)).getText().toString());
        activity.oneClean(null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(size(3L << 20) + " freed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, StandInPhone.STATS.get("com.example.notes").cacheSize);
        // Maps was not selected, so it keeps all 8 MiB.
        assertEquals(8L << 20, StandInPhone.STATS.get("com.example.maps").cacheSize);
        assertEquals("1 apps hold " + size(8L << 20) + " of cache",
                ((TextView) activity.findViewById(R.id.text_cache_clean)).getText().toString());
        // Some cache remains, so the screen stays open.
        assertFalse(activity.isFinishing());
        // Nothing selected: a toast only
        activity.oneClean(null);
        assertEquals("No app selected", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) activity.findViewById(R.id.listview_cache_clean);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.chbitem)).setChecked(true);
        activity.oneClean(null);
        // With no cache left, the screen closes.
        waitFor(() -> activity.isFinishing());
        assertEquals(size(8L << 20) + " freed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnyCacheTheEmptyImageShows() throws Exception {
        StandInPhone.boot();
        CacheCleanActivity activity = openCacheClean();
        // With no app holding cache, the ll block shows and the rl block hides.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gn_cache_activity_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.gn_cache_activity_rl).getVisibility());
    }

    private BootOptActivity openBootOpt() throws Exception {
        final BootOptActivity activity = open(BootOptActivity.class);
        waitFor(() -> activity.findViewById(R.id.exlv_boot_opt).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void bootOptimizationSplitsAllowedAndLimitedAndSwitchesReceivers() throws Exception {
        // Registers a boot receiver for Maps and disables it before the screen opens, so Maps
        // starts out limited.
        ComponentName maps = StandInPhone.bootReceiver("com.example.maps", "com.example.maps.Boot");
        mPm.setComponentEnabledSetting(maps, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        BootOptActivity activity = openBootOpt();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.exlv_boot_opt);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group 0 lists the apps allowed to start at boot, and group 1 those that are limited.
        assertEquals("com.example.notes", ((AppEntry) adapter.getChild(0, 0)).mInfo.packageName);
        assertEquals("com.example.maps", ((AppEntry) adapter.getChild(1, 0)).mInfo.packageName);
        ((Switch) adapter.getChildView(1, 0, false, null, list).findViewById(R.id.switch_btn)).setChecked(true);
        assertFalse(disabled(maps));
        activity.oneClean(null);
        waitFor(() -> activity.isFinishing());
        assertEquals("Boot optimization done", ShadowToast.getTextOfLatestToast());
        // Maps was switched on after the lists were built: it stays out of the clean
        assertFalse(disabled(maps));
        // Notes, still in the allowed list, gets its receiver disabled.
        assertTrue(disabled(new ComponentName("com.example.notes", "com.example.notes.BootReceiver")));
    }

    @Test
    public void withNoAppAllowedThePlaceholderRowShowsAndOneClickOnlyToasts() throws Exception {
        // Notes' receiver is disabled first, which leaves no app allowed at boot.
        mPm.setComponentEnabledSetting(new ComponentName("com.example.notes", "com.example.notes.BootReceiver"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        BootOptActivity activity = openBootOpt();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.exlv_boot_opt);
        // Group 0 still yields a child at index 0: a placeholder row with its empty view shown.
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.empty).getVisibility());
        activity.oneClean(null);
        // Read without waiting: with nothing to optimize, the tap toasts and finishes the screen
        // within the same call.
        assertEquals("No app to optimize", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
