/*
 * Counts or lists third-party applications by the state of their permissions. loadInBackground
 * narrows the installed applications to third-party ones. With a negative id it counts, for each
 * entry of ResourceInfo.NAME_PERMISSION, the apps granted that permission and not marked disabled.
 * Otherwise it splits the apps granted permission mId into enabled and disabled lists. An app
 * counts as disabled when the provider at URI returns a row for its package and permission with
 * status 0.
 */
package com.android.gionee.clean.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.gionee.clean.model.AppInfo;
import com.android.gionee.clean.model.PermissionInfo;
import com.android.gionee.clean.model.ResourceInfo;
import com.android.gionee.clean.utils.AppFilterUtil;
import com.android.gionee.clean.utils.HelperUtils;

import java.util.ArrayList;
import java.util.List;

public class PmisMrgLoader extends BaseLoader<PermissionInfo> {
	public static final String URI = "content://com.gionee.settings.PermissionProvider/permissions";

	/**
	 * Negative requests per-permission counts; otherwise an index into
	 * ResourceInfo.NAME_PERMISSION.
	 */
	private int mId;

	public PmisMrgLoader(Context context, int id) {
		super(context);
		mId = id;
	}

	@Override
	public PermissionInfo loadInBackground() {
		List<ApplicationInfo> applications = HelperUtils
				.getApplicationInfo(mContext);
		// Removing in place shifts later items down, so i is stepped back to check the element
		// that moved into slot i.
		for (int i = 0; i < applications.size(); i++) {
			if (AppFilterUtil.THIRD_PARTY_FILTER
					.filterApp(applications.get(i)) == false) {
				applications.remove(i);
				i--;
			}
		}
		ContentResolver cr = mContext.getContentResolver();
		return mId < 0 ? queryNums(cr, applications) : queryDetail(cr,
				applications, mId);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
		super.onStartLoading();
	}

	/**
	 * Only apps that hold the granted permission appear in either list; an app is disabled if the
	 * provider returns any matching status-0 row, and enabled otherwise.
	 */
	private PermissionInfo queryDetail(ContentResolver cr,
			List<ApplicationInfo> applications, int id) {
		PermissionInfo pmisInfo = new PermissionInfo();
		List<AppInfo> enabled = new ArrayList<AppInfo>();
		List<AppInfo> disabled = new ArrayList<AppInfo>();
		for (int i = 0; i < applications.size(); i++) {
			ApplicationInfo info = applications.get(i);
			if (mPm.checkPermission(ResourceInfo.NAME_PERMISSION[id],
					info.packageName) == PackageManager.PERMISSION_GRANTED) {
				Cursor queryResult = cr.query(Uri.parse(URI),
						new String[] { "status" },
						"packagename = ? and permission = ? and status = ?",
						new String[] { info.packageName,
								ResourceInfo.NAME_PERMISSION[id], "0" }, null);
				if (queryResult.getCount() > 0) {
					disabled.add(new AppInfo(mContext, info));
				} else {
					enabled.add(new AppInfo(mContext, info));
				}
				queryResult.close();
			}
		}
		pmisInfo.setEnabled(enabled);
		pmisInfo.setDisabled(disabled);
		return pmisInfo;
	}

	/**
	 * nums[j] counts the apps granted permission j that have no status-0 row; e.g. three apps
	 * granted it, one of them with such a row, gives 2. One provider query is made per granted app
	 * per permission.
	 */
	private PermissionInfo queryNums(ContentResolver cr,
			List<ApplicationInfo> applications) {
		PermissionInfo info = new PermissionInfo();
		int num = 0;
		int[] nums = new int[ResourceInfo.NAME_PERMISSION.length];
		for (int j = 0; j < ResourceInfo.NAME_PERMISSION.length; j++) {
			num = 0;
			for (int i = 0; i < applications.size(); i++) {
				ApplicationInfo app = applications.get(i);
				if (mPm.checkPermission(ResourceInfo.NAME_PERMISSION[j],
						app.packageName) == PackageManager.PERMISSION_GRANTED) {
					Cursor queryResult = cr.query(Uri.parse(URI),
							new String[] { "status" },
							"packagename = ? and permission = ? and status = ?",
							new String[] { app.packageName,
									ResourceInfo.NAME_PERMISSION[j], "0" },
							null);
					Log.v("GN_OneClean", "Permissions--> has permission and queryResult is "
									+ queryResult.getCount());
					if (queryResult.getCount() <= 0) {
						num++;
					}
					queryResult.close();
				}
			}
			nums[j] = num;
		}
		info.setNumbersPmis(nums);
		return info;
	}
}
