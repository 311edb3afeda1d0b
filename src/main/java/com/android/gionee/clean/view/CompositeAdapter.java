/*
 * Backs a list view with rows built from one shared layout. getView inflates a row only when none
 * is recycled, fills the icon, title and summary from the ItemInfo at that position, then hands
 * the row to the subclass's bindView for the rest. The list is shared with callers, so its size
 * and order at draw time decide what getCount and getItem report.
 */
package com.android.gionee.clean.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gionee.clean.R;
import com.android.gionee.clean.model.ItemInfo;

import java.util.List;

/**
 * One adapter_layout row per item: icon, title and summary. Subclasses show the row's hidden
 * views (radio, btn_remove, indicator) in bindView.
 */
public abstract class CompositeAdapter<T extends ItemInfo> extends BaseAdapter {
    /**
     * The very list handed in: callers change it in place and notify.
     */
    protected List<T> mData;
    private LayoutInflater mInflater;

    @SuppressWarnings("unchecked")
    public CompositeAdapter(Context context, List<? extends T> data) {
        mData = (List<T>) data;
        mInflater = LayoutInflater.from(context);
    }

    @SuppressWarnings("unchecked")
    public void updateData(List<? extends ItemInfo> data) {
        // Swaps in another list, also by an unchecked cast, and redraws at once; its items are
        // then read as T when rows are bound.
        mData = (List<T>) data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not follow its item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries whatever bindView set for its previous item, so bindView
        // has to set every view it touches.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_layout, parent, false);
        }
        T item = mData.get(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(item.mIcon);
        ((TextView) convertView.findViewById(R.id.title)).setText(item.mTitle);
        ((TextView) convertView.findViewById(R.id.summary)).setText(item.mSummary);
        bindView(position, convertView);
        return convertView;
    }

    protected abstract void bindView(int pos, View view);
}
