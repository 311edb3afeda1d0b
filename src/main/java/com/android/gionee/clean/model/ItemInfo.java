/*
 * Base list item with a public, settable title, summary and icon; ResolveItemInfo and
 * DefSoftItemInfo extend it.
 */
package com.android.gionee.clean.model;

import android.graphics.drawable.Drawable;

public class ItemInfo {
    public String mTitle;
    public String mSummary;
    public Drawable mIcon;

    /**
     * Leaves every field null for subclasses that fill them later.
     */
    public ItemInfo() {
    }

    public ItemInfo(String title, Drawable drawable, String summary) {
        mSummary = summary;
        mTitle = title;
        mIcon = drawable;
    }

    public void setDrawable(Drawable drawable) {
        mIcon = drawable;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }
}
