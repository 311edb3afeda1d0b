/*
 * List item that carries one ResolveInfo in mBestMatch and a list of them in mAllMatch, besides
 * the inherited title, icon and summary.
 */
package com.android.gionee.clean.model;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class DefSoftItemInfo extends ItemInfo {

    public ResolveInfo mBestMatch;
    public List<ResolveInfo> mAllMatch;

    public DefSoftItemInfo(String title, Drawable drawable, String summary) {
        super(title, drawable, summary);
    }

    public DefSoftItemInfo() {

    }
}
