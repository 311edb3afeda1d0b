/*
 * Holds per-permission counts and the apps split into enabled and disabled lists.
 */
package com.android.gionee.clean.model;

import java.util.ArrayList;
import java.util.List;

public class PermissionInfo {
    private int[] mNumbersPmis;
    private List<AppInfo> mEnabled = new ArrayList<AppInfo>();
    private List<AppInfo> mDisabled = new ArrayList<AppInfo>();

    public int[] getNumbersPmis() {
        return mNumbersPmis;
    }

    public List<AppInfo> getEnabled() {
        return mEnabled;
    }

    public List<AppInfo> getDisabled() {
        return mDisabled;
    }

    public void setNumbersPmis(int[] nums) {
        mNumbersPmis = nums;
    }

    /**
     * Copies the given entries into the existing list, so the list returned by getEnabled stays
     * the same object and sees the new contents; a null argument throws.
     */
    public void setEnabled(List<AppInfo> data) {
            mEnabled.clear();
            mEnabled.addAll(data);
    }

    public void setDisabled(List<AppInfo> data) {
        mDisabled.clear();
        mDisabled.addAll(data);
    }
}
