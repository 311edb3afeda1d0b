/*
 * Loads the installed applications that pass the third-party filter, wrapping each as an AppInfo
 * in the order HelperUtils.getApplicationInfo returns them. deliverResult then decides whether the
 * new list replaces the one already held.
 */
package com.android.gionee.clean.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.android.gionee.clean.model.AppInfo;
import com.android.gionee.clean.utils.AppFilterUtil;
import com.android.gionee.clean.utils.HelperUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PkgMrgLoader extends BaseLoader<List<AppInfo>> {

	private Map<String, AppInfo> mAppMap = new HashMap<String, AppInfo>();
	private List<AppInfo> mAppInfos;
	private static final String TAG = "PkgMrgLoader-->";

	public PkgMrgLoader(Context context) {
		super(context);
	}

	@Override
	public List<AppInfo> loadInBackground() {
		Log.d("GN_OneClean", TAG + "loadInBackground");
		List<ApplicationInfo> mApplications = HelperUtils
				.getApplicationInfo(mContext);
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		for (int i = 0; i < mApplications.size(); i++) {
			ApplicationInfo info = mApplications.get(i);
			if (AppFilterUtil.THIRD_PARTY_FILTER.filterApp(info)) {
				appInfos.add(new AppInfo(mContext, info));
			}
		}
		return appInfos;
	}

	/**
	 * Replaces the held list only when none is held yet or the new list has a different size; a
	 * result of equal size is dropped and the earlier list is delivered again, so a change that
	 * keeps the app count the same does not reach the caller.
	 */
	@Override
	public void deliverResult(List<AppInfo> data) {
		Log.d("GN_OneClean", TAG + "deliverResult");
		if (mAppInfos == null) {
			Log.d("GN_OneClean", TAG + "deliverResult: mAppInfos is null");
			mAppInfos = data;
		} else if (mAppInfos.size() != data.size()) {
			mAppInfos = data;
		}
		super.deliverResult(mAppInfos);
	}
}
