/*
 * Plain holder pairing an application's display name and icon with its package name.
 */
package com.android.gionee.clean.model;

import android.graphics.drawable.Drawable;

public class Packages {

    public Drawable mIcon;
    public CharSequence mName;
    public String mPackageName;

    public Packages(CharSequence name, Drawable icon, String packageName) {
        mIcon = icon;
        mName = name;
        mPackageName = packageName;
    }

}
