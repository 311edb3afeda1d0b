/*
 * Adapter for the two-group move list. Each child row shows an app's icon, name and size, plus a
 * button to move it to the other storage or a progress bar while a move is running. A tap marks
 * the package in the shared ApplicationsState.MOVINGITEMS set and posts MSG_MOVE_APP to mHandler.
 * mHandler registers a PackageMoveObserver on first use and asks PackageManager to move the
 * package to a matching volume. The observer maps the returned move ids back to package names;
 * when a move ends in an error, it posts a failure message whose handling removes the package from
 * MOVINGITEMS, shows a toast and redraws the list.
 */
package com.android.gionee.clean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.SparseArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gionee.clean.model.AppEntry;
import com.android.gionee.clean.model.ApplicationsState;
import com.android.gionee.clean.utils.GNToast;
import com.android.gionee.clean.utils.HelperUtils;
import com.android.gionee.clean.utils.StatisticsUtil;
import com.android.gionee.clean.utils.ThemeUtil;

import java.util.ArrayList;

public class MoveAppExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Handler message codes: the three failure codes carry the package name in obj, and
	 * MSG_MOVE_APP carries the AppEntry in obj and the move target in arg1.
	 */
	static final int MSG_MOVE_FAILED_DOESNT_EXIST = 0;
	static final int MSG_MOVE_FAILED_INSUFFICIENT_STORAGE = 1;
	static final int MSG_MOVE_FAILED = 2;
	static final int MSG_MOVE_APP = 5;

	/**
	 * Created and registered on the first move, then reused for every later move.
	 */
	protected PackageMoveObserver mPackageMoveObserver;

	protected PackageManager mPm;

	private LayoutInflater mInflater;
	private String[] mGroupsName;
	/**
	 * Kept by reference, so the caller's in-place edits show up after notifyDataSetChanged.
	 */
	private ArrayList<ArrayList<AppEntry>> mData;
	private Context mContext;
	StorageManager mStorageManager;

	private Resources mResource;

	public MoveAppExpandableListAdapter(Context context,
			ArrayList<ArrayList<AppEntry>> data) {
		mContext = context;
		mResource = context.getResources();
		mData = data;
		mInflater = LayoutInflater.from(context);
		// There are only two names, so getGroupView supports at most two groups.
		mGroupsName = new String[] {
				mResource.getString(R.string.title_group1_expandle_list_move),
				mResource.getString(R.string.title_group2_expandle_list_move) };
		mPm = context.getPackageManager();
		mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Each recycled row is inflated once, and its child views are cached in a ViewHolder tag
		// to avoid repeated lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_expandable_move_app,
					null);
			viewHolder = new ViewHolder();
			viewHolder.mIcon = (ImageView) convertView
					.findViewById(R.id.app_icon);
			viewHolder.mName = (TextView) convertView.findViewById(R.id.app_name);
			viewHolder.mSize = (TextView) convertView.findViewById(R.id.app_size);
			viewHolder.mMoveBtn = (Button) convertView.findViewById(R.id.move_btn);
			viewHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.move_bar);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ArrayList<AppEntry> items = mData.get(groupPosition);
		if (null != items) {
			final AppEntry entry = items.get(childPosition);
			if (null != entry) {
				viewHolder.mIcon.setImageDrawable(entry.mIcon);
				viewHolder.mName.setText(entry.mLabel);
				viewHolder.mSize.setText(entry.mSizeStr);

				// A package still in MOVINGITEMS shows as busy even after its row is rebound or
				// recycled, because that state lives in the shared set and not in the view.
				if (ApplicationsState.MOVINGITEMS.contains(entry.mInfo.packageName)) {
					viewHolder.mMoveBtn.setClickable(false);
					setButtonTheme(viewHolder.mMoveBtn);
					viewHolder.mMoveBtn.setVisibility(View.INVISIBLE);
					viewHolder.mProgressBar.setVisibility(View.VISIBLE);
				} else {
					// Group 0 apps are on internal storage, so their button offers the move to the
					// SD card; group 1 offers the reverse.
					if (groupPosition == 0) {
						viewHolder.mMoveBtn.setText(mResource
								.getString(R.string.move_to_sdcard));
						setButtonTheme(viewHolder.mMoveBtn);
						viewHolder.mMoveBtn.setClickable(true);
						viewHolder.mProgressBar.setVisibility(View.GONE);
						viewHolder.mMoveBtn.setVisibility(View.VISIBLE);
					} else {
						viewHolder.mMoveBtn.setText(mResource
								.getString(R.string.move_to_internal));
						setButtonTheme(viewHolder.mMoveBtn);
						viewHolder.mMoveBtn.setClickable(true);
						viewHolder.mProgressBar.setVisibility(View.GONE);
						viewHolder.mMoveBtn.setVisibility(View.VISIBLE);
					}
				}
				final ViewHolder holder = viewHolder;
				// The listener is reset on each bind, so a recycled row acts on its current entry,
				// which is captured as final together with the holder.
				viewHolder.mMoveBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A move goes ahead only when external storage is not emulated and either
						// card swapping is off or an external card is inserted; otherwise a no-SD
						// toast is shown and nothing changes.
						if (!Environment.isExternalStorageEmulated()
								&& (!HelperUtils.twoSDCardSwap() || HelperUtils.isExSdcardInserted())) {
							holder.mMoveBtn.setClickable(false);
							setButtonTheme(holder.mMoveBtn);
							holder.mMoveBtn.setVisibility(View.INVISIBLE);
							holder.mProgressBar.setVisibility(View.VISIBLE);
							// Added before posting, so redraws during the move keep showing the
							// progress bar.
							ApplicationsState.MOVINGITEMS.add(entry.mInfo.packageName);
							// The target is the opposite of the current location: an app with
							// FLAG_EXTERNAL_STORAGE set gets MOVE_INTERNAL, and any other app gets
							// MOVE_EXTERNAL_MEDIA.
							int areaCode = (entry.mInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 ?
									PackageManager.MOVE_INTERNAL : PackageManager.MOVE_EXTERNAL_MEDIA;
							Message message = mHandler.obtainMessage(MSG_MOVE_APP, areaCode, 0, entry);
							mHandler.sendMessage(message);
						} else {
							GNToast.showToast(mContext, mContext.getResources()
									.getString(R.string.text_move_fail_no_sd));
						}
					}
				});
			}
		}
		return convertView;
	}

	private void setButtonTheme(Button btn) {
		if (ThemeUtil.getThemeType(mContext.getApplicationContext()).equals(
				"DARKTHEME")) {
			btn.setBackgroundDrawable(mResource.getDrawable(R.drawable.icon_move_dark));
		} else if (ThemeUtil.getThemeType(mContext.getApplicationContext())
				.equals("LIGHTTHEME")) {
			btn.setBackgroundDrawable(mResource.getDrawable(R.drawable.icon_move_white));
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group index needs a list present here, since mData.get would throw for a missing
		// group.
		return mData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_group_boot_opt, null);
		}
		TextView groupName = (TextView) convertView.findViewById(R.id.group);
		// The label adds the child count in brackets after the group name, for example "(3)" for
		// three apps.
		groupName.setText(mGroupsName[groupPosition] + "("
				+ mData.get(groupPosition).size() + ")");
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which change when the lists are rebuilt, so they are declared
		// unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return false;
	}

	// 本地APP信息封装数据结构
	class ViewHolder {
		ImageView mIcon; // 应用图标
		TextView mName; // 应用名称
		TextView mSize; // 应用大小

		Button mMoveBtn;
		ProgressBar mProgressBar;
	}

	/**
	 * Receives progress for each move started through movePackage and turns finished moves into
	 * handler messages.
	 */
	class PackageMoveObserver extends PackageManager.MoveCallback {
		/**
		 * Move id to the package that it moves.
		 */
		final SparseArray<String> mMoves = new SparseArray<String>();

		@Override
		public void onStatusChanged(int moveId, int status, long estMillis) {
			// Progress updates are ignored; only a final status reaches packageMoved, which finds
			// the package from the id stored when the move started.
			if (PackageManager.isMoveStatusFinished(status)) {
				packageMoved(mMoves.get(moveId), status);
			}
		}

		public void packageMoved(String packageName, int returnCode) {
			Log.d("move ", "returnCode: " + returnCode);

			// Success posts nothing from here, while each kind of failure maps to its own message
			// so the toast can name the cause.
			if (returnCode == PackageManager.MOVE_SUCCEEDED) {
				return;
			} else if (returnCode == PackageManager.MOVE_FAILED_DOESNT_EXIST) {
				Message m = mHandler.obtainMessage(MSG_MOVE_FAILED_DOESNT_EXIST, packageName);
				mHandler.sendMessage(m);
			} else if (returnCode == PackageManager.MOVE_FAILED_INSUFFICIENT_STORAGE) {
				Message m = mHandler.obtainMessage(MSG_MOVE_FAILED_INSUFFICIENT_STORAGE, packageName);
				mHandler.sendMessage(m);
			} else {
				Message m = mHandler.obtainMessage(MSG_MOVE_FAILED, packageName);
				mHandler.sendMessage(m);
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, and it is
	 * also passed to registerMoveCallback, so move callbacks and UI changes both run on that
	 * thread.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_MOVE_FAILED_DOESNT_EXIST:
				// Removing the package from MOVINGITEMS lets the redraw bring its move button
				// back.
				if (ApplicationsState.MOVINGITEMS.contains(msg.obj)) {
					ApplicationsState.MOVINGITEMS.remove(msg.obj);
				}
				Toast.makeText(
						mContext,
						mResource.getString(
								R.string.gn_move_app_failed_not_found, msg.obj),
						Toast.LENGTH_SHORT).show();
				MoveAppExpandableListAdapter.this.notifyDataSetChanged();
				break;
			case MSG_MOVE_FAILED_INSUFFICIENT_STORAGE:
				if (ApplicationsState.MOVINGITEMS.contains(msg.obj)) {
					ApplicationsState.MOVINGITEMS.remove(msg.obj);
				}
				Toast.makeText(
						mContext,
						mResource
								.getString(
										R.string.gn_move_app_failed_insufficient_storage,
										msg.obj), Toast.LENGTH_SHORT).show();
				MoveAppExpandableListAdapter.this.notifyDataSetChanged();
				break;
			case MSG_MOVE_FAILED:
				if (ApplicationsState.MOVINGITEMS.contains(msg.obj)) {
					ApplicationsState.MOVINGITEMS.remove(msg.obj);
				}
				Toast.makeText(
						mContext,
						mResource.getString(R.string.gn_move_app_failed,
								msg.obj), Toast.LENGTH_SHORT).show();
				MoveAppExpandableListAdapter.this.notifyDataSetChanged();
				break;
			case MSG_MOVE_APP:
				// Registration happens only once, with mHandler as the handler that delivers the
				// callbacks.
				if (mPackageMoveObserver == null) {
					mPackageMoveObserver = new PackageMoveObserver();
					mPm.registerMoveCallback(mPackageMoveObserver, mHandler);
				}
				AppEntry entry = (AppEntry) msg.obj;
				if (msg.arg1 == PackageManager.MOVE_INTERNAL) {
				    // 统计移动到内部存储的APP数量
					StatisticsUtil.writeMessageByIntent(mContext, "G3", null);
				} else {
				    // 统计移动到SD卡APP数量
					StatisticsUtil.writeMessageByIntent(mContext, "G2", null);
				}
				// The app moves to a volume: the internal one, or else the SD card's.
				for (VolumeInfo volume : mPm.getPackageCandidateVolumes(entry.mInfo)) {
					// A volume is chosen when being the private internal volume agrees with the
					// requested target: for MOVE_INTERNAL only the internal volume matches, and
					// for MOVE_EXTERNAL_MEDIA every other candidate does. Each movePackage call
					// returns a move id, stored against the package name so onStatusChanged can
					// find it.
					if (VolumeInfo.ID_PRIVATE_INTERNAL.equals(volume.getId()) == (msg.arg1 == PackageManager.MOVE_INTERNAL)) {
						mPackageMoveObserver.mMoves.put(mPm.movePackage(entry.mInfo.packageName, volume),
								entry.mInfo.packageName);
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
}
