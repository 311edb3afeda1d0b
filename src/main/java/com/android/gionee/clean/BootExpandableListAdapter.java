/*
 * Backs a two-group expandable list of apps that own startup components. Group 0 holds apps
 * allowed to start at boot and shows their switch on; group 1 holds limited apps and shows the
 * switch off. Flipping a switch enables or disables every component named in the entry's mCompName
 * through the PackageManager and logs a statistics event. The outer list is held by reference, so
 * the owning activity can refill it and call notifyDataSetChanged. Toggling a switch does not move
 * an entry between groups until that refill happens.
 */
package com.android.gionee.clean;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.gionee.clean.model.AppEntry;
import com.android.gionee.clean.utils.StatisticsUtil;

import java.util.ArrayList;

public class BootExpandableListAdapter extends BaseExpandableListAdapter {
	private PackageManager mPm;
	private String[] mGroupsName;
	private Context mContext;
	private Resources mResources;
	private ArrayList<ArrayList<AppEntry>> mData;
	private LayoutInflater mInflater;

	public BootExpandableListAdapter(Context context, ArrayList<ArrayList<AppEntry>> data) {
		mContext = context;
		mResources = context.getResources();
		mData = data;
		mInflater = LayoutInflater.from(context);
		// Group titles are indexed by group position, so mData must hold at most two groups.
		mGroupsName = new String[] { mResources.getString(R.string.title_group1_expandle_list_boot),
		        mResources.getString(R.string.title_group2_expandle_list_boot) };
		mPm = mContext.getPackageManager();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are child positions, unique only within a group, which is why hasStableIds returns
		// false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
	        ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_expandable_boot_opt, null);
			viewHolder = new ViewHolder();
			viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.app_icon);
			viewHolder.mName = (TextView) convertView.findViewById(R.id.app_name);
			viewHolder.mSwitchBtn = (Switch) convertView.findViewById(R.id.switch_btn);
			viewHolder.mEmpty = (LinearLayout) convertView.findViewById(R.id.empty);
			viewHolder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.group_child_layout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ArrayList<AppEntry> items = mData.get(groupPosition);
		if (items != null) {
			final AppEntry entry = items.get(childPosition);
			// A group-0 entry for this app's own package is the placeholder used when nothing is
			// allowed, so the row shows the empty layout instead of an app.
			if (entry != null && groupPosition == 0 && entry.mInfo.packageName.equals("com.android.gionee.clean")) {
				viewHolder.mEmpty.setVisibility(View.VISIBLE);
				viewHolder.mRelativeLayout.setVisibility(View.GONE);
			} else {
				if (entry != null && entry.mInfo != null) {
					viewHolder.mEmpty.setVisibility(View.GONE);
					viewHolder.mRelativeLayout.setVisibility(View.VISIBLE);
					viewHolder.mIcon.setImageDrawable(entry.mIcon);
					viewHolder.mName.setText(entry.mLabel);
					// The old listener is removed before setChecked so that, on a recycled row,
					// setting the state does not fire the previous entry's toggle and change its
					// components.
					viewHolder.mSwitchBtn.setOnCheckedChangeListener(null);
					// The checked state comes from the group, not from the PackageManager: group 0
					// is on, group 1 is off.
					if (groupPosition == 0) {
						viewHolder.mSwitchBtn.setChecked(true);
					} else {
						viewHolder.mSwitchBtn.setChecked(false);
					}
					viewHolder.mSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								setAllowBootApps(entry);
							} else {
								setLimitedBootApps(entry);
							}
						}
					});
				}
			}
		}
		return convertView;
	}

	class ViewHolder {
		ImageView mIcon;
		TextView mName;
		Switch mSwitchBtn;
		LinearLayout mEmpty;
		RelativeLayout mRelativeLayout;
	}

	/**
	 * Enables each listed component of the package; the flags value 0 leaves out DONT_KILL_APP. An
	 * entry with no components does nothing and logs nothing.
	 */
	private void setAllowBootApps(AppEntry entry) {
		if (entry.mCompName.size() > 0) {
			for (String name : entry.mCompName) {
				ComponentName mComponentName = new ComponentName(entry.mInfo.packageName, name);
				mPm.setComponentEnabledSetting(mComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
			}
			StatisticsUtil.writeMessageByIntent(mContext, "E3", null);
		}
	}

	/**
	 * Mirror of setAllowBootApps that disables the components and logs "E2" instead of "E3".
	 */
	private void setLimitedBootApps(AppEntry entry) {
		if (entry.mCompName.size() > 0) {
			for (String name : entry.mCompName) {
				ComponentName mComponentName = new ComponentName(entry.mInfo.packageName, name);
				mPm.setComponentEnabledSetting(mComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
			}
			StatisticsUtil.writeMessageByIntent(mContext, "E2", null);
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_group_boot_opt, null);
		}
		TextView groupName = (TextView) convertView.findViewById(R.id.group);
		// A lone entry for this app itself is only a placeholder and is not counted
		if (groupPosition == 0 && mData.get(groupPosition).size() == 1) {
			if (mData.get(groupPosition).get(0).mInfo.packageName.equals("com.android.gionee.clean")) {
				// For example, a group 0 holding only the placeholder shows its name followed by
				// "(0)".
				groupName.setText(mGroupsName[groupPosition] + "(" + (mData.get(groupPosition).size() - 1) + ")");
			} else {
				groupName.setText(mGroupsName[groupPosition] + "(" + mData.get(groupPosition).size() + ")");
			}
		} else {
			groupName.setText(mGroupsName[groupPosition] + "(" + mData.get(groupPosition).size() + ")");
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable; the switch is the only interaction.
		return false;
	}

}
