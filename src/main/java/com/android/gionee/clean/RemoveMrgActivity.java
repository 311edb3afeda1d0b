/*
 * Shows a list of installed apps for removal. onCreate hides the list behind a loading view and
 * starts a loader, and the loaded result replaces the contents of mData and reveals the list.
 * While the activity is resumed, a package-change receiver calls addPackage and removePackage,
 * which edit that same mData and refresh the adapter. getAdapter sets both mData and mAdapter,
 * which every later callback writes to.
 */
package com.android.gionee.clean;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.android.gionee.clean.loader.PkgMrgLoader;
import com.android.gionee.clean.model.AppInfo;
import com.android.gionee.clean.model.ItemInfo;
import com.android.gionee.clean.model.PackageChangedCallback;
import com.android.gionee.clean.receiver.PackgeChangedReceiver;
import com.android.gionee.clean.utils.HelperUtils;
import com.android.gionee.clean.view.CompositeAdapter;
import com.android.gionee.clean.view.RemoveMrgAdapter;

import java.util.ArrayList;
import java.util.List;

public class RemoveMrgActivity extends ListActivity<AppInfo> implements LoaderManager.LoaderCallbacks<List<AppInfo>>, PackageChangedCallback {
    private static final String TAG = "RemoveMrgActivity-->";

    private LoaderManager mLoaderManager;
    private PackgeChangedReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView.setVisibility(View.GONE);
        mLoadView.setVisibility(View.VISIBLE);
        mLoaderManager = getLoaderManager();
        // Loader id 0 is kept by the LoaderManager across configuration changes, so onLoadFinished
        // can be delivered cached results without a new load.
        mLoaderManager.initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        if (mReceiver == null) {
            mReceiver = new PackgeChangedReceiver();
        }
        // Registering here and unregistering in onPause limits package events to when the activity
        // is in the foreground; one receiver instance is reused across resumes.
        mReceiver.registerReceiver(this, this);
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    }

    @Override
    protected CompositeAdapter<? extends ItemInfo> getAdapter() {
        // Besides returning the adapter, this assigns mData and mAdapter, which onLoadFinished,
        // addPackage and removePackage all use.
        mData = new ArrayList<AppInfo>();
        mAdapter = new RemoveMrgAdapter(RemoveMrgActivity.this, mData);
        return mAdapter;
    }

    @Override
    protected int getTitleId() {
        return R.string.software_remove;
    }

    @Override
    protected boolean getHasBackOption() {
        return true;
    }

    @Override
    public Loader<List<AppInfo>> onCreateLoader(int id, Bundle args) {
        return new PkgMrgLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<AppInfo>> loader, List<AppInfo> data) {
        Log.d("GN_OneClean", TAG + "onLoadFinished");
        // Clearing before adding makes each load a full replacement, so a second delivery does not
        // duplicate entries.
        mData.clear();
        mData.addAll(data);
        mLoadView.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
        mListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<List<AppInfo>> loader) {
        Log.d("GN_OneClean", "devuser: onLoaderReset");
    }

    @Override
    protected void onPause() {
        Log.d("GN_OneClean", TAG + "onPause");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onPause();
    }

    @Override
    public void addPackage(String pkgName) {
        Log.d("GN_OneClean", TAG + "add package: " + pkgName);
        // A null result leaves the list unchanged.
        ApplicationInfo info = HelperUtils.getApplicationInfo(this, pkgName);
        if (info != null) {
            mData.add(new AppInfo(RemoveMrgActivity.this, info));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void removePackage(String pkgName) {
        Log.d("GN_OneClean", TAG + "removePackage: " + pkgName);
        // An index of -1 means the package is not listed, so nothing changes.
        int index = HelperUtils.indexOfList(mData, pkgName);
        if (index != -1) {
            mData.remove(index);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void locationChange(String pkgName) {
        // Location and other package changes are only logged; the list is not touched.
        Log.d("GN_OneClean", TAG + "locationChange: " + pkgName);
    }
    
    @Override
    public void packageChanged(String pkgName) {
        Log.d("GN_OneClean", TAG + "packageChanged: " + pkgName);
    }
}
