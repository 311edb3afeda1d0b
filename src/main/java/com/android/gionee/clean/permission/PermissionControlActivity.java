/*
 * Shows, for the one permission chosen by the "name_permission" intent extra, the third-party apps
 * that hold it, split into an enabled group and a disabled group of an expandable list. The list's
 * groups are the singleton's own mEnabled and mDisabled objects, so each redraw shows whatever
 * they hold at that moment. loadList fills them on a worker thread and reports back through
 * GNInterface. onLoadListFinish hides the loading bar and then redraws or shows the empty view,
 * and onAddPackage does the same redraw after an install or removal.
 */
package com.android.gionee.clean.permission;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.android.gionee.clean.R;
import com.android.gionee.clean.model.Packages;
import com.android.gionee.clean.utils.ThemeUtil;

import java.util.ArrayList;

public class PermissionControlActivity extends Activity implements GNInterface {
	private String[] mTitle;
    private ExpandableListView mListView;
    private LinearLayout mLoadBar;
	ArrayList<ArrayList<Packages>> mItems = new ArrayList<ArrayList<Packages>>();
    private PermissionAdapter mAdapter;
    Permissions mPermissions;
    
    private int mIndexPermission;
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        if(ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME")){
			setTheme(R.style.OneCleanDarkTheme);
		} else if (ThemeUtil.getThemeType(getApplicationContext()).equals("LIGHTTHEME")){
			setTheme(R.style.OneCleanLightTheme);
		}
		super.onCreate(savedInstanceState);
		Log.v("GN_OneClean","PermissionControlActivity--> onCreate");

		// Titles follow the order of Permissions.NAME_PERMISSION, so one index selects both; for
		// example index 7 gives the sound recording title and RECORD_AUDIO.
		mTitle = new String[]{getResources().getString(R.string.permission_phone),getResources().getString(R.string.permission_sendmms),
				getResources().getString(R.string.permission_read_calllog),getResources().getString(R.string.permission_readmms),
				getResources().getString(R.string.permission_readcontacts),getResources().getString(R.string.permission_gps),
				getResources().getString(R.string.permission_read_phonestatus),getResources().getString(R.string.permission_soundrecord),
				getResources().getString(R.string.permission_camera)};
		// -1 is the default when the extra is absent, and the next check treats it as no
		// permission chosen.
		mIndexPermission = getIntent().getIntExtra("name_permission", -1);
		
		ActionBar mActionBar = getActionBar();
        if(mIndexPermission > -1){
            mActionBar.setTitle(mTitle[mIndexPermission]);
        } else {
            finish();
        }
		mActionBar.setDisplayHomeAsUpEnabled(true);
        // Only DISPLAY_SHOW_HOME is applied, because it is the mask passed below, so the net
        // effect is to flip the show-home flag from its current state.
        final int change = mActionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP ^ ActionBar.DISPLAY_SHOW_HOME;
        mActionBar.setDisplayOptions(change , ActionBar.DISPLAY_SHOW_HOME);
        setContentView(R.layout.activity_permission_control_layout);
        mLoadBar = (LinearLayout) findViewById(R.id.gn_load_bar);
        
        mListView = (ExpandableListView)findViewById(R.id.elv);
        mListView.setIndicatorBounds(0, 0);
        mListView.setOnGroupClickListener(null);
        //group cannot collape
        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            
            @Override
            public void onGroupCollapse(int groupPosition) {
               // Re-expanding at once keeps both groups open, so tapping a group header never
               // hides its rows.
               mListView.expandGroup(groupPosition);
            }
        });
        mPermissions = Permissions.getInstance(this);
        
        // mItems holds the singleton's two list objects themselves, so later refills that clear
        // and add into them show here without rebuilding mItems; group 0 is enabled and group 1 is
        // disabled.
        mItems.clear();
        mItems.add(mPermissions.mEnabled);
        mItems.add(mPermissions.mDisabled);
        mAdapter = new PermissionAdapter(this, mItems, mIndexPermission);
        mListView.setAdapter(mAdapter);
        mListView.expandGroup(0);
        mListView.expandGroup(1);
        
        // Queues the background load, whose completion arrives on the main thread as
        // onLoadListFinish; the callback is stored on the singleton, so only the most recent
        // caller receives it.
        mPermissions.loadList(this, mIndexPermission);
	}

	@Override
	protected void onResume() {
		Log.v("GN_OneClean","PermissionControlActivity--> onResumes");
	    // Redraws from the shared lists on each return to the screen.
	    mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Every menu item, the home-as-up arrow included, closes the screen.
        finish();
         
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onLoadListFinish() {
	    if(mLoadBar != null){
	        mLoadBar.setVisibility(View.GONE);
	    }
	    updateUI();
	}

	private void updateUI() {
	    // The empty view is shown only when both lists are empty.
	    if(mPermissions.mDisabled.size() == 0 && mPermissions.mEnabled.size() == 0){
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            Log.v("GN_OneClean","no data");
        } else {
            mListView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
	}

    @Override
    public void onAddPackage() {
        updateUI();
    }

}
