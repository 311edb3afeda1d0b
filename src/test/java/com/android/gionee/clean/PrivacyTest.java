/*
 * Drives the permission screens through Robolectric. PermissionManagerActivity lists permissions
 * with a count of allowed apps. PermissionControlActivity splits the apps holding one permission
 * into two groups, and PmisMrgActivity shows per-permission counts. Row views are rebuilt from the
 * adapters, so each read sees the adapter's data at that moment. Changes go through the screens'
 * own switches and are checked against the permission store with a content query. StandInPhone
 * installs and removes apps while a screen is open, and waits on loads pass waitFor a condition on
 * the views that marks the load as finished.
 */
package com.android.gionee.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.gionee.clean.model.Packages;
import com.android.gionee.clean.permission.PermissionControlActivity;
import com.android.gionee.clean.permission.Permissions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import phone.StandInPhone;

public class PrivacyTest extends PhoneTest {
    /**
     * Each value is both a row index in the permission list and the permission number sent as the
     * name_permission extra. The contacts test clicks row 4, expects 4 in the extra, and
     * openControl(CONTACTS) then opens the contacts screen.
     */
    private static final int CONTACTS = 4;
    private static final int LOCATION = 5;
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh row with a null convertView instead of reading a child of the ListView, so
     * the text comes from the adapter's current data even if the list was never laid out.
     */
    private static String summary(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.summary)).getText().toString();
    }

    @Test
    public void permissionRowsCountTheAppsAllowedEachPermission() {
        PermissionManagerActivity activity = Robolectric.buildActivity(PermissionManagerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Nine rows are expected; the counts checked are row 1 (messages), row 4 (contacts) and
        // row 6 (phone status).
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("1 apps may use: Send messages", summary(list, 1));
        // Maps and Chat read contacts; Chat is denied in the store
        assertEquals("1 apps may use: Read contacts", summary(list, CONTACTS));
        assertEquals("No app may use: Read phone status", summary(list, 6));
        // The location row shows while a GPS provider exists; the next test removes the provider
        // and expects GONE.
        assertEquals(View.VISIBLE, list.getAdapter().getView(LOCATION, null, list).getVisibility());
        // The list and view arguments are null here, so the test expects the row position alone to
        // pick the permission, passed on unchanged as name_permission.
        activity.onItemClick(list, null, CONTACTS, CONTACTS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CONTACTS, next.getIntExtra("name_permission", -1));
    }

    @Test
    public void withoutGpsTheLocationRowIsHidden() {
        // The provider is removed before the activity is built, so whatever the screen checks
        // during setup already finds no GPS provider.
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                .removeProvider(LocationManager.GPS_PROVIDER);
        PermissionManagerActivity activity = Robolectric.buildActivity(PermissionManagerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(View.GONE, list.getAdapter().getView(LOCATION, null, list).getVisibility());
    }

    private PermissionControlActivity openControl(int permission) throws Exception {
        final PermissionControlActivity activity = Robolectric.buildActivity(PermissionControlActivity.class,
                new Intent().putExtra("name_permission", permission)).setup().get();
        // The tests read the groups only after the load bar turns GONE, which they take as the end
        // of the screen's first load.
        waitFor(() -> activity.findViewById(R.id.gn_load_bar).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Returns the package names of one group's children in adapter order. The tests treat group 0
     * as the apps allowed the permission and group 1 as those denied. For example, Chat, denied in
     * the store, starts in group 1 and moves to group 0 once its switch sets status 1.
     */
    private static List<String> group(PermissionControlActivity activity, int group) {
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.elv)).getExpandableListAdapter();
        List<String> pkgs = new ArrayList<String>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            pkgs.add(((Packages) adapter.getChild(group, i)).mPackageName);
        }
        return pkgs;
    }

    /**
     * Toggles the switch on a freshly built child view. Calling setChecked with the opposite state
     * fires any OnCheckedChangeListener the adapter set, and the test expects that listener to
     * write the store and move the app. The row is addressed by position, so after a move the same
     * indexes can name another app.
     */
    private static void flip(PermissionControlActivity activity, int group, int child) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.elv);
        Switch button = (Switch) list.getExpandableListAdapter().getChildView(group, child, false, null, list)
                .findViewById(R.id.switch_btn);
        button.setChecked(!button.isChecked());
    }

    /**
     * Reads the status column of the store row for one package and permission. It returns -1 when
     * no row exists, as for Maps before its first flip, and the cursor is closed on both paths.
     */
    private int status(String pkg, String permission) {
        Cursor cursor = mContext.getContentResolver().query(Uri.parse(Permissions.URI), new String[] { "status" },
                "packagename = ? and permission = ?", new String[] { pkg, permission }, null);
        int status = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return status;
    }

    @Test
    public void switchesMoveAppsBetweenGroupsAndWriteTheStore() throws Exception {
        final PermissionControlActivity activity = openControl(CONTACTS);
        assertEquals("[com.example.maps]", group(activity, 0).toString());
        assertEquals("[com.example.chat]", group(activity, 1).toString());
        // Chat has a row: it is updated
        flip(activity, 1, 0);
        // Group 0 reaching two apps marks Chat's move, and the status is read only after that.
        waitFor(() -> group(activity, 0).size() == 2);
        assertEquals(1, status("com.example.chat", "android.permission.READ_CONTACTS"));
        // Maps has none: rows for all its permissions are written, only this one denied
        flip(activity, 0, 0);
        // The rows are written one at a time; the broadcast follows the last
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.gionee.action.UPDATE_PERM_DB".equals(intent.getAction())));
        // After Chat joined group 0, child 0 was still Maps, so the second flip denied Maps. Its
        // READ_CONTACTS row holds 0 and its location row holds 1. Maps then ends alone in group 1,
        // since Chat has left it.
        assertEquals(0, status("com.example.maps", "android.permission.READ_CONTACTS"));
        assertEquals(1, status("com.example.maps", "android.permission.ACCESS_FINE_LOCATION"));
        assertEquals("[com.example.maps]", group(activity, 1).toString());
    }

    @Test
    public void onlyAppsGrantedThePermissionAppearAndInstallsAndRemovalsFollow() throws Exception {
        // Scan requests CAMERA, but its first requested-permission flag is cleared, so the
        // REQUESTED_PERMISSION_GRANTED bit is off. The screen is expected to leave Scan out and
        // show only Notes.
        StandInPhone.install("com.example.scan", "Scan", 1L << 20, 0, "android.permission.CAMERA").requestedPermissionsFlags[0] = 0;
        // Permission 8 is the camera, matching row 8 of the counts list in the last test.
        final PermissionControlActivity activity = openControl(8);
        assertEquals("[com.example.notes]", group(activity, 0).toString());
        StandInPhone.install("com.example.photo", "Photo", 1L << 20, 0, "android.permission.CAMERA");
        waitFor(() -> group(activity, 0).size() == 2);
        StandInPhone.uninstall("com.example.notes");
        // The uninstall must drop Notes while the screen stays open, leaving Photo alone in group
        // 0.
        waitFor(() -> group(activity, 0).toString().equals("[com.example.photo]"));
        // The next screen's load runs on the worker; the rows on show change on the main thread only
        Handler worker = ReflectionHelpers.getField(Permissions.getInstance(mContext), "mBackgroundHandler");
        CountDownLatch gate = new CountDownLatch(1), loaded = new CountDownLatch(1);
        // The first posted task blocks the worker on gate, so anything the contacts screen queues
        // during setup waits behind it. The loaded count-down is posted after setup, and messages
        // on one Handler run in posting order, so it runs only once that queued work is done.
        worker.post(() -> { try { gate.await(); } catch (InterruptedException e) { } });
        final PermissionControlActivity contacts = Robolectric.buildActivity(PermissionControlActivity.class,
                new Intent().putExtra("name_permission", CONTACTS)).setup().get();
        worker.post(loaded::countDown);
        gate.countDown();
        loaded.await();
        // Right after the worker finishes, the contacts screen is expected still to show the
        // camera screen's rows in group 0.
        assertEquals("[com.example.photo]", group(contacts, 0).toString());
        // Once the main thread takes the new result, group 0 shows Maps (allowed) and group 1
        // shows Chat (denied).
        waitFor(() -> group(contacts, 0).toString().equals("[com.example.maps]"));
        assertEquals("[com.example.chat]", group(contacts, 1).toString());
    }

    @Test
    public void withNoAppHoldingThePermissionTheEmptyViewShows() throws Exception {
        // No app holds permission 2, so the expandable list is hidden and the empty view takes its
        // place.
        PermissionControlActivity activity = openControl(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.elv).getVisibility());
    }

    @Test
    public void thePermissionCountsListShowsTheLoadersCounts() throws Exception {
        PmisMrgActivity activity = Robolectric.buildActivity(PmisMrgActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        // Summaries stay empty until the counts arrive, so row 0 having any text is taken as
        // loaded.
        waitFor(() -> summary(list, 0).length() > 0);
        assertEquals("0 apps may call phones", summary(list, 0));
        // Row 4 counts only Maps, because Chat is denied in the store; row 8 matches the single
        // camera app of the camera screen.
        assertEquals("1 apps may read contacts", summary(list, CONTACTS));
        assertEquals("1 apps may use the camera", summary(list, 8));
    }
}
