/*
 * Binds list rows of ItemInfo by showing each row's indicator image, choosing a black or white
 * drawable from the current theme.
 */
package com.android.gionee.clean.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.android.gionee.clean.R;
import com.android.gionee.clean.model.ItemInfo;
import com.android.gionee.clean.utils.ThemeUtil;

import java.util.List;

public class MainUiListAdapter extends CompositeAdapter<ItemInfo> {

    /**
     * Kept so bindView can look up the theme each time a row is bound.
     */
    private Context mContext;
    
    public MainUiListAdapter(Context context, List<? extends ItemInfo> data) {
        super(context, data);
        mContext = context;
    }

    @Override
    protected void bindView(int pos, View view) {
        ImageView iv = (ImageView) view.findViewById(R.id.indicator);
        // Any theme type other than this exact string gets the white indicator.
        if (ThemeUtil.getThemeType(mContext).equals("DARKTHEME")) {
            iv.setImageResource(R.drawable.indicator_black);
        } else {
            iv.setImageResource(R.drawable.indicator_white);
        }
        iv.setVisibility(View.VISIBLE);
    }
}
