/*
 * Shows installed apps that hold cache, lets the user pick some, and clears their caches in one
 * step. onResume asks the shared ApplicationsState to reload with flag 1. onResumedFinish then
 * filters entries with cache into mData, preselects them from saved preferences and updates the
 * header and button. oneClean passes the selected package names to oneKeyClean. onCleanFinish
 * either closes the screen when no cache remains or refreshes the list and selection. The adapter
 * reports selection counts back through onDataChanged, which drives the button's text and enabled
 * state.
 */
package com.android.gionee.clean;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gionee.clean.model.AppEntry;
import com.android.gionee.clean.model.ApplicationsState;
import com.android.gionee.clean.utils.StatisticsUtil;
import com.android.gionee.clean.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class CacheCleanActivity extends Activity implements Callbacks, AdapterView.OnItemClickListener,
        CacheCleanAdapter.DataChangeSelectedListener {
	/**
	 * Shared with the adapter by reference; initData clears and refills it in place.
	 */
	public ArrayList<AppEntry> mData = new ArrayList<AppEntry>();
	private ApplicationsState mApplicationsState;
	private CacheCleanAdapter mApdater;
	HashSet<AppEntry> mSelected;
	private TextView mHeaderText;
	private String mStrHeader;
	/**
	 * Total cache bytes across all entries, as last read from sumCacheSizes.
	 */
	private long mCurSize;
	private ListView mListView;
	private Button mCleanBtn;
	private Resources mResources;
	private SharedPreferences mSharedPre;
	private LinearLayout mLoadBar;
	private LinearLayout mCleanBar;
	private LinearLayout mLinearLayout;
	private RelativeLayout mRelativeLayout;
	private ImageView mEmptyImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME")) {
			this.setTheme(R.style.OneCleanDarkTheme);
		} else if (ThemeUtil.getThemeType(getApplicationContext()).equals("LIGHTTHEME")) {
			this.setTheme(R.style.OneCleanLightTheme);
		}
		super.onCreate(savedInstanceState);

		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.title_activiy_cache_clean);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		int change = mActionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP ^ ActionBar.DISPLAY_SHOW_HOME;
		mActionBar.setDisplayOptions(change, ActionBar.DISPLAY_SHOW_HOME);
		setContentView(R.layout.activity_cache_clean);
		mResources = getResources();
		// Per-package booleans saying whether an app should be preselected; a package with no
		// stored value counts as selected.
		mSharedPre = getSharedPreferences("shared_preference_cache", Context.MODE_PRIVATE);
		mApplicationsState = ApplicationsState.getInstance(getApplication());

		mCleanBtn = (Button) findViewById(R.id.btn_clean);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.gn_cache_activity_rl);
		mLinearLayout = (LinearLayout) findViewById(R.id.gn_cache_activity_ll);
		mLoadBar = (LinearLayout) findViewById(R.id.gn_load_bar);
		mCleanBar = (LinearLayout) findViewById(R.id.bar_clean);
		mHeaderText = (TextView) findViewById(R.id.text_cache_clean);
		mListView = (ListView) findViewById(R.id.listview_cache_clean);
		mApdater = new CacheCleanAdapter(this, mData);
		mApdater.setDataChangeSelectedListener(this);
		mListView.setAdapter(mApdater);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		StatisticsUtil.writeMessageByIntent(this, "D1", null);
		mApplicationsState.onResume(this, 1);
		super.onResume();
	}

	public void oneClean(View view) {
		StatisticsUtil.writeMessageByIntent(this, "D2", null);
		ArrayList<String> names = this.getNames();
		// An empty selection only shows a toast and keeps the screen open.
		if (names.size() > 0) {
			mListView.setVisibility(View.GONE);
			mCleanBar.setVisibility(View.VISIBLE);
			// Flag 1 marks this as a cache clean. The list stays hidden and the progress bar stays
			// shown until onCleanFinish.
			mApplicationsState.oneKeyClean(1, names);
		} else {
			Toast.makeText(this, mResources.getString(R.string.text_no_select), Toast.LENGTH_LONG).show();
		}
	}

	private ArrayList<String> getNames() {
		// Reads the adapter's selection set directly. HashSet order is unspecified, so the order
		// of the names is arbitrary.
		HashSet<AppEntry> selected = mApdater.mSelectedItems;
		ArrayList<String> names = new ArrayList<String>();
		for (AppEntry entry : selected) {
			names.add(entry.mInfo.packageName);
		}
		return names;
	}

	private void initData() {
		synchronized (mApplicationsState.mEntriesMap) {
			mData.clear();
			for (int i = 0; i < mApplicationsState.mAppEntries.size(); i++) {
				AppEntry entry = mApplicationsState.mAppEntries.get(i);
				// Only entries with a positive cache size are listed; null entries are skipped.
				if (entry != null && entry.mCacheSize > 0) {
					mData.add(entry);
				}
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.chbitem);
		if (checkBox != null) {
			// Tapping anywhere on the row flips its checkbox; a row without one is ignored.
			checkBox.setChecked(!checkBox.isChecked());
		}
	}

	private void setButtonText(int num) {
		StringBuffer strBuf = new StringBuffer();
		// With a selection, the button shows the clean label followed by the count, for example
		// "(3)" for three apps, uses the theme colour and is clickable. With none, it shows the
		// bare label in gray and cannot be clicked.
		if (num > 0) {
			strBuf.append(mResources.getString(R.string.one_clean));
			strBuf.append("(");
			strBuf.append(num);
			strBuf.append(")");
			CharSequence s = strBuf.toString();
			mCleanBtn.setText(s);
			if (ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME")) {
				mCleanBtn.setTextColor(Color.WHITE);
			} else if (ThemeUtil.getThemeType(getApplicationContext()).equals("LIGHTTHEME")) {
				mCleanBtn.setTextColor(Color.BLACK);
			}
			mCleanBtn.setClickable(true);
		} else {
			CharSequence s = mResources.getString(R.string.one_clean);
			mCleanBtn.setText(s);
			mCleanBtn.setTextColor(mResources.getColor(R.color.button_gray));
			mCleanBtn.setClickable(false);
		}
	}

	@Override
	public void onDataChanged(int num) {
		setButtonText(num);
	}

	@Override
	public void onPackageChanged() {
	}

	@Override
	public void onResumedFinish(int flag) {
		// Only reload results for flag 1, the cache reload, are handled; other flags are ignored.
		if (flag == 1) {
			if (mLoadBar != null) {
				mLoadBar.setVisibility(View.GONE);
			}
			// With no cache at all, the empty layout and a theme-specific picture are shown
			// instead of the list.
			if (mApplicationsState.sumCacheSizes() > 0) {
				mRelativeLayout.setVisibility(View.VISIBLE);
				mLinearLayout.setVisibility(View.GONE);
				initData();
				mSelected = new HashSet<AppEntry>();
				for (AppEntry entry : mData) {
					// Selection is rebuilt from preferences on each load, not kept from the
					// previous screen state.
					if (mSharedPre.getBoolean(entry.mInfo.packageName, true)) {
						mSelected.add(entry);
					}
				}
				mApdater.updateSelected(mSelected);
				mCurSize = mApplicationsState.sumCacheSizes();
				// The header gets the number of listed apps and the total size formatted for
				// display, so 1536 bytes appears as roughly 1.5 KB.
				mStrHeader = getResources().getString(R.string.text_header_cache_clean, mData.size(),
				        Formatter.formatFileSize(this, mCurSize));
				mHeaderText.setText(mStrHeader);
				int num = mSelected.size();
				setButtonText(num);
			} else {
				mRelativeLayout.setVisibility(View.GONE);
				mLinearLayout.setVisibility(View.VISIBLE);
				mEmptyImage = (ImageView) findViewById(R.id.empty_image);
				if (ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME")) {
					mEmptyImage.setImageResource(R.drawable.bg_activity_cache_clean_no_dark);
				} else if (ThemeUtil.getThemeType(getApplicationContext()).equals("LIGHTTHEME")) {
					mEmptyImage.setImageResource(R.drawable.bg_activity_cache_clean_no);
				}
			}
		}
	}

	@Override
	public void onCleanFinish() {
		// Re-reads the total after cleaning. Zero means every cache was cleared, so the result
		// toast is shown and the screen closes.
		mCurSize = mApplicationsState.sumCacheSizes();
		if (mCurSize == 0) {
			Toast.makeText(
			        this,
			        mResources.getString(R.string.gn_clean_result,
			                Formatter.formatFileSize(this, mApplicationsState.mCleanSize)), Toast.LENGTH_LONG).show();
			finish();
		} else {
			if (mCleanBar != null) {
				mCleanBar.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			Toast.makeText(
			        this,
			        mResources.getString(R.string.gn_clean_result,
			                Formatter.formatFileSize(this, mApplicationsState.mCleanSize)), Toast.LENGTH_LONG).show();
			// Otherwise some apps still hold cache, so the list is refilled and the selection is
			// recomputed from preferences the same way as after loading.
			initData();
			mStrHeader = getResources().getString(R.string.text_header_cache_clean, mData.size(),
			        Formatter.formatFileSize(this, mCurSize));
			mHeaderText.setText(mStrHeader);
			// mSelected can still be null here if no load ever reached the non-empty branch, so it
			// is created before use.
			if (mSelected == null) {
				mSelected = new HashSet<AppEntry>();
			}
			mSelected.clear();
			for (AppEntry entry : mData) {
				if (mSharedPre.getBoolean(entry.mInfo.packageName, true)) {
					mSelected.add(entry);
				}
			}
			mApdater.updateSelected(mSelected);
			int num = mSelected.size();
			setButtonText(num);
		}
	}
}
