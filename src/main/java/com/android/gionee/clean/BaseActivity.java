/*
 * Base activity that applies the app theme, then sets the action bar title and up arrow from
 * values each subclass supplies. Every options-menu selection is treated as a back press.
 */
package com.android.gionee.clean;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.android.gionee.clean.utils.ThemeUtil;

public abstract class BaseActivity extends Activity implements AdapterView.OnItemClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it takes effect before any view is built.
		ThemeUtil.setTheme(this);

		super.onCreate(savedInstanceState);
		setActionBar();
	}

	/**
	 * 设置actionBar
	 */
	private void setActionBar() {
		ActionBar bar = getActionBar();
		bar.setTitle(getTitleId());
		if (getHasBackOption()) {
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayHomeAsUpEnabled(true);
		} else {
			bar.setDisplayShowTitleEnabled(true);
			bar.setDisplayShowHomeEnabled(false);
		}
	}

	/**
	 * 设置选项是有有back按钮
	 */
	protected abstract boolean getHasBackOption();

	/**
	 * 获取标题控件的标题
	 */
	protected abstract int getTitleId();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, not just home, triggers back navigation.
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}
}
