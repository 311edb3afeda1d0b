/*
 * Binds rows that each show an icon and a title, both from resource ids in mItems, and a summary
 * rendered as HTML from mSummary. The row count comes from mItems, so mSummary must be at least as
 * long. getView reads mSummary on every call, so changed entries show after notifyDataSetChanged.
 */
package com.android.gionee.clean;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of {icon, title} with an HTML summary each. The summaries array is read afresh on every
 * notify, so the caller changes its entries in place.
 */
public class ListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Each row is {drawable resource id, string resource id}.
     */
    private int[][] mItems;
    private String[] mSummary;

    public ListAdapter(Context context, int[][] items, String[] summary) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mSummary = summary;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the raw HTML summary string, not the parsed text.
        return mSummary[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A view is inflated only when no recycled row is given. Every field is set below, so
            // a reused row keeps nothing from its last position.
            convertView = mInflater.inflate(R.layout.lv_layout_manager_adapter, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.icon_item_manager_application))
                .setImageResource(mItems[position][0]);
        ((TextView) convertView.findViewById(R.id.title_item)).setText(mItems[position][1]);
        ((TextView) convertView.findViewById(R.id.summary_item)).setText(Html.fromHtml(mSummary[position]));
        return convertView;
    }
}
