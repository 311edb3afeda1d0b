/*
 * Binds rows of ItemInfo with no extra per-row work, so each row keeps whatever the base adapter
 * puts in it.
 */
package com.android.gionee.clean.view;

import android.content.Context;
import android.view.View;

import com.android.gionee.clean.model.ItemInfo;

import java.util.List;

public class FuncListAdapter extends CompositeAdapter<ItemInfo> {

    public FuncListAdapter(Context context, List<ItemInfo> data) {
        super(context, data);
    }

    @Override
    protected void bindView(int pos, View view) {
        
    }

}
