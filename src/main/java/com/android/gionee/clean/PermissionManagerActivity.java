/*
 * Lists the permission categories, one row each with an icon, a title and a summary of how many
 * apps hold that permission, read from the shared Permissions instance each time a row is drawn.
 * The adapter's icon and title arrays and Permissions.NAME_PERMISSION are all indexed by row
 * position, so their order must match. Tapping a row opens PermissionControlActivity with that
 * position, and onResume redraws the list so counts changed there show on return.
 */
package com.android.gionee.clean;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gionee.clean.permission.PermissionControlActivity;
import com.android.gionee.clean.permission.Permissions;
import com.android.gionee.clean.utils.HelperUtils;
import com.android.gionee.clean.utils.ThemeUtil;

public class PermissionManagerActivity extends Activity implements AdapterView.OnItemClickListener{
    private ListView mListView;
    private PermissionListAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate and setContentView so the views inflate with
        // it; any other theme type keeps the manifest theme.
        if(ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME"))
        {
            setTheme(R.style.OneCleanDarkTheme);
        }
        else if(ThemeUtil.getThemeType(getApplicationContext()).equals("LIGHTTHEME"))
        {
           setTheme(R.style.OneCleanLightTheme);
        }
        super.onCreate(savedInstanceState);
        
        //actionbar settings
        ActionBar mActionBar = getActionBar();
        mActionBar.setTitle(R.string.privacy_policy);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // With a mask, setDisplayOptions writes only the masked bit, so only the DISPLAY_SHOW_HOME
        // bit of opstmp counts: the second XOR flips it, hiding a home icon that was shown, while
        // the up arrow enabled above stays.
        int opstmp = mActionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP;
        opstmp ^= ActionBar.DISPLAY_SHOW_HOME;
        mActionBar.setDisplayOptions(opstmp, ActionBar.DISPLAY_SHOW_HOME);
        setContentView(R.layout.activity_main_layout);
        mListView = (ListView)findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mAdapter = new PermissionListAdapter(this);
        mListView.setAdapter(mAdapter);
    }
    
    @Override
    protected void onResume()
    {
        // getView reads the allowed counts on every draw, so this redraw picks up counts changed
        // while another screen was on top.
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent();
        // The row position is the permission index used by NAME_PERMISSION and by the adapter's
        // icon and title arrays.
        intent.putExtra("name_permission", position);
        intent.setClass(this, PermissionControlActivity.class);
        startActivity(intent);
        
    }
    
    class PermissionListAdapter extends BaseAdapter
    {
        private LayoutInflater mLayoutInflater;
        private Permissions mPermissions;
        private String[] mTitle;
        private int[] mImageRes = new int[]{
                R.drawable.icon_call_phone, 
                R.drawable.icon_send_mms, 
                R.drawable.icon_read_calllog, 
                R.drawable.icon_read_mms, 
                R.drawable.icon_read_contacts,
                R.drawable.icon_read_location,
                R.drawable.icon_read_phone,
                R.drawable.icon_read_soundrecord,
                R.drawable.icon_camera};
        
        public PermissionListAdapter(Context context)
        {
            mLayoutInflater = LayoutInflater.from(context);
            mPermissions = Permissions.getInstance(context);
            mTitle = new String[]
                    {
                    getResources().getString(R.string.permission_phone),
                    getResources().getString(R.string.permission_sendmms),
                    getResources().getString(R.string.permission_read_calllog),
                    getResources().getString(R.string.permission_readmms),
                    getResources().getString(R.string.permission_readcontacts),
                    getResources().getString(R.string.permission_gps),
                    getResources().getString(R.string.permission_read_phonestatus),
                    getResources().getString(R.string.permission_soundrecord),
                    getResources().getString(R.string.permission_camera)
                    };
        }
        @Override
        public int getCount() {
            // The row count comes from NAME_PERMISSION, so mImageRes and mTitle need at least that
            // many entries.
            return Permissions.NAME_PERMISSION.length;
        }

        @Override
        public Object getItem(int position) {
            return Permissions.NAME_PERMISSION[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mLayoutInflater.inflate(R.layout.list_item_layout, parent, false);
            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            TextView title = (TextView)view.findViewById(R.id.title);
            TextView summary = (TextView)view.findViewById(R.id.summary);
            icon.setImageResource(mImageRes[position]);
            title.setText(mTitle[position]);
            // A positive count picks a phrasing with the number: 3 allowed apps on the camera row,
            // position 8, formats permission_num with 3 and the camera title. Position 6, the
            // phone status row, uses a string that takes only the count; zero or less gives
            // permission_num_no with the title.
            int result = mPermissions.getNumAllowPermission(position);
            if(result > 0)
            {
                if(position == 6)
                {
                    summary.setText(getResources().getString(R.string.permission_num_6, result));
                }
                else
                {
                    summary.setText(getResources().getString(R.string.permission_num, result,mTitle[position]));
                }
            }
            else
            {
                summary.setText(
                        getResources().getString
                        (R.string.permission_num_no, mTitle[position]));
            }
            
            // Hide the location row on devices without GPS
            if(!HelperUtils.hasGPSDevice(getApplicationContext()) && position == 5) {
                Log.d("xyzq-1", "Gone GPS");
                view = new View(PermissionManagerActivity.this);
                view.setVisibility(View.GONE);
                return view;
            }
            return view;
        }
        
    }

}
