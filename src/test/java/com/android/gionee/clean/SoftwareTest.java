/*
 * Covers the software management screens through Robolectric. These are the menu that opens the
 * move, uninstall and default-app screens, moving apps between internal storage and the SD card,
 * uninstalling, choosing a default app per category, and the installed-apps list. Each screen is
 * built with open() or a kept controller, and its loads are awaited by passing waitFor a condition
 * on its views. Row views are rebuilt from the adapters so reads see current data. Results are
 * checked against the PackageManager, Settings.Secure, started intents and the latest toast, while
 * StandInPhone installs and uninstalls apps and sets move failures.
 */
package com.android.gionee.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.gionee.clean.model.AppEntry;
import com.android.gionee.clean.model.DefMrgSoftIntent;
import com.android.gionee.clean.view.DefSoftSettingsAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import phone.StandInPhone;

public class SoftwareTest extends PhoneTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final PackageManager mPm = mContext.getPackageManager();

    /**
     * Runs the whole Robolectric lifecycle up to a visible, resumed screen before returning it.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Returns the text of one view in a row built fresh from the adapter with no convertView.
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only activities
     * started since the previous call; null means nothing was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void softwareManagementRowsOpenTheirScreens() {
        SoftMrgActivity activity = open(SoftMrgActivity.class, null);
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Three rows are expected when SD card support is on; the next test shows the move row
        // dropped.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Move apps", text(list, 0, R.id.title));
        Class<?>[] screens = { MoveAppActivity.class, RemoveMrgActivity.class, DefSoftWareActivity.class };
        for (int i = 0; i < screens.length; i++) {
            // Position i must start screens[i]. Because the list and view are null, the screen is
            // expected to use only the position.
            activity.onItemClick(null, null, i, i);
            assertEquals(screens[i].getName(), started(activity));
        }
    }

    @Test
    public void withoutSdCardSupportMoveIsLeftOutAndWithoutThirdPartyAppsUninstallOnlyToasts() {
        // The property is overridden before the screen is built. Set to yes, it is expected to
        // leave the move row out, which shifts Uninstall to row 0 and default apps to row 1.
        ShadowSystemProperties.override("ro.gn.clean.nosdcard", "yes");
        // StandInPhone.boot() runs before the screen opens. After it the test expects no
        // third-party app, so the uninstall row only toasts and starts nothing.
        StandInPhone.boot();
        SoftMrgActivity activity = open(SoftMrgActivity.class, null);
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Uninstall apps", text(list, 0, R.id.title));
        activity.onItemClick(null, null, 0, 0);
        assertEquals(null, started(activity));
        assertEquals("No third-party app installed", ShadowToast.getTextOfLatestToast());
        activity.onItemClick(null, null, 1, 1);
        assertEquals(DefSoftWareActivity.class.getName(), started(activity));
    }

    private MoveAppActivity openMove() throws Exception {
        final MoveAppActivity activity = open(MoveAppActivity.class, null);
        // The move list becoming visible is taken as the end of the first load.
        waitFor(() -> activity.findViewById(R.id.exlv_move_app).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Returns the package names of one group's AppEntry children in adapter order. From the
     * assertions below, group 0 holds internal-storage apps that can go to the SD card, and group
     * 1 holds those already on it.
     */
    private static List<String> group(ExpandableListAdapter adapter, int group) {
        List<String> pkgs = new ArrayList<String>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            pkgs.add(((AppEntry) adapter.getChild(group, i)).mInfo.packageName);
        }
        return pkgs;
    }

    /**
     * Finds the child view by package name so tests don't depend on row order. The package must be
     * listed in that group, since indexOf gives -1 otherwise.
     */
    private static View row(ExpandableListView list, int group, String pkg) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        return adapter.getChildView(group, group(adapter, group).indexOf(pkg), false, null, list);
    }

    @Test
    public void movingAnAppShowsProgressAndTheListsFollowTheMove() throws Exception {
        final MoveAppActivity activity = openMove();
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.exlv_move_app);
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Chat may only live in internal storage
        assertFalse(group(adapter, 0).contains("com.example.chat"));
        assertTrue(group(adapter, 0).contains("com.example.maps"));
        // No app is on the SD card at the start.
        assertEquals(0, adapter.getChildrenCount(1));
        View row = row(list, 0, "com.example.maps");
        // Maps' size is 38L << 20 = 39,845,888 bytes, and the row must show it as
        // Formatter.formatFileSize does.
        assertEquals(Formatter.formatFileSize(mContext, 38L << 20), ((TextView) row.findViewById(R.id.app_size)).getText());
        assertEquals("To SD", ((TextView) row.findViewById(R.id.move_btn)).getText().toString());
        // The click goes to the held row view, and its move bar is checked on that same view with
        // no wait, so the progress must show at once.
        row.findViewById(R.id.move_btn).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.move_bar).getVisibility());
        // The move counts as done once Maps joins group 1. The FLAG_EXTERNAL_STORAGE bit is then
        // read from the package manager, not from the list.
        waitFor(() -> group(adapter, 1).contains("com.example.maps"));
        assertTrue((mPm.getApplicationInfo("com.example.maps", 0).flags
                & android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
        // A fresh row from group 1 offers the reverse move and shows no progress.
        View moved = row(list, 1, "com.example.maps");
        assertEquals("To phone", ((TextView) moved.findViewById(R.id.move_btn)).getText().toString());
        assertEquals(View.GONE, moved.findViewById(R.id.move_bar).getVisibility());
    }

    @Test
    public void aFailedMoveToastsItsReasonAndEmulatedStorageCannotMove() throws Exception {
        // The failure is set before the screen opens, so the first move of Maps fails with
        // MOVE_FAILED_INSUFFICIENT_STORAGE.
        StandInPhone.MOVE_FAILURES.put("com.example.maps", PackageManager.MOVE_FAILED_INSUFFICIENT_STORAGE);
        MoveAppActivity activity = openMove();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.exlv_move_app);
        row(list, 0, "com.example.maps").findViewById(R.id.move_btn).performClick();
        // The failure is reported after the click returns, so the test waits for any toast before
        // checking its text.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not move com.example.maps: not enough space", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row(list, 0, "com.example.maps").findViewById(R.id.move_bar).getVisibility());

        // With emulated external storage, the move of Notes must be refused at the click itself,
        // since no wait comes before the toast and bar checks.
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        row(list, 0, "com.example.notes").findViewById(R.id.move_btn).performClick();
        assertEquals("No SD card to move to", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row(list, 0, "com.example.notes").findViewById(R.id.move_bar).getVisibility());
    }

    @Test
    public void uninstallListsThirdPartyAppsAsksTheUninstallerAndFollowsInstalls() throws Exception {
        final RemoveMrgActivity activity = open(RemoveMrgActivity.class, null);
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        // The list turns visible once the apps are loaded.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(5, list.getAdapter().getCount());
        int maps = -1;
        // Finds Maps by its title instead of assuming its row; maps stays -1 if no title matches.
        for (int i = 0; i < 5; i++) {
            maps = text(list, i, R.id.title).equals("Maps") ? i : maps;
        }
        // The remove button must hand the app to the system uninstaller with ACTION_DELETE and a
        // package: URI, not remove it itself.
        list.getAdapter().getView(maps, null, list).findViewById(R.id.btn_remove).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.maps"), uninstall.getData());

        // Installs and uninstalls happen while the screen is open. The list is expected to grow to
        // six with Game last, then shrink back to five when Maps goes.
        StandInPhone.install("com.example.game", "Game", 1L << 20, 0);
        waitFor(() -> list.getAdapter().getCount() == 6);
        assertEquals("Game", text(list, 5, R.id.title));
        StandInPhone.uninstall("com.example.maps");
        waitFor(() -> list.getAdapter().getCount() == 5);
    }

    @Test
    public void defaultAppsShowEachCategorysCurrentDefault() throws Exception {
        DefSoftWareActivity activity = open(DefSoftWareActivity.class, null);
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        // Items start as plain Object instances. The wait ends when item 0 has another class and
        // the keyboard row's summary reads Keyboard.
        waitFor(() -> list.getAdapter().getItem(0).getClass() != Object.class
                && "Keyboard".equals(text(list, 0, R.id.summary)));
        // Ten categories are expected. A row's position is the category number used by
        // DefMrgSoftIntent.getDefIntent and by the position extra, for example 1 for browsers, 2
        // for the dialer and 7 for music.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Not set", text(list, 1, R.id.summary)); // two browsers, none preferred
        assertEquals("Not set", text(list, 2, R.id.summary)); // no dialer
        assertEquals("Notes", text(list, 9, R.id.summary)); // the only reader
        // Clicking a category row passes its position on as the next screen's position extra.
        activity.onItemClick(null, null, 7, 7);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(7, next.getIntExtra("position", -1));
    }

    /**
     * Opens the choice screen for one category and waits until it lists more than one row.
     */
    private DefSoftSettingsActivity openSettings(int position) throws Exception {
        DefSoftSettingsActivity activity = open(DefSoftSettingsActivity.class,
                new Intent(mContext, DefSoftSettingsActivity.class).putExtra("position", position));
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() > 1);
        return activity;
    }

    /**
     * Clicks every row whose title matches, passing the freshly built row view, then presses OK.
     * If no title matches, the choice is left as it was before OK.
     */
    private static void choose(DefSoftSettingsActivity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list, i, R.id.title).equals(title)) {
                activity.onItemClick(list, list.getAdapter().getView(i, null, list), i, i);
            }
        }
        activity.findViewById(R.id.ok).performClick();
    }

    private static boolean checked(DefSoftSettingsActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        return ((RadioButton) list.getAdapter().getView(row, null, list).findViewById(R.id.radio)).isChecked();
    }

    /**
     * Returns the package of the activity the category's intent resolves to with
     * MATCH_DEFAULT_ONLY, that is, the app the system would use.
     */
    private String resolved(int category) {
        return mPm.resolveActivity(DefMrgSoftIntent.getDefIntent(category), PackageManager.MATCH_DEFAULT_ONLY)
                .activityInfo.packageName;
    }

    @Test
    public void choosingABrowserMakesItPreferredAndNotSetClearsIt() throws Exception {
        DefSoftSettingsActivity activity = openSettings(1);
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Row 0 is the Not set choice, and it is checked while no browser is preferred.
        assertEquals("Not set (ask every time)", text(list, 0, R.id.title));
        assertTrue(checked(activity, 0));
        choose(activity, "Web");
        // OK with a changed choice must finish the screen and make Web the preferred browser.
        assertTrue(activity.isFinishing());
        assertEquals("com.example.web", resolved(1));

        activity = openSettings(1);
        assertTrue(checked(activity, 2)); // Maps, Web
        choose(activity, "Not set (ask every time)");
        // Choosing Not set removes the preference again, and resolution then gives the platform
        // package android.
        assertEquals("android", resolved(1));
    }

    @Test
    public void choosingAMusicPlayerRegistersItForEachAudioType() throws Exception {
        DefSoftSettingsActivity activity = openSettings(7);
        choose(activity, "Player");
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        mPm.getPreferredActivities(filters, new ArrayList<ComponentName>(), "com.example.player");
        // Player must get one preferred filter per entry of MUSIC_DATA_TYPES and then resolve as
        // the music default.
        assertEquals(DefMrgSoftIntent.MUSIC_DATA_TYPES.length, filters.size());
        assertEquals("com.example.player", resolved(7));
    }

    @Test
    public void unchangedOkCancelAndACategoryNoAppHandlesOnlyClose() throws Exception {
        // OK with no change only closes the screen.
        DefSoftSettingsActivity activity = openSettings(7);
        activity.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
        activity = openSettings(7);
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Selecting row 1 and then pressing Cancel must also close the screen; the final check on
        // preferred activities covers whether anything was written.
        activity.onItemClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        // No dialer: no row is listed
        activity = open(DefSoftSettingsActivity.class,
                new Intent(mContext, DefSoftSettingsActivity.class).putExtra("position", 2));
        // The dialer category lists no app, so the row count is 0; getDefPosition reaching 0 is
        // what the wait takes as loaded.
        final DefSoftSettingsAdapter rows = (DefSoftSettingsAdapter) ((ListView) activity.findViewById(R.id.listview)).getAdapter();
        waitFor(() -> rows.getDefPosition() == 0);
        assertEquals(0, rows.getCount());
        activity.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
        // A null package name asks for the preferred activities of every package. The count of 0
        // shows that the unchanged OK, the cancel and the empty dialer OK wrote nothing.
        assertEquals(0, mPm.getPreferredActivities(new ArrayList<IntentFilter>(), new ArrayList<ComponentName>(), null));
    }

    @Test
    public void theInputMethodCategoryWritesTheDefaultInputMethod() {
        DefSoftSettingsActivity activity = open(DefSoftSettingsActivity.class,
                new Intent(mContext, DefSoftSettingsActivity.class).putExtra("position", 0));
        // No wait comes first, so the input-method rows must exist right after setup, with row 0
        // checked.
        assertTrue(checked(activity, 0));
        choose(activity, "Voice");
        // The choice is stored in the secure setting DEFAULT_INPUT_METHOD in package/.Class form.
        assertEquals("com.example.voice/.Ime",
                Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
        // The current input method is not enabled: no row is checked, and OK only closes
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.gone/.Ime");
        activity = open(DefSoftSettingsActivity.class,
                new Intent(mContext, DefSoftSettingsActivity.class).putExtra("position", 0));
        activity.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("com.example.gone/.Ime",
                Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
    }

    @Test
    public void installedAppsListThirdPartyAppsWithSizesAndCloseWhenNoneIsLeft() throws Exception {
        // The controller is kept so the same screen can be paused and resumed later in the test.
        ActivityController<InstalledAppActivity> controller = Robolectric.buildActivity(InstalledAppActivity.class).setup();
        final InstalledAppActivity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.listview_uninstall);
        // The wait allows for the adapter still being null while the apps load.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Notes", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        // Notes' size is 15L << 20 = 15,728,640 bytes.
        assertEquals(Formatter.formatFileSize(mContext, 15L << 20), ((TextView) row.findViewById(R.id.app_size)).getText());
        row.findViewById(R.id.uninstall_btn).performClick();
        // The uninstall button must start an intent whose data is the package: URI of Notes.
        assertEquals(Uri.parse("package:com.example.notes"), shadowOf(activity).getNextStartedActivity().getData());

        StandInPhone.boot();
        // Pause and resume run after StandInPhone.boot(), and the screen is expected to finish
        // once it finds no third-party app left.
        controller.pause().resume();
        waitFor(() -> activity.isFinishing());
    }
}
