/*
 * Lets the user review which installed apps may start at boot and restrict them all at once.
 * Loading is asynchronous: onResume asks the shared ApplicationsState to reload with flag 2.
 * onResumedFinish then sorts entries into allowed and limited lists, which the adapter shows as
 * groups 0 and 1. oneClean hands the allowed list to oneKeyClean. isCleaning keeps later reload
 * callbacks from refreshing the list until onCleanFinish closes the screen.
 */
package com.android.gionee.clean;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.gionee.clean.model.AppEntry;
import com.android.gionee.clean.model.ApplicationsState;
import com.android.gionee.clean.utils.StatisticsUtil;
import com.android.gionee.clean.utils.ThemeUtil;

import java.util.ArrayList;

public class BootOptActivity extends Activity implements Callbacks, ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener {
	private BootExpandableListAdapter mAdapter;
	private ExpandableListView mListView;
	/**
	 * mData is the same object the adapter holds. initData empties and refills it rather than
	 * replacing it, keeping index 0 for allowed and index 1 for limited.
	 */
	public ArrayList<ArrayList<AppEntry>> mData = new ArrayList<ArrayList<AppEntry>>(2);
	private ArrayList<AppEntry> mLimited = new ArrayList<AppEntry>();
	private ArrayList<AppEntry> mAllow = new ArrayList<AppEntry>();
	private ApplicationsState mApplicationsState;
	private LinearLayout mLoadBar;
	private LinearLayout mCleanBar;
	private Button mCleanBtn;

	private boolean isCleaning = false;
	/**
	 * Remember which groups are expanded so they can be re-expanded after each reload; the allowed
	 * group starts expanded.
	 */
	private boolean mExpandAllow = true;
	private boolean mExpandLimited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME")) {
			this.setTheme(R.style.OneCleanDarkTheme);
		} else if (ThemeUtil.getThemeType(getApplicationContext()).equals("LIGHTTHEME")) {
			this.setTheme(R.style.OneCleanLightTheme);
		}
		super.onCreate(savedInstanceState);

		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.title_activiy_boot_opt);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		// Only the DISPLAY_SHOW_HOME bit is applied because it is the mask, and in change that bit
		// is its current value flipped, so the home icon is toggled. For example, if the icon was
		// shown it is hidden. The DISPLAY_HOME_AS_UP term is masked out.
		int change = mActionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP ^ ActionBar.DISPLAY_SHOW_HOME;
		mActionBar.setDisplayOptions(change, ActionBar.DISPLAY_SHOW_HOME);

		setContentView(R.layout.activity_boot_opt);

		mLoadBar = (LinearLayout) findViewById(R.id.gn_load_bar);
		mCleanBar = (LinearLayout) findViewById(R.id.clean_bar);
		mApplicationsState = ApplicationsState.getInstance(getApplication());
		mListView = (ExpandableListView) findViewById(R.id.exlv_boot_opt);
		mCleanBtn = (Button) findViewById(R.id.btn_clean);

		mListView.setOnGroupExpandListener(this);
		mListView.setOnGroupCollapseListener(this);

		mData.add(mAllow);
		mData.add(mLimited);

		mAdapter = new BootExpandableListAdapter(this, mData);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatisticsUtil.writeMessageByIntent(this, "E1", null);
		mApplicationsState.onResume(this, 2);
	}

	private void initData() {
		// Holding the entries-map lock keeps the entry list steady while it is read, as long as
		// writers take the same lock.
		synchronized (mApplicationsState.mEntriesMap) {
			mAllow.clear();
			mLimited.clear();
			mData.clear();
			PackageManager mPm = getPackageManager();
			for (int i = 0; i < mApplicationsState.mAppEntries.size(); i++) {
				AppEntry entry = mApplicationsState.mAppEntries.get(i);
				if (entry != null && entry.mCompName.size() > 0) {
					// An entry is limited only when all of its components are disabled, by the
					// user or otherwise. One component in the default or enabled state makes it
					// allowed: for example, receiver A enabled and receiver B disabled put the
					// entry in the allowed list.
					boolean isLimited = true;
					for (String name : entry.mCompName) {
						ComponentName com = new ComponentName(entry.mInfo.packageName, name);
						int stat = mPm.getComponentEnabledSetting(com);
						if (stat != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
						        && stat != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
							if (!mAllow.contains(entry)) {
								mAllow.add(entry);
							}
							isLimited = false;
							break;
						}
					}
					if (isLimited) {
						if (!mLimited.contains(entry)) {
							mLimited.add(entry);
						}
					}
				}
			}
			// Nothing to optimize: show this app as a placeholder and disable the button
			if (mAllow.size() <= 0) {
				// The placeholder is this app's own entry, which the adapter and oneClean
				// recognise by package name.
				AppEntry entry = new AppEntry(this, getApplicationInfo());
				mAllow.add(entry);
				mCleanBtn.setClickable(false);
				mCleanBtn.setTextColor(getResources().getColor(R.color.button_gray));
			} else {
				mCleanBtn.setClickable(true);
				if (ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME")) {
					mCleanBtn.setTextColor(Color.WHITE);
				} else if (ThemeUtil.getThemeType(getApplicationContext()).equals("LIGHTTHEME")) {
					mCleanBtn.setTextColor(Color.BLACK);
				}
			}
			mData.add(mAllow);
			mData.add(mLimited);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return super.onOptionsItemSelected(item);
	}

	public void oneClean(View view) {
		// Cleaning starts only when the allowed list holds real apps, not the placeholder.
		// Otherwise the user is told there is nothing to optimize and the screen closes.
		if (mAllow.size() > 0 && !mAllow.get(0).mInfo.packageName.equals("com.android.gionee.clean")) {
			mListView.setVisibility(View.GONE);
			mCleanBar.setVisibility(View.VISIBLE);
			mCleanBtn.setClickable(false);
			// Set before oneKeyClean so that a reload callback arriving during cleaning does not
			// rebuild the list.
			isCleaning = true;
			mApplicationsState.oneKeyClean(2, mAllow);
		} else {
			Toast.makeText(this, getResources().getString(R.string.text_toast_no_opt), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onPackageChanged() {
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		if (groupPosition == 0) {
			mExpandAllow = true;
		} else if (groupPosition == 1) {
			mExpandLimited = true;
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		if (groupPosition == 0) {
			mExpandAllow = false;
		} else if (groupPosition == 1) {
			mExpandLimited = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	@Override
	public void onResumedFinish(int flag) {
		// The flag is not checked here, unlike in the cache screen.
		if (!isCleaning) {
			if (mLoadBar != null) {
				mLoadBar.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			initData();
			// Expanding after notifyDataSetChanged restores the groups the user had open.
			mAdapter.notifyDataSetChanged();
			if (mExpandAllow) {
				mListView.expandGroup(0);
			}
			if (mExpandLimited) {
				mListView.expandGroup(1);
			}
		}
	}

	@Override
	public void onCleanFinish() {
		isCleaning = false;
		mCleanBtn.setClickable(true);
		Toast.makeText(this, getResources().getString(R.string.text_toast_opt), Toast.LENGTH_LONG).show();
		finish();
	}

}
