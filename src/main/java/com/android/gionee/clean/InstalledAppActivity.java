/*
 * Lists third-party apps with icon, label and size, each with a button that opens the system
 * uninstall screen for that package. On every resume it asks the shared ApplicationsState to
 * resume, passing itself as the Callbacks. When onResumedFinish runs, it rebuilds the list from
 * getThirdApp and closes itself if the list is empty. The ThemeUtil theme type selects both the
 * activity theme and the uninstall button background.
 */
package com.android.gionee.clean;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gionee.clean.model.AppEntry;
import com.android.gionee.clean.model.ApplicationsState;
import com.android.gionee.clean.utils.StatisticsUtil;
import com.android.gionee.clean.utils.ThemeUtil;

import java.util.ArrayList;

public class InstalledAppActivity extends Activity implements Callbacks {

	private ApplicationsState mApplicationsState;
	private ListView mListView;
	public ArrayList<AppEntry> mData = new ArrayList<AppEntry>();
	private ListViewAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views created afterwards.
		// Any theme type other than these two names leaves the default theme in place.
		if (ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME")) {
			this.setTheme(R.style.OneCleanDarkTheme);
		} else if (ThemeUtil.getThemeType(getApplicationContext()).equals("LIGHTTHEME")) {
			this.setTheme(R.style.OneCleanLightTheme);
		}
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.title_activiy_installed_app);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		int showHome = ActionBar.DISPLAY_SHOW_HOME;
		int homeAsUp = ActionBar.DISPLAY_HOME_AS_UP;
		// DISPLAY_SHOW_HOME is the only mask bit, so only that bit of the XORed options is
		// applied, inverting whatever show-home state the bar had. The homeAsUp flip lies outside
		// the mask.
		int options = mActionBar.getDisplayOptions();
		options ^= homeAsUp;
		options ^= showHome;
		mActionBar.setDisplayOptions(options, showHome);		
		setContentView(R.layout.activity_uninstall_app);
		mListView = (ListView) findViewById(R.id.listview_uninstall);
		// The load bar shows as the empty view until an adapter with rows is set.
		mListView.setEmptyView(findViewById(R.id.gn_load_bar));
		mApplicationsState = ApplicationsState.getInstance(getApplication());
	}

	@Override
	protected void onResume() {
		StatisticsUtil.writeMessageByIntent(InstalledAppActivity.this, "H1",
				null);
		// Statistics event H1 is logged before ApplicationsState is asked to resume with this
		// activity as the callback.
		mApplicationsState.onResume(this, 4);
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	@Override
	public void onResumedFinish(int state) {
		mData = mApplicationsState.getThirdApp();
		// Each call creates a new adapter over the list getThirdApp returns, and an empty list
		// closes the screen.
		if (mData.size() > 0) {
			mAdapter = new ListViewAdapter(InstalledAppActivity.this, mData);
			mListView.setAdapter(mAdapter);
		} else {
			finish();
		}
	}

	@Override
	public void onCleanFinish() {

	}

	@Override
	public void onPackageChanged() {

	}

	class ListViewAdapter extends BaseAdapter {
		ArrayList<AppEntry> mData;
		private LayoutInflater mInflater;

		public ListViewAdapter(Context context, ArrayList<AppEntry> data) {
			mData = data;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_listview_installed_app, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.app_icon);
			TextView name = (TextView) convertView.findViewById(R.id.app_name);
			TextView size = (TextView) convertView.findViewById(R.id.app_size);
			Button uninstall = (Button) convertView.findViewById(R.id.uninstall_btn);
			// The theme type is read again for each row to pick the button background.
			if (ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME")) {
				uninstall.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_move_btn_dark));
			} else if (ThemeUtil.getThemeType(getApplicationContext()).equals("LIGHTTHEME")) {
				uninstall.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_move_btn_white));
			}

			final AppEntry entry = mData.get(position);
			if (entry != null) {
				icon.setImageDrawable(entry.mIcon);
				name.setText(entry.mLabel);
				size.setText(entry.mSizeStr);
			}
			// The click listener captures this row's entry, so a recycled view's button always
			// uninstalls the entry it last displayed.
			uninstall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uninstallPkg(entry.mInfo.packageName);
				}
			});
			return convertView;
		}

		private void uninstallPkg(String packageName) {
			// ACTION_DELETE with a package: URI opens the platform's uninstall confirmation. The
			// H2 event is recorded once that screen is started, whatever the user then chooses.
			Uri packageURI = Uri.parse("package:" + packageName);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
					packageURI);
			startActivity(uninstallIntent);
			StatisticsUtil.writeMessageByIntent(InstalledAppActivity.this,
					"H2", null);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

	}
}
