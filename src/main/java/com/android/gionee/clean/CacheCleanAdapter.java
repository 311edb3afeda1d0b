/*
 * Backs a list of apps, each row showing icon, label, formatted cache size and a checkbox. Checked
 * entries live in mSelectedItems, which the checkbox listeners set up in getView update. Each
 * toggle is also written to the private shared preferences file "shared_preference_cache" under
 * the app's package name, and the new selection count goes to the optional
 * DataChangeSelectedListener. Callers can replace the whole selection with updateSelected, which
 * redraws the rows so the checkboxes match the new set.
 */
package com.android.gionee.clean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gionee.clean.model.AppEntry;

import java.util.ArrayList;
import java.util.HashSet;

public class CacheCleanAdapter extends BaseAdapter {
	private ArrayList<AppEntry> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private SharedPreferences mCachePre;
	private SharedPreferences.Editor mEditor;
	DataChangeSelectedListener mDataChangeSelectedListener;
	/**
	 * Public and changed in place by the checkbox listeners, so anyone holding it sees the live
	 * selection.
	 */
	public HashSet<AppEntry> mSelectedItems = new HashSet<AppEntry>();
	
	public void setDataChangeSelectedListener (DataChangeSelectedListener listener) {
		mDataChangeSelectedListener = listener;
	}

	/**
	 * Keeps the caller's set itself, not a copy, so later checkbox toggles add to and remove from
	 * that same set.
	 */
	public void updateSelected(HashSet<AppEntry> selectedItems) {
		mSelectedItems = selectedItems;
		notifyDataSetChanged();
	}

	public CacheCleanAdapter(Context context, ArrayList<AppEntry> data) {
		mContext = context;
		mData = data;
		mInflater = LayoutInflater.from(mContext);
		// One editor is created here and reused for every toggle, and each toggle commits
		// immediately.
		mCachePre = context.getSharedPreferences("shared_preference_cache",
				Context.MODE_PRIVATE);
		mEditor = mCachePre.edit();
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
		// Ids are just positions, which matches hasStableIds returning false.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_listview_cache_clean,
					null);
		}
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.app_icon);
		viewHolder.mName = (TextView) convertView.findViewById(R.id.app_name);
		viewHolder.mCacheSize = (TextView) convertView
				.findViewById(R.id.app_size);
		viewHolder.mCheck = (CheckBox) convertView.findViewById(R.id.chbitem);

		final AppEntry entry = mData.get(position);
		if (entry != null) {
			viewHolder.mIcon.setImageDrawable(entry.mIcon);
			viewHolder.mCacheSize.setText(Formatter.formatFileSize(mContext,
					entry.mCacheSize));
			viewHolder.mName.setText(entry.mLabel);
			// The listener is removed before setChecked so that a recycled row's old listener,
			// bound to another entry, does not fire and toggle that entry's selection and
			// preference.
			viewHolder.mCheck.setOnCheckedChangeListener(null);
			boolean selected = mSelectedItems.contains(entry);
			viewHolder.mCheck.setChecked(selected);
			viewHolder.mCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// use editor to save boolean values
							if (isChecked) {
								if(!mSelectedItems.contains(entry)) {
									mSelectedItems.add(entry);
								}
								mEditor.putBoolean(entry.mInfo.packageName, true);
								mEditor.commit();
							} else {
								if(mSelectedItems.contains(entry)) {
									mSelectedItems.remove(entry);
								}
								mEditor.putBoolean(entry.mInfo.packageName,
										false);
								mEditor.commit();
							}
							if (mDataChangeSelectedListener != null) {
								// Reports the set's size after this change: with 3 checked,
								// unchecking one reports 2.
								mDataChangeSelectedListener.onDataChanged(mSelectedItems.size());
							}
						}
					});
		}
		return convertView;
	}

	class ViewHolder {
		ImageView mIcon;
		TextView mName;
		TextView mCacheSize;
		CheckBox mCheck;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	public interface DataChangeSelectedListener {
		public void onDataChanged(int selected);
	}

}
