/*
 * Adapts two lists of apps into a two-group expandable list, where each app row has a checkbox and
 * each group header has a select-all checkbox. Row checkbox state is read from two private
 * preference files: running_apps for group 0 and whitelist for group 1. The per-group sets in
 * mSelectedItems drive the header counts and the count reported to the listener. Row and header
 * handlers move an app between the two groups' sets and preference files, then call
 * notifyDataSetChanged, which reports group 0's selected count and redraws. Expand and collapse
 * callbacks flip flags that getGroupView reads to show or hide each header's summary line.
 */
package com.android.gionee.clean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gionee.clean.model.AppEntry;
import com.android.gionee.clean.utils.CleanUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RunningProExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * The list passed to the constructor is kept by reference, so changes the caller makes to it
     * show on the next redraw; position 0 is the group backed by running_apps and position 1 the
     * group backed by whitelist.
     */
    private final List<ArrayList<AppEntry>> mGroups;
    /**
     * Callback fired from notifyDataSetChanged with the number of apps in group 0's selected set.
     */
    public interface DataChangeSelectedListener {
        public void onDataChanged(int count);
    }
    /**
     * Optional; while null, no count is reported.
     */
    DataChangeSelectedListener mDataChangeSelectedListener;
    /**
     * Keyed by group position (0 or 1). Both sets exist from the start, because checking an app
     * in one group reads and changes the other group's set.
     */
    public SparseArray<HashSet<AppEntry>> mSelectedItems = new SparseArray<HashSet<AppEntry>>();
    private LayoutInflater mInflater;
    private Context mContext;
    private Resources mResources;
    /**
     * Plain group names, rebuilt on each notifyDataSetChanged; getGroupView appends the selection
     * count to them.
     */
    private String[] mGroupName;
    private CleanUtil mCleanUtil;
    /**
     * Track whether group 0 and group 1 are expanded; set by onGroupExpanded and onGroupCollapsed
     * and read by getGroupView.
     */
    private boolean mShowTitle1 = false;
    private boolean mShowTitle2 = false;
    /**
     * Editors are created once and reused; every write below is followed by commit, so each change
     * is written synchronously before the handler goes on.
     */
    private Editor mEditorRuning;
    /**
     * Holds a boolean per package name; a missing key counts as checked for group 0 rows.
     */
    private SharedPreferences mRunningPre;
    private Editor mEditorWhite;
    /**
     * Holds a boolean per package name plus a lastselected string naming the package most recently
     * marked; a missing key counts as unchecked for group 1 rows.
     */
    private SharedPreferences mWhitePre;

    /**
     * The selected sets start empty, so the header counts stay at zero until rows are toggled or
     * updateSelectedItems supplies sets, even while rows show as checked from preferences.
     */
    public RunningProExpandableListAdapter(Context context, ArrayList<ArrayList<AppEntry>> data) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mGroups = data;
        mResources = mContext.getResources();
        mCleanUtil = new CleanUtil(mContext);
        mGroupName = new String[] {
                mResources.getString(R.string.title_group1_expandle_list_process),
                mResources.getString(R.string.title_group2_expandle_list_process)
        };
        mRunningPre = mContext.getSharedPreferences("running_apps",
                Context.MODE_PRIVATE);
        mEditorRuning = mRunningPre.edit();
        mWhitePre = mContext.getSharedPreferences("whitelist",
                Context.MODE_PRIVATE);
        mEditorWhite = mWhitePre.edit();
        mSelectedItems.put(0, new HashSet<AppEntry>());
        mSelectedItems.put(1, new HashSet<AppEntry>());
    }


    /**
     * Returns package names from group 0's set only, in HashSet iteration order, which is not
     * defined.
     */
    public ArrayList<String> getSelectedItems(){
        ArrayList<String> pkgNames = new ArrayList<String>();
        if(mSelectedItems.get(0) != null){
            for(AppEntry app : mSelectedItems.get(0)){
                pkgNames.add(app.mInfo.packageName);
            }
        }
        return pkgNames;
    }

    @Override
    public void notifyDataSetChanged() {
        mGroupName = new String[] {
                mResources.getString(R.string.title_group1_expandle_list_process),
                mResources.getString(R.string.title_group2_expandle_list_process)
        };
        if(mDataChangeSelectedListener != null){
            if(mSelectedItems.size() > 0 && mSelectedItems.get(0) != null){
                mDataChangeSelectedListener.onDataChanged(mSelectedItems.get(0).size());
            }
        }
        super.notifyDataSetChanged();
    }

    public void setDataChangeSelectedListener(DataChangeSelectedListener listener){
        mDataChangeSelectedListener = listener;
    }

    /**
     * Replaces the sets by reference and redraws; the row and header handlers then read and change
     * the passed array itself.
     */
    public void updateSelectedItems(SparseArray<HashSet<AppEntry>> data){
        mSelectedItems = data;
        notifyDataSetChanged();
    }

    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Binds one app row: label, run size and icon, then the checkbox state from preferences rather
     * than from mSelectedItems.
     */
    public View getChildView(final int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_child_layout_process_clean, null);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.app_icon);
        TextView name = (TextView) convertView.findViewById(R.id.app_name);
        TextView size = (TextView) convertView.findViewById(R.id.app_size);
        CheckBox select = (CheckBox) convertView.findViewById(R.id.chbitem);
        final ArrayList<AppEntry> mChilds = mGroups.get(groupPosition);
        if (mChilds != null) {
            final AppEntry child = mChilds.get(childPosition);
            if (child != null) {
                name.setText(child.mLabel);
                size.setText(child.mRunSizeStr);
                icon.setImageDrawable(child.mIcon);

                // Detaches any listener left on a recycled view first, so setting the stored state
                // below does not run the old row's handler, write preferences or re-notify.
                select.setOnCheckedChangeListener(null);
                if (groupPosition == 0) {
                    // Group 0 defaults to checked when the package has no stored value, while
                    // group 1 defaults to unchecked.
                    if (mRunningPre.getBoolean(child.mInfo.packageName, true)) {
                        select.setChecked(true);
                    } else {
                        select.setChecked(false);
                    }
                } else if (groupPosition == 1) {
                    if (mWhitePre.getBoolean(child.mInfo.packageName, false)) {
                        select.setChecked(true);
                    } else {
                        select.setChecked(false);
                    }
                }
            }
            // Checking in group 1 takes the app out of group 0's set, stores false for it in
            // running_apps, then stores true in whitelist and records it as lastselected. Checking
            // in group 0 does the reverse: it drops the app from group 1's set and the whitelist
            // file and stores true in running_apps.
            select.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Creates the set if it is absent, so a toggle always has somewhere to record.
                    HashSet<AppEntry> groupItemSet = mSelectedItems.get(groupPosition);
                    if (groupItemSet == null) {
                        groupItemSet = new HashSet<AppEntry>(3);
                        mSelectedItems.put(groupPosition, groupItemSet);
                    }

                    if (isChecked) {
                        groupItemSet.add(child);
                        if (groupPosition == 1) {
                            if (mSelectedItems.get(0).contains(child)) {
                                mSelectedItems.get(0).remove(child);
                                mEditorRuning.putBoolean(child.mInfo.packageName,false);
                                mEditorRuning.commit();
                            }
                            mEditorWhite.putBoolean(child.mInfo.packageName,true);
                            mEditorWhite.putString("lastselected", child.mInfo.packageName);
                            mEditorWhite.commit();
                        }
                        if (groupPosition == 0) {
                            if (mSelectedItems.get(1).contains(child)) {
                                mSelectedItems.get(1).remove(child);
                                mEditorWhite.remove(child.mInfo.packageName);
                                mEditorWhite.commit();
                            }
                            mEditorRuning.putBoolean(child.mInfo.packageName,true);
                            mEditorRuning.commit();
                        }
                    } else {
                        // Unchecking hands the app to the other group, but only if the other
                        // group's list contains it. For example, an app listed in both groups and
                        // unchecked in group 0 is added to group 1's set and written as true in
                        // whitelist, while running_apps stores false. Unchecking in group 1
                        // removes the whitelist key either way.
                        groupItemSet.remove(child);
                        if (groupPosition == 1) {
                            if (mGroups.get(0).contains(child)) {
                                mSelectedItems.get(0).add(child);
                                mEditorRuning.putBoolean(child.mInfo.packageName,true);
                                mEditorRuning.commit();
                            }
                            mEditorWhite.remove(child.mInfo.packageName);
                            mEditorWhite.commit();
                        }
                        if (groupPosition == 0) {
                            if (mGroups.get(1).contains(child)) {
                                mSelectedItems.get(1).add(child);
                                mEditorWhite.putBoolean(child.mInfo.packageName,true);
                                mEditorWhite.putString("lastselected", child.mInfo.packageName);
                                mEditorWhite.commit();
                            }
                            mEditorRuning.putBoolean(child.mInfo.packageName,false);
                            mEditorRuning.commit();
                        }
                    }
                    // Redraws so both headers' counts and select-all boxes, and the other group's
                    // row for the same app, reflect the change.
                    notifyDataSetChanged();
                }
            });
            select.setTag(R.id.child_tag, child);
            select.setTag(R.id.group_tag, groupPosition);
        }
        return convertView;
    }
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    public int getGroupCount() {
        return mGroups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Binds a group header: a summary title, the name with a selected/total count, the expand
     * indicator and a select-all box.
     */
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_group_expandable_adapter, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.group);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chball);
        TextView groupTitle = (TextView) convertView.findViewById(R.id.title_group_pro_clean);
        LinearLayout mLinearLayout = (LinearLayout)convertView.findViewById(R.id.layout_title_group_pro_clean);
        ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);

        final ArrayList<AppEntry> mChilds = mGroups.get(groupPosition);
        if (mChilds != null) {
            if (groupPosition == 0) {
                // Group 0's summary shows its app count and the free memory reported by CleanUtil,
                // turned into a readable size string by Formatter.
                groupTitle.setText(mResources.getString(
                        R.string.summary_title_group1_expandle_list_process,
                        getChildrenCount(groupPosition),
                        Formatter.formatFileSize(mContext, mCleanUtil.getAvailMem())));
                // The summary row is visible only while the group is expanded, paired with the
                // matching open or closed indicator.
                if (mShowTitle1) {
                    mLinearLayout.setVisibility(View.VISIBLE);
                    indicator.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gn_ic_expand_open));
                } else {
                    mLinearLayout.setVisibility(View.GONE);
                    indicator.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gn_ic_expand_close));
                }
            } else if (groupPosition == 1) {
                groupTitle.setText(mResources.getString(R.string.title_group2_pro_clean));
                if (mShowTitle2) {
                    mLinearLayout.setVisibility(View.VISIBLE);
                    indicator.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gn_ic_expand_open));
                } else {
                    mLinearLayout.setVisibility(View.GONE);
                    indicator.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gn_ic_expand_close));
                }
            }
            textView.setText(mGroupName[groupPosition]);

            boolean isAllChecked = true;
            if (mChilds != null) {
                HashSet<AppEntry> groupItemSet = mSelectedItems.get(groupPosition);
                int selectCount = 0;
                if (groupItemSet != null) {
                    selectCount = groupItemSet.size();
                }
                // For example, 2 apps in the set out of 5 in the list gives the group name
                // followed by (2/5).
                textView.setText(mGroupName[groupPosition]
                        + "(" + selectCount + "/" + mChilds.size() + ")");
                ArrayList<AppEntry> groupItems = mGroups.get(groupPosition);
                // Select-all shows as checked only if the group is non-empty and every listed app
                // is in the set; an empty group shows unchecked.
                if (groupItems == null || groupItems.size() == 0) {
                    isAllChecked = false;
                } else {
                    for (AppEntry item : groupItems) {
                        if (groupItemSet != null && groupItemSet.contains(item)) {
                            continue;
                        }
                        isAllChecked = false;
                    }
                }
            }
            // Detached before setChecked for the same reason as in the rows, so redrawing a header
            // does not select or clear the whole group.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(isAllChecked);

            // Applies the row logic to every app in the group, committing per app, followed by a
            // single notifyDataSetChanged. Checking moves each app into this group's set and
            // preferences and out of the other group's. Unchecking hands each app to the other
            // group when it is listed there.
            checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    HashSet<AppEntry> groupItem = mSelectedItems.get(groupPosition);
                    if (groupItem == null) {
                        groupItem = new HashSet<AppEntry>(3);
                        mSelectedItems.put(groupPosition, groupItem);
                    }

                    if (isChecked) {
                        for (AppEntry app : mChilds) {
                            groupItem.add(app);
                            if (groupPosition == 1) {
                                if (mSelectedItems.get(0).contains(app)) {
                                    mSelectedItems.get(0).remove(app);
                                    mEditorRuning.putBoolean(app.mInfo.packageName,false);
                                    mEditorRuning.commit();
                                }
                                mEditorWhite.putBoolean(app.mInfo.packageName,true);
                                mEditorWhite.putString("lastselected", app.mInfo.packageName);
                                mEditorWhite.commit();
                            }
                            if (groupPosition == 0) {
                                if (mSelectedItems.get(1).contains(app)) {
                                    mSelectedItems.get(1).remove(app);
                                    mEditorWhite.remove(app.mInfo.packageName);
                                    mEditorWhite.commit();
                                }
                                mEditorRuning.putBoolean(app.mInfo.packageName,true);
                                mEditorRuning.commit();
                            }
                        }
                    } else {
                        for (AppEntry app : mChilds) {
                            groupItem.remove(app);
                            if (groupPosition == 1) {
                                if (mGroups.get(0).contains(app)) {
                                    mSelectedItems.get(0).add(app);
                                    mEditorRuning.putBoolean(app.mInfo.packageName,true);
                                    mEditorRuning.commit();
                                }
                                mEditorWhite.remove(app.mInfo.packageName);
                                mEditorWhite.commit();
                            }
                            if (groupPosition == 0) {
                                if (mGroups.get(1).contains(app)) {
                                    mSelectedItems.get(1).add(app);
                                    mEditorWhite.putBoolean(app.mInfo.packageName,true);
                                    mEditorWhite.putString("lastselected", app.mInfo.packageName);
                                    mEditorWhite.commit();
                                }
                                mEditorRuning.putBoolean(app.mInfo.packageName,false);
                                mEditorRuning.commit();
                            }
                        }
                    }
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Records the expansion so the next getGroupView shows the summary line; positions other than
     * 0 and 1 are only passed on.
     */
    public void onGroupExpanded(int groupPosition) {
        if (groupPosition == 0) {
            mShowTitle1 = true;
        } else if (groupPosition == 1) {
            mShowTitle2 = true;
        }
        super.onGroupExpanded(groupPosition);
    }

    public void onGroupCollapsed(int groupPosition) {
        if (groupPosition == 0) {
            mShowTitle1 = false;
        } else if (groupPosition == 1) {
            mShowTitle2 = false;
        }
        super.onGroupCollapsed(groupPosition);
    }
}
