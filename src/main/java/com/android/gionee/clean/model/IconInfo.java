/*
 * Set of layout measurements for an icon cell: cell height and width, icon height and width, title
 * text size and a spacing height. All are fixed by the constructor and only read through getters.
 */
package com.android.gionee.clean.model;

public class IconInfo {
    private int mCellHeight;
    private int mCellWidth;
    private int mIconHeight;
    private int mIconWidth;
    private float mTitleSize;
    private int mSpaceHeight;

    /**
     * Arguments come height before width, for the cell and for the icon.
     */
    public  IconInfo(int cellheight, int cellwidth, int iconheight, int iconwidth, float titlesize, int spaceheight) {
        mCellHeight = cellheight;
        mCellWidth = cellwidth;
        mIconHeight = iconheight;
        mIconWidth = iconwidth;
        mTitleSize = titlesize;
        mSpaceHeight = spaceheight;
    }

    public int getCellHeight() {
        return mCellHeight;
    }

    public int getCellWidth() {
        return mCellWidth;
    }

    public int getIconHeight() {
        return mIconHeight;
    }

    public int getIconWidth() {
        return mIconWidth;
    }

    public float getTitleSize() {
        return mTitleSize;
    }

    public int getSpaceHeight() {
        return mSpaceHeight;
    }
}
