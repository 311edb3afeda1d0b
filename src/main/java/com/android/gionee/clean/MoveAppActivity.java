/*
 * Lists installed apps that can be moved between internal storage and the SD card, split into two
 * expandable groups by where each app is installed now. After onResume, ApplicationsState loads
 * the app entries and reports back through onResumedFinish, onCleanFinish and onPackageChanged.
 * Each of these rebuilds the two lists in place, refreshes the adapter and reopens the groups the
 * user had expanded. The group expand and collapse listeners record which groups are open, so that
 * state survives a rebuild.
 */
package com.android.gionee.clean;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.android.gionee.clean.model.AppEntry;
import com.android.gionee.clean.model.ApplicationsState;
import com.android.gionee.clean.utils.StatisticsUtil;
import com.android.gionee.clean.utils.ThemeUtil;

import java.util.ArrayList;

public class MoveAppActivity extends Activity implements Callbacks, ExpandableListView.OnGroupCollapseListener,
		ExpandableListView.OnGroupExpandListener {
	private ApplicationsState mApplicationsState;
	private ExpandableListView mListView;
	private MoveAppExpandableListAdapter mAdapter;
	private LinearLayout mLoadBar;
	/**
	 * Shared with the adapter by reference: group 0 is mIntLIst and group 1 is mExtList, and that
	 * order fixes the group indices used by the expand flags.
	 */
	public ArrayList<ArrayList<AppEntry>> mData = new ArrayList<ArrayList<AppEntry>>(
			2);
	// 2两个数据分别为移动到外存的数据和移动到内存的数据
	ArrayList<AppEntry> mExtList = new ArrayList<AppEntry>();
	ArrayList<AppEntry> mIntLIst = new ArrayList<AppEntry>();
	/**
	 * By default the internal group opens and the external group stays closed on first load.
	 */
	private boolean mExpandExt = false;
	private boolean mExpandInt = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the views are built
		// with it; any other theme value keeps the manifest theme.
		if (ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME")) {
			setTheme(R.style.OneCleanDarkTheme);
		} else if (ThemeUtil.getThemeType(getApplicationContext()).equals(
				"LIGHTTHEME")) {
			setTheme(R.style.OneCleanLightTheme);
		}
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.software_move);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		int change = mActionBar.getDisplayOptions() ^ ActionBar.DISPLAY_SHOW_HOME
				^ ActionBar.DISPLAY_HOME_AS_UP;

		mActionBar.setDisplayOptions(change, ActionBar.DISPLAY_HOME_AS_UP);

		setContentView(R.layout.activity_move_app);
		mLoadBar = (LinearLayout) findViewById(R.id.gn_load_bar);
		mListView = (ExpandableListView) findViewById(R.id.exlv_move_app);
		mListView.setOnGroupCollapseListener(this);
		mListView.setOnGroupExpandListener(this);

		mApplicationsState = ApplicationsState.getInstance(getApplication());
		// Adds the empty lists now so the adapter has two groups before any data arrives.
		mData.add(mIntLIst);
		mData.add(mExtList);
		mAdapter = new MoveAppExpandableListAdapter(this, mData);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		StatisticsUtil.writeMessageByIntent(this, "G1", null);
		// Passes this activity as the callback that receives onResumedFinish once the entries are
		// ready.
		mApplicationsState.onResume(this, 3);
		super.onResume();
	}

	private void initData() {
		// The same list objects are emptied and re-added rather than replaced, because the adapter
		// holds a reference to mData and would not see new lists.
		mData.clear();
		mExtList.clear();
		mIntLIst.clear();

		// 筛选可移动的应用，并按当前安装位置分组
		ArrayList<AppEntry> apps = mApplicationsState.mAppEntries;
		for (AppEntry entry : apps) {
			if (ApplicationsState.ON_SD_CARD_FILTER.filterApp(entry.mInfo)) {
				// If FLAG_EXTERNAL_STORAGE is set, the app is installed on external storage and
				// goes in group 1; an app with that bit clear goes in group 0.
				int state = entry.mInfo.flags
						& ApplicationInfo.FLAG_EXTERNAL_STORAGE;
				if (state != 0) {
					mExtList.add(entry);
				} else {
					mIntLIst.add(entry);
				}
			}
		}
		mData.add(mIntLIst);
		mData.add(mExtList);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the home button, closes the screen.
		finish();
		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onGroupExpand(int groupPosition) {
		if (groupPosition == 0) {
			mExpandInt = true;
		} else if (groupPosition == 1) {
			mExpandExt = true;
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		if (groupPosition == 0) {
			mExpandInt = false;
		} else if (groupPosition == 1) {
			mExpandExt = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横向
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	/*********************************************************************************************
     * 在下面实现应用信息监听接口
     */
	@Override
	public void onResumedFinish(int flag) {
		// Swaps the loading bar for the list once data is ready.
		if (null != mLoadBar) {
			mLoadBar.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		initData();
		mAdapter.notifyDataSetChanged();
		// notifyDataSetChanged alone does not restore which groups were open, so each flagged
		// group is expanded again.
		if (mExpandExt == true) {
			mListView.expandGroup(1);
		}
		if (mExpandInt == true) {
			mListView.expandGroup(0);
		}
	}

	@Override
	public void onCleanFinish() {
		initData();
		mAdapter.notifyDataSetChanged();
		if (mExpandExt == true) {
			mListView.expandGroup(1);
		}
		if (mExpandInt == true) {
			mListView.expandGroup(0);
		}

	}

	@Override
	public void onPackageChanged() {
		initData();
		mAdapter.notifyDataSetChanged();
		if (mExpandExt == true) {
			mListView.expandGroup(1);
		}
		if (mExpandInt == true) {
			mListView.expandGroup(0);
		}
	}
}
