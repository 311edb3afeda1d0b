/*
 * Shows a fixed menu of default-app categories and opens DefSoftSettingsActivity for the tapped
 * one, passing its row index as the "position" extra. The rows come from getAdapter, which
 * ListActivity.onCreate calls. A DefSoftMrgLoader started with id -1 later replaces the adapter's
 * data with its result.
 */
package com.android.gionee.clean;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.android.gionee.clean.loader.DefSoftMrgLoader;
import com.android.gionee.clean.model.ItemInfo;
import com.android.gionee.clean.model.ResolveItemInfo;
import com.android.gionee.clean.view.CompositeAdapter;
import com.android.gionee.clean.view.FuncListAdapter;

import java.util.ArrayList;
import java.util.List;

public class DefSoftWareActivity
        extends
        ListActivity<ResolveItemInfo> implements LoaderManager.LoaderCallbacks<List<ResolveItemInfo>> {
    private static final String TAG = "DefSoftWareActivity-->";
    private final int mLoaderId = 0;
    private ArrayList<ItemInfo> mData = new ArrayList<ItemInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Titles and icons must be set before super.onCreate, because ListActivity.onCreate calls
        // getAdapter, which reads both.
        mTitle = getResources().getStringArray(R.array.ui_def_soft);
        // Ten icons, which getAdapter indexes by title position, so the title array may have at
        // most ten entries.
        mResIds = new int[] { R.drawable.ic_launcher, R.drawable.ic_launcher,
                R.drawable.ic_launcher, R.drawable.ic_launcher,
                R.drawable.ic_launcher, R.drawable.ic_launcher,
                R.drawable.ic_launcher, R.drawable.ic_launcher,
                R.drawable.ic_launcher, R.drawable.ic_launcher };
        super.onCreate(savedInstanceState);
        getLoaderManager().initLoader(mLoaderId, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent(this, DefSoftSettingsActivity.class);
        // The settings screen uses this index as its title index and loader id, and treats 0 as
        // the input method screen.
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Override
    protected int getTitleId() {
        return R.string.software_default;
    }

    @Override
    protected boolean getHasBackOption() {
        return true;
    }

    @Override
    public Loader<List<ResolveItemInfo>> onCreateLoader(int id, Bundle args) {
        Log.d("GN_OneClean", TAG + " onCreateLoader start: " + id);
        // Always built with -1, whatever id is passed in.
        return new DefSoftMrgLoader(this, -1);
    }

    @Override
    public void onLoadFinished(Loader<List<ResolveItemInfo>> loader,
            List<ResolveItemInfo> data) {
        mAdapter.updateData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<ResolveItemInfo>> loader) {
    }

    @Override
    protected CompositeAdapter<? extends ItemInfo> getAdapter() {
        // One row per title with no ResolveInfo attached; the rows are appended to mData.
        for (int i = 0; i < mTitle.length; i++) {
            ItemInfo data = new ResolveItemInfo(mTitle[i], getResources()
                    .getDrawable(mResIds[i]), null);
            mData.add(data);
        }
        mAdapter = new FuncListAdapter(this, mData);
        return mAdapter;
    }
}
