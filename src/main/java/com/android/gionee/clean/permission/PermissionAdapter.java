/*
 * Shows one permission, chosen by mIndexPermission, as an expandable list with one group per
 * permission state. Group views show a title and the group's size. Child rows show an icon, a name
 * and a switch whose position follows the group. Turning a switch calls Permissions.setPermission
 * for that app and permission; the adapter itself never changes mGroups.
 */
package com.android.gionee.clean.permission;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.gionee.clean.R;
import com.android.gionee.clean.model.Packages;

import java.util.ArrayList;

/**
 * Group 0 holds the apps allowed the permission, group 1 those denied it. A row's switch writes the
 * choice through Permissions.setPermission, which moves the app to the other group.
 */
public class PermissionAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<ArrayList<Packages>> mGroups;
    private int mIndexPermission;
    /**
     * There are two titles, indexed by group position, so mGroups is expected to hold exactly the
     * allowed list and the denied list, in that order.
     */
    private String[] mGroupName;

    public PermissionAdapter(Context context, ArrayList<ArrayList<Packages>> groups, int indexPermission) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mGroups = groups;
        mIndexPermission = indexPermission;
        mGroupName = new String[] {
                context.getString(R.string.switch_on), context.getString(R.string.switch_off)
        };
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions and hasStableIds is false, so the list does not rely on ids once the
        // groups change.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Recycled group views are reused, and the title is rewritten on every call with the child
        // count appended, e.g. the title followed by (3) for three apps.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.group_layout_permission, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.group)).setText(mGroupName[groupPosition] + "("
                + getChildrenCount(groupPosition) + ")");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.permission_adapter_layout, parent, false);
        }
        // Final so that the listener below acts on the app of this binding.
        final Packages pkg = mGroups.get(groupPosition).get(childPosition);
        ((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(pkg.mIcon);
        ((TextView) convertView.findViewById(R.id.app_name)).setText(pkg.mName);
        Switch switchBtn = (Switch) convertView.findViewById(R.id.switch_btn);
        // Cleared first, so restoring a recycled row does not write the previous app's choice.
        switchBtn.setOnCheckedChangeListener(null);
        // Checked means allowed: rows in group 0 start on and rows in group 1 start off.
        switchBtn.setChecked(groupPosition == 0);
        // Attached only after setChecked, so only a user's toggle reaches setPermission.
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes through the shared Permissions instance and passes the new switch
                // position as the choice.
                Permissions.getInstance(mContext).setPermission(pkg, mIndexPermission, isChecked);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows cannot be selected; input goes through the switch alone.
        return false;
    }
}
