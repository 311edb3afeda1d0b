/*
 * Shows a radio button on each row and keeps at most one row marked as the default, tracked by
 * mDefPosition; checking a row stores its position and refreshes the list so every other row
 * redraws unchecked.
 */
package com.android.gionee.clean.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.android.gionee.clean.R;
import com.android.gionee.clean.model.ResolveItemInfo;

import java.util.List;

public class DefSoftSettingsAdapter extends CompositeAdapter<ResolveItemInfo> {
    /**
     * Position of the default row, or -1 when no row is chosen, so that no radio starts checked.
     */
    private int mDefPosition = -1;
    
    public DefSoftSettingsAdapter(Context context, List<ResolveItemInfo> data) {
        super(context, data);
    }
    
    public int getDefPosition() {
        return mDefPosition;
    }
    
    public void setDefPosition(int pos) {
        mDefPosition = pos;
    }

    @Override
    protected void bindView(final int pos, View view) {
        RadioButton rb = (RadioButton) view.findViewById(R.id.radio);
        rb.setVisibility(View.VISIBLE);
        
        // Cleared before setChecked so that a reused row view does not fire the listener left from
        // its previous position and overwrite mDefPosition.
        rb.setOnCheckedChangeListener(null);
        
        Log.d("GN_OneClean", "mDefPosition: " + mDefPosition + ", position: " + pos);
        if (mDefPosition == pos) {
            rb.setChecked(true);
        } else {
            rb.setChecked(false);
        }
        
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton rb, boolean isChecked) {
                if (isChecked) { 
                    mDefPosition = pos;
                    // Rebinds all rows; for example, checking row 2 while row 0 was the default
                    // redraws row 0 unchecked.
                    notifyDataSetChanged();
                }
            }
        });
    }

}
