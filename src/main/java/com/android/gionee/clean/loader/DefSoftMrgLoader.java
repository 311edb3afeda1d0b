/*
 * Builds the rows for a default-application screen. With flag -1 it makes one summary row per
 * entry of the ui_def_soft string array, showing the label of the app that currently handles that
 * category or a not-set text. With any other flag it lists the activities that can handle that
 * single category's intent, and adds a leading not-set row when two or more compete.
 * loadInBackground picks the mode and deliverResult keeps the last list. queryDetailDefSet also
 * sets mDefPosition and mBestResolve for callers to read after a load.
 */
package com.android.gionee.clean.loader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;

import com.android.gionee.clean.R;
import com.android.gionee.clean.model.DefMrgSoftIntent;
import com.android.gionee.clean.model.ResolveItemInfo;
import com.android.gionee.clean.utils.HelperUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefSoftMrgLoader extends BaseLoader<List<ResolveItemInfo>> {

	private List<ResolveItemInfo> mData;
	private String[] mTitle;
	/**
	 * Parallel to mTitle, so summary row i uses mTitle[i] and mIconIds[i], with index 0 being the
	 * input method row; mTitle must not have more entries than this array or the summary loop
	 * indexes past its end.
	 */
	private int[] mIconIds = { R.drawable.icon_def_input,
			R.drawable.icon_def_brower, R.drawable.icon_def_phone,
			R.drawable.icon_def_mms, R.drawable.icon_def_launcher,
			R.drawable.icon_def_camera, R.drawable.icon_def_image,
			R.drawable.icon_def_music, R.drawable.icon_def_video,
			R.drawable.icon_def_reader };
	/**
	 * -1 selects the summary; any other value is a category index passed to
	 * DefMrgSoftIntent.getDefIntent.
	 */
	private int mFlag = -1;
	private Resources mRes;
	/**
	 * Row of the current default in the list built by queryDetailDefSet; candidate i sits at row i
	 * + 1, so 0 means the not-set row.
	 */
	public int mDefPosition = 0;
	/**
	 * System resolution of the category intent, written on the loader thread by queryDetailDefSet.
	 */
	public ResolveInfo mBestResolve;
	private static final String TAG = "DefSoftMrgLoader-->";

	public DefSoftMrgLoader(Context context, int flag) {
		super(context);
		Log.d("GN_OneClean", TAG + " DefSoftMrgLoader create. ");
		mTitle = context.getResources().getStringArray(R.array.ui_def_soft);
		mRes = context.getResources();
		mFlag = flag;
	}

	@Override
	public List<ResolveItemInfo> loadInBackground() {
		Log.d("GN_OneClean", TAG + " loadInBackground start for: " + mFlag);
		return mFlag == -1 ? queryAllDefSet() : queryDetailDefSet(mFlag);
	}

	@Override
	public void deliverResult(List<ResolveItemInfo> data) {
		mData = data;
		super.deliverResult(mData);
	}

	/**
	 * Does not call super, unlike the base class; it only forces a new load on each start.
	 */
	@Override
	protected void onStartLoading() {
		Log.d("GN_OneClean", TAG + " onStartLoading start. ");
		forceLoad();
	}

	/**
	 * Lists the handlers of one category's intent, and records in mDefPosition which row matches
	 * the package of the system's resolution.
	 */
	private List<ResolveItemInfo> queryDetailDefSet(int index) {
		List<ResolveItemInfo> items = new ArrayList<ResolveItemInfo>();
		Intent intent = new Intent(DefMrgSoftIntent.getDefIntent(index));
		List<ResolveInfo> mResolveList = mPm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY
						| PackageManager.GET_RESOLVED_FILTER);
		mBestResolve = mPm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		int count = mResolveList.size();
		Log.d("GN_OneClean", "count: " + count);
		if (mResolveList != null && count > 0) {
			ResolveInfo first = mResolveList.get(0);
			// Keep only the entries matching the first one's priority and default flag
			for (int j = 1; j < count; j++) {
				ResolveInfo riInfo = mResolveList.get(j);
				if ((first.priority != riInfo.priority)
						|| (first.isDefault != riInfo.isDefault)) {
					while (j < count) {
						mResolveList.remove(j);
						count--;
					}
				}
			}
		}
		ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(
				mPm);
		// Sorting happens after filtering, so the rows appear in display-name order rather than
		// resolution order.
		Collections.sort(mResolveList, rComparator);
		mDefPosition = 0;
		// Two or more candidates give a not-set row followed by each candidate; e.g. with three
		// candidates, if the second sorted one has the best resolution's package, the list has
		// four rows and mDefPosition is 2.
		if (count > 1) {
			items.add(new ResolveItemInfo(mRes
					.getString(R.string.software_def_not_set_text), mRes
					.getDrawable(R.drawable.icon_def_not_set), null));
			for (int i = 0; i < count; i++) {
				ResolveInfo info = mResolveList.get(i);
				if (info != null
						&& info.activityInfo.packageName
								.equals(mBestResolve.activityInfo.packageName)) {
					mDefPosition = i + 1;
				}
				items.add(new ResolveItemInfo(mContext, info));
			}
		} else if (mBestResolve != null) {
			// With zero or one candidate, only the system's best resolution is listed, if any.
			items.add(new ResolveItemInfo(mContext, mBestResolve));
		}
		return items;
	}

	/**
	 * Row 0 is the input method, read through HelperUtils.getDefInputMethod rather than an intent;
	 * every other row i resolves DefMrgSoftIntent.getDefIntent(i) and shows the resolved
	 * activity's label.
	 */
	private List<ResolveItemInfo> queryAllDefSet() {
		List<ResolveItemInfo> items = new ArrayList<ResolveItemInfo>();
		int num = mTitle.length;
		for (int i = 0; i < num; i++) {
			if (i == 0) {
				InputMethodInfo info = HelperUtils.getDefInputMethod(mContext);
				ResolveItemInfo item;
				if (info == null) {
					item = new ResolveItemInfo(mTitle[i], mRes
							.getDrawable(mIconIds[i]), mRes
							.getString(R.string.software_def_not_set));
				} else {
					item = new ResolveItemInfo(mTitle[i], mRes
							.getDrawable(mIconIds[i]), info.loadLabel(mPm)
							.toString());
				}
				items.add(item);
			} else {
				ResolveInfo ri = mPm.resolveActivity(
						DefMrgSoftIntent.getDefIntent(i),
						PackageManager.MATCH_DEFAULT_ONLY);
				// When no app handles the intent, or the resolution is in the "android" package,
				// no single app was picked, so the row shows "not set".
				if (ri == null || ri.activityInfo.packageName.equals("android")) {
					ResolveItemInfo item = new ResolveItemInfo(mTitle[i], mRes
							.getDrawable(mIconIds[i]), mRes
							.getString(R.string.software_def_not_set));
					items.add(item);
				} else if (ri != null && ri.activityInfo != null) {
					CharSequence label = ri.activityInfo.loadLabel(mPm);
					// Falls back to the package name so the row never shows an empty value when
					// the activity has no label.
					if (label == null) {
						label = ri.activityInfo.packageName;
					}
					ResolveItemInfo item = new ResolveItemInfo(mTitle[i], mRes
							.getDrawable(mIconIds[i]), label.toString());
					items.add(item);
				}
			}
		}
		return items;
	}

}
