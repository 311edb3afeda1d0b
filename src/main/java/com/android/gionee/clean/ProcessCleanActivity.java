/*
 * Shows running apps and a whitelist in a two-group expandable list, and kills the checked running
 * apps with one button. onResume asks the shared ApplicationsState to load, and onResumedFinish
 * then builds both groups and their default selections in initData and hands them to the adapter.
 * cleanAll sends the checked package names to oneKeyClean. onCleanFinish either closes the screen
 * or rebuilds the lists the same way. The progress bar, the clean bar and the list take turns
 * being visible while the state loads or cleans.
 */
package com.android.gionee.clean;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.gionee.clean.model.AppEntry;
import com.android.gionee.clean.model.ApplicationsState;
import com.android.gionee.clean.utils.StatisticsUtil;
import com.android.gionee.clean.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class ProcessCleanActivity extends Activity implements Callbacks,
        RunningProExpandableListAdapter.DataChangeSelectedListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener {
    private static final int GROUP1 = 0;
    private static final int GROUP2 = 1;
    /**
     * Selected entries keyed by group index (GROUP1 running, GROUP2 whitelist), passed to the
     * adapter after each rebuild.
     */
    private SparseArray<HashSet<AppEntry>> mItems = new SparseArray<HashSet<AppEntry>>(2);
    private ArrayList<AppEntry> mRunningProcess = new ArrayList<AppEntry>();
    private ArrayList<AppEntry> mWhiteList = new ArrayList<AppEntry>();
    private HashSet<AppEntry> mSelectedRunning = new HashSet<AppEntry>();
    private HashSet<AppEntry> mSelectedWhiteList = new HashSet<AppEntry>();
    private RunningProExpandableListAdapter mAdapter;
    private ApplicationsState mApplicationsState;
    private ExpandableListView mExpandableListView;
    private Button mCleanBtn;
    private LinearLayout mLauncherBar;
    private LinearLayout mCleanBar;
    private SharedPreferences mRunningPre;
    private SharedPreferences mWhitePre;
    private ArrayList<ArrayList<AppEntry>> mData;
    private Resources mResources;
    /**
     * Remember which groups the user left expanded so setExpandItem can restore them after a
     * rebuild; running starts expanded, whitelist collapsed.
     */
    private boolean mExpandItemRun = true;
    private boolean mExpandItemWhite = false;
    private ArrayList<String> mPkgName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the views are inflated
        // with it.
        if (ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME")) {
            setTheme(R.style.OneCleanDarkTheme);
        } else if (ThemeUtil.getThemeType(getApplicationContext()).equals("LIGHTTHEME")) {
            setTheme(R.style.OneCleanLightTheme);
        }
        super.onCreate(savedInstanceState);
        ActionBar mActionBar = getActionBar();
        mActionBar.setTitle(R.string.title_activiy_process_clean);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        int displayOptions = mActionBar.getDisplayOptions();
        // The XOR flips both the show-home and home-as-up bits, but the mask passed next limits
        // the change to DISPLAY_SHOW_HOME, so only show-home is toggled and the up arrow set above
        // stays on.
        displayOptions = displayOptions ^ ActionBar.DISPLAY_SHOW_HOME ^ ActionBar.DISPLAY_HOME_AS_UP;
        mActionBar.setDisplayOptions(displayOptions, ActionBar.DISPLAY_SHOW_HOME);
        setContentView(R.layout.activity_process_clean);
        mResources = getResources();
        mCleanBtn = (Button) findViewById(R.id.btn_clean);
        mLauncherBar = (LinearLayout) findViewById(R.id.bar_progress_clean);
        mCleanBar = (LinearLayout) findViewById(R.id.bar_clean);
        mApplicationsState = ApplicationsState.getInstance(getApplication());
        mExpandableListView = (ExpandableListView) findViewById(R.id.exlv_process_clean);
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view,
                    int groupPosition, int childPosition, long id) {
                // Toggles the row's checkbox so a tap anywhere on the row changes the selection;
                // returning false leaves the click unconsumed.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.chbitem);
                if (checkBox != null) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
                return false;
            }
        });
        mExpandableListView.setOnGroupCollapseListener(this);
        mExpandableListView.setOnGroupExpandListener(this);
        mRunningPre = getSharedPreferences("running_apps", Context.MODE_PRIVATE);
        mWhitePre = getSharedPreferences("whitelist", Context.MODE_PRIVATE);
        // The adapter holds this outer list, so initData clears and refills it in place instead of
        // replacing it.
        mData = new ArrayList<ArrayList<AppEntry>>(2);
        mData.add(mRunningProcess);
        mData.add(mWhiteList);
        mAdapter = new RunningProExpandableListAdapter(this, mData);
        mExpandableListView.setAdapter(mAdapter);
        mAdapter.setDataChangeSelectedListener(this);
        // The list stays hidden and the progress bar shows until onResumedFinish reports that the
        // data is loaded.
        if (mExpandableListView != null) {
            mExpandableListView.setVisibility(View.GONE);
        }
        if (mLauncherBar != null) {
            mLauncherBar.setVisibility(View.VISIBLE);
        }
    }

    private void setExpandItem() {
        if (mExpandItemRun) {
            mExpandableListView.expandGroup(GROUP1);
        }
        if (mExpandItemWhite) {
            mExpandableListView.expandGroup(GROUP2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsUtil.writeMessageByIntent(ProcessCleanActivity.this, "C1", null);
        // Starts loading entries; the GROUP1 flag comes back through onResumedFinish, which only
        // acts on that flag.
        mApplicationsState.onResume(this, GROUP1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home-as-up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    public void cleanAll(View view) {
        StatisticsUtil.writeMessageByIntent(ProcessCleanActivity.this, "C2", null);
        // Package names of the checked rows; an empty list only shows a toast and cleans nothing.
        mPkgName = mAdapter.getSelectedItems();
        if (mPkgName.size() > 0) {
            mExpandableListView.setVisibility(View.GONE);
            mCleanBar.setVisibility(View.VISIBLE);
            mApplicationsState.oneKeyClean(GROUP1, mPkgName);
            // Clears both the adapter's running-group selection and the local set so
            // already-cleaned apps are not counted again before onCleanFinish rebuilds them.
            mAdapter.mSelectedItems.get(GROUP1).clear();
            mSelectedRunning.clear();
        } else {
            Toast.makeText(ProcessCleanActivity.this, mResources.getString(R.string.no_select),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResumedFinish(int flag) {
        // Only the flag sent from onResume triggers the first build of the lists.
        if (flag == GROUP1) {
            if (mLauncherBar != null) {
                mLauncherBar.setVisibility(View.GONE);
            }
            initData();
            mItems.put(GROUP1, mSelectedRunning);
            mItems.put(GROUP2, mSelectedWhiteList);
            mAdapter.updateSelectedItems(mItems);
            int num = mSelectedRunning.size();
            setButtonText(num);
            mExpandableListView.setVisibility(View.VISIBLE);
            setExpandItem();
        }
    }

    private void setButtonText(int num) {
        CharSequence s = null;
        StringBuffer strBuf = new StringBuffer();
        // For example, num 3 gives the one_clean label followed by "(3)" and makes the button
        // clickable; zero shows the bare label in gray and disables clicks.
        if (num > 0) {
            strBuf.append(mResources.getString(R.string.one_clean));
            strBuf.append("(");
            strBuf.append(num);
            strBuf.append(")");
            s = strBuf.toString();
            mCleanBtn.setText(s);
            if (ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME")) {
                mCleanBtn.setTextColor(Color.WHITE);
            } else if (ThemeUtil.getThemeType(getApplicationContext())
                    .equals("LIGHTTHEME")) {
                mCleanBtn.setTextColor(Color.BLACK);
            }
            mCleanBtn.setClickable(true);
        } else {
            s = mResources.getString(R.string.one_clean);
            mCleanBtn.setText(s);
            mCleanBtn.setTextColor(mResources.getColor(R.color.button_gray));
            mCleanBtn.setClickable(false);
        }
    }

    private void initData() {
        // Reads mAppEntries while holding the lock on the state's entries map, so the list is not
        // read while other code holding that lock changes it.
        synchronized (mApplicationsState.mEntriesMap) {
            // Everything is rebuilt from scratch on each call, so selections are recomputed from
            // the saved preferences rather than kept from before.
            mData.clear();
            mWhiteList.clear();
            mRunningProcess.clear();
            mSelectedRunning.clear();
            mSelectedWhiteList.clear();
            AppEntry mAppentry;
            SharedPreferences.Editor editor = mRunningPre.edit();
            for (int i = 0; i < mApplicationsState.mAppEntries.size(); i++) {
                mAppentry = mApplicationsState.mAppEntries.get(i);
                if (mAppentry != null) {
                    // Every entry appears in the whitelist group; only those saved as true count
                    // as selected there, and the one saved under "lastselected" goes first.
                    if (mWhitePre.getBoolean(mAppentry.mInfo.packageName, false)) {
                        mSelectedWhiteList.add(mAppentry);
                        if (mAppentry.mInfo.packageName.equals(mWhitePre.getString(
                                "lastselected", null))) {
                            mWhiteList.add(0, mAppentry);
                        } else {
                            mWhiteList.add(mAppentry);
                        }
                    } else {
                        mWhiteList.add(mAppentry);
                    }
                    // Only entries with running info go into the running group, and they are
                    // checked by default because the preference defaults to true.
                    if (mAppentry.mRunningInfo != null) {
                        mRunningProcess.add(mAppentry);
                        if (mRunningPre.getBoolean(mAppentry.mInfo.packageName, true)) {
                            // A whitelisted running app is never preselected, and its running
                            // preference is written false so it stays unchecked later. For
                            // example, with A running, B running and whitelisted, and C idle, the
                            // running group is [A, B], only A is selected, and the button shows 1.
                            if (!mSelectedWhiteList.contains(mAppentry)) {
                                mSelectedRunning.add(mAppentry);
                            } else {
                                editor.putBoolean(mAppentry.mInfo.packageName, false);
                                // commit writes synchronously, once for each whitelisted running
                                // app found.
                                editor.commit();
                            }

                        }
                    }
                }
            }
            // Re-adds the same two lists in group order so the adapter's group indices still match
            // GROUP1 and GROUP2.
            mData.add(mRunningProcess);
            mData.add(mWhiteList);
        }
    }

    @Override
    public void onPackageChanged() {
    }

    @Override
    public void onDataChanged(int num) {
        // Keeps the button count in step with the number of checked items the adapter reports.
        setButtonText(num);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        if (groupPosition == GROUP1) {
            mExpandItemRun = true;
        } else if (groupPosition == GROUP2) {
            mExpandItemWhite = true;
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        if (groupPosition == GROUP1) {
            mExpandItemRun = false;
        } else if (groupPosition == GROUP2) {
            mExpandItemWhite = false;
        }
    }

    @Override
    public void onCleanFinish() {
        // mPkgName is null if cleanAll never ran, and then no toast appears.
        if (mPkgName != null && mPkgName.size() > 0) {
            Toast.makeText(
                    ProcessCleanActivity.this,
                    getResources().getString(R.string.text_result_clean_process, mPkgName.size()),
                    Toast.LENGTH_SHORT).show();
            // When the count cleaned equals the running group's size, for example 4 of 4, nothing
            // is left to show, so the screen closes instead of rebuilding.
            if (mPkgName.size() == mRunningProcess.size()) {
                finish();
                return;
            }
        }
        // The list is shown again and the clean bar hidden only when the clean bar view exists.
        if (mCleanBar != null) {
            mCleanBar.setVisibility(View.GONE);
            mExpandableListView.setVisibility(View.VISIBLE);
        }
        // Rebuilds the lists and selections the same way as onResumedFinish, so the apps just
        // cleaned drop out of the running group.
        initData();
        mItems.put(GROUP1, mSelectedRunning);
        mItems.put(GROUP2, mSelectedWhiteList);
        mAdapter.updateSelectedItems(mItems);
        int num = mSelectedRunning.size();
        setButtonText(num);
    }
}
