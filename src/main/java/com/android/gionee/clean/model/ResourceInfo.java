/*
 * Static tables for the permissions the app tracks.
 */
package com.android.gionee.clean.model;

import com.android.gionee.clean.R;

public class ResourceInfo {

    /**
     * The three arrays each hold nine entries in matching order, so one index picks an icon, a
     * permission name and its group; for example index 1 gives icon_send_mms, SEND_SMS and
     * COST_MONEY. Adding or reordering an entry in one array needs the same change in the others.
     */
    public static final int[] ICON_PERMISSION = new int[] {
        R.drawable.icon_call_phone,
        R.drawable.icon_send_mms,
        R.drawable.icon_read_calllog,
        R.drawable.icon_read_mms,
        R.drawable.icon_read_contacts,
        R.drawable.icon_read_location,
        R.drawable.icon_read_phone,
        R.drawable.icon_read_soundrecord,
        R.drawable.icon_camera
    };

    public static final String[] NAME_PERMISSION = new String[] {
          "android.permission.CALL_PHONE",
          "android.permission.SEND_SMS",
          "android.permission.READ_CALL_LOG",
          "android.permission.READ_SMS",
          "android.permission.READ_CONTACTS",
          "android.permission.ACCESS_FINE_LOCATION",
          "android.permission.READ_PHONE_STATE",
          "android.permission.RECORD_AUDIO",
          "android.permission.CAMERA",
    };

    /**
     * Groups repeat because several permissions share one group, such as CALL_PHONE and SEND_SMS
     * under COST_MONEY.
     */
    public static final String[] NAME_GROUP_PERMISSION = new String[] {
        "android.permission-group.COST_MONEY",
        "android.permission-group.COST_MONEY",
        "android.permission-group.PERSONAL_INFO",
        "android.permission-group.MESSAGES",
        "android.permission-group.PERSONAL_INFO",
        "android.permission-group.LOCATION",
        "android.permission-group.PHONE_CALLS",
        "android.permission-group.HARDWARE_CONTROLS",
        "android.permission-group.HARDWARE_CONTROLS",
    };

}
