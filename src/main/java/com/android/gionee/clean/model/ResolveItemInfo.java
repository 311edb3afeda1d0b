/*
 * List item built from a ResolveInfo. It takes its title and icon from the resolved activity
 * through the package manager, and uses a placeholder drawable when no icon loads.
 */
package com.android.gionee.clean.model;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.android.gionee.clean.R;

public class ResolveItemInfo extends ItemInfo {
    public ResolveInfo mResolveInfo;

    public ResolveItemInfo() {
    }

    public ResolveItemInfo(Context context, ResolveInfo info) {
        mResolveInfo = info;
        mTitle = loadLabel(context, info);
        mIcon = loadIcon(context, info);
    }

    public ResolveItemInfo(String title, Drawable drawable, String summary) {
        super(title, drawable, summary);
    }

    private String loadLabel(Context context, ResolveInfo info) {
        String label = info.activityInfo.loadLabel(context.getPackageManager()).toString();
        if (label == null) {
            label = info.activityInfo.packageName;
        }
        return label;
    }

    /**
     * Falls back to the same placeholder AppEntry uses for a package whose file is missing.
     */
    private Drawable loadIcon(Context context, ResolveInfo info) {
        Drawable icon = info.activityInfo.loadIcon(context.getPackageManager());
        if (icon == null) {
            icon = context.getResources()
                    .getDrawable(R.drawable.sym_app_on_sd_unavailable_icon);
        }
        return icon;
    }
}
