/*
 * Shows the privacy permission categories as a list built by the ListActivity base, one row per
 * title with the matching icon, and fills each row's summary from a PermissionInfo delivered by
 * PmisMrgLoader. onCreate sets mTitle and mResIds, which getAdapter reads, before calling
 * super.onCreate, then starts the loader with id -1. onLoadFinished writes the summaries and
 * notifies the adapter, and row clicks do nothing.
 */
package com.android.gionee.clean;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.gionee.clean.loader.PmisMrgLoader;
import com.android.gionee.clean.model.ItemInfo;
import com.android.gionee.clean.model.PermissionInfo;
import com.android.gionee.clean.model.ResourceInfo;
import com.android.gionee.clean.view.CompositeAdapter;
import com.android.gionee.clean.view.FuncListAdapter;

public class PmisMrgActivity extends ListActivity<ItemInfo> implements LoaderManager.LoaderCallbacks<PermissionInfo> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mTitle = getResources().getStringArray(R.array.ui_privacy_policy);
        mResIds = ResourceInfo.ICON_PERMISSION;

        super.onCreate(savedInstanceState);

        getLoaderManager().initLoader(-1, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
    }

    @Override
    protected CompositeAdapter<? extends ItemInfo> getAdapter() {
        // Rows are appended to mData in title order, so mResIds needs at least as many icons as
        // mTitle has titles.
        for (int i = 0; i< mTitle.length; i++) {
            mData.add(new ItemInfo(mTitle[i], getResources().getDrawable(mResIds[i]), null));
        }
        return new FuncListAdapter(this, mData);
    }

    @Override
    protected int getTitleId() {
        return R.string.privacy_policy;
    }

    @Override
    protected boolean getHasBackOption() {
        return true;
    }

    @Override
    public Loader<PermissionInfo> onCreateLoader(int id, Bundle args) {
        return new PmisMrgLoader(this, id);
    }

    @Override
    public void onLoadFinished(Loader<PermissionInfo> loader, PermissionInfo data) {
        int[] nums = data.getNumbersPmis();

        // Row i gets nums[i] followed by entry i of permission_summary_text, so nums[0] = 3 yields
        // 3 plus the first suffix; nums must cover every row.
        for (int i = 0; i< mData.size(); i++) {
            ItemInfo info = mData.get(i);
            info.setSummary(nums[i] + getResources().getStringArray(R.array.permission_summary_text)[i]);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<PermissionInfo> loader) {
        
    }

}
