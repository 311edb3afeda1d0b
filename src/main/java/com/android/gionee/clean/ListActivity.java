/*
 * Base for list screens: onCreate inflates base_activity, finds the list and loading view, and
 * installs the adapter from getAdapter. Subclasses must set any fields getAdapter reads, such as
 * mTitle and mResIds, before calling super.onCreate.
 */
package com.android.gionee.clean;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.gionee.clean.model.ItemInfo;
import com.android.gionee.clean.view.CompositeAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ListActivity<T> extends BaseActivity {
    public ListView mListView;
    protected LinearLayout mLoadView;
    protected String[] mTitle;
    protected int[] mResIds;
    protected CompositeAdapter<? extends ItemInfo> mAdapter;

    protected List<T> mData = new ArrayList<T>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.base_activity);
        mListView = (ListView) findViewById(R.id.listview);
        mLoadView = (LinearLayout) findViewById(R.id.load);
        mListView.setOnItemClickListener(this);
        // Runs during onCreate, so the adapter is built once per creation.
        mAdapter = getAdapter();
        mListView.setAdapter(mAdapter);
    }

    protected abstract CompositeAdapter<? extends ItemInfo> getAdapter();
}
