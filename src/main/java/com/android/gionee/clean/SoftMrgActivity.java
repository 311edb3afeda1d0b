/*
 * Shows a software-management menu of three entries and opens MoveAppActivity, RemoveMrgActivity
 * or DefSoftWareActivity on tap. getAdapter builds the rows from the title and icon arrays set in
 * onCreate, dropping the first row when the device lacks SD card support. onItemClick shifts the
 * tapped position back so that it still matches the fixed constants.
 */
package com.android.gionee.clean;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.gionee.clean.model.ItemInfo;
import com.android.gionee.clean.utils.HelperUtils;
import com.android.gionee.clean.view.CompositeAdapter;
import com.android.gionee.clean.view.FuncListAdapter;

public class SoftMrgActivity extends ListActivity<ItemInfo> {
	
	/**
	 * Positions in the full, unshifted list; they follow the order of the title and icon arrays.
	 */
	private final int mMoveAppActivity = 0;
	private final int mInstalledAppActivity = 1;
	private final int mDefSoftWareActivity = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both arrays are filled before super.onCreate, and getAdapter pairs them by index, so the
		// icon array needs at least as many entries as the title array.
		mTitle = this.getResources().getStringArray(R.array.ui_software_mrg);
        mResIds = new int[] { R.drawable.icon_software_move,
                              R.drawable.icon_software_remove,
                              R.drawable.icon_def_soft_settings };
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = new Intent();
		// without SD card support the first item is removed, so shift the position
		if (HelperUtils.isNotSupportSDCard()) {
			position ++;
		}
		// For example, without SD card support a tap on row 0 becomes position 1 and opens
		// RemoveMrgActivity.
		switch (position) {
		case mMoveAppActivity:
			intent.setClass(SoftMrgActivity.this, MoveAppActivity.class);
			break;
		case mInstalledAppActivity:
			// When the helper counts no third-party apps, shows a toast and returns without
			// starting anything.
			if (HelperUtils.getSumThirdApp(SoftMrgActivity.this) <= 0) {
		        Toast.makeText(SoftMrgActivity.this,
		                       this.getResources().getString(R.string.text_toast_no_third_app),
		                       Toast.LENGTH_SHORT).show();
		        return;
		    }
			intent.setClass(SoftMrgActivity.this, RemoveMrgActivity.class);
			break;
		case mDefSoftWareActivity:
			intent.setClass(SoftMrgActivity.this, DefSoftWareActivity.class);
			break;
		default:
			break;
		}

		startActivity(intent);
	}

	@Override
	protected int getTitleId() {
		return R.string.software_manager;
	}

	@Override
	protected boolean getHasBackOption() {
		return true;

	}

	@Override
	protected CompositeAdapter<? extends ItemInfo> getAdapter() {
	    ItemInfo itemInfo;

	    // Appends one row per title to mData as it stands, with the icon at the same index and
	    // null as the third argument.
	    for (int i = 0; i < mTitle.length; i++) {
	    	itemInfo = new ItemInfo(mTitle[i],
	                                this.getResources().getDrawable(mResIds[i]), null);
	        mData.add(itemInfo);
	    }
	    // Removing row 0 here is what makes onItemClick add one to the tapped position.
	    if (HelperUtils.isNotSupportSDCard()) {
	    	mData.remove(0);
	    }
	    mAdapter = new FuncListAdapter(SoftMrgActivity.this, mData);
	    return mAdapter;

	}
}
