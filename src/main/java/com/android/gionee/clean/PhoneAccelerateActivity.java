/*
 * Shows three cleaning rows, for running processes, cache and boot optimization, whose summaries
 * start as a searching text, plus a one-key clean button. Each resume hands this activity to
 * ApplicationsState.onResume; onResumedFinish then fills the summary slot for flag 0, 1 or 2 and
 * enables the button. A press either shows a throttled finished toast when all three sums are zero
 * or starts oneKeyClean behind a loading bar, after which onCleanFinish restores the list,
 * refreshes every summary and reports the cleaned size. Tapping a row opens its detail activity.
 */
package com.android.gionee.clean;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.gionee.clean.model.ApplicationsState;
import com.android.gionee.clean.utils.GNToast;
import com.android.gionee.clean.utils.StatisticsUtil;
import com.android.gionee.clean.utils.ThemeUtil;

import java.util.List;

public class PhoneAccelerateActivity extends Activity implements Callbacks, AdapterView.OnItemClickListener {
	private static final String TAG = "PhoneAccelerate-->";
	private ListView mListView;
    private ListAdapter mAdapter;
    private Resources mResources;
    private Button mCleanBtn;
    private String[] mSummary;
    /**
     * Set while a one-key clean runs so further presses are ignored; only onCleanFinish clears it.
     */
    private boolean isCleaning = false;
	private LinearLayout mContainer;
    /**
     * Loading bar shown instead of mContainer during a clean; the two are always toggled together.
     */
    private LinearLayout mLinearLayout;
    
	private ApplicationsState mApplicationsState;
	 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    if(ThemeUtil.getThemeType(getApplicationContext()).equals("DARKTHEME"))
	    {
	        setTheme(R.style.OneCleanDarkTheme);
	    }
	    else if(ThemeUtil.getThemeType(getApplicationContext()).equals("LIGHTTHEME"))
	    {
	       setTheme(R.style.OneCleanLightTheme);
	    }
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate start...");
		//actionbar settings
        ActionBar mActionBar = getActionBar();
        mActionBar.setTitle(R.string.phone_accelerate);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        int opstmp = mActionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP;
        opstmp ^= ActionBar.DISPLAY_SHOW_HOME;
        mActionBar.setDisplayOptions(opstmp, ActionBar.DISPLAY_SHOW_HOME);
		setContentView(R.layout.activity_phone_accelerate);
		
		mLinearLayout = (LinearLayout)findViewById(R.id.gn_load_bar);
        mContainer = (LinearLayout) findViewById(R.id.container);
        
        mResources = getResources();
        // One summary per row in adapter order; each slot shows the searching string until its
        // result arrives, and the refresh methods overwrite slots of this array before notifying
        // the adapter.
        mSummary = new String[]
        		{
        		mResources.getString(R.string.searching),
        		mResources.getString(R.string.searching),
        		mResources.getString(R.string.searching)
        		};
        
        mListView = (ListView)findViewById(R.id.listview_manager_application);
        mListView.setOnItemClickListener(this);
        // Each pair is an icon and a title text; this order fixes the positions used by
        // onItemClick, mSummary and the onResumedFinish flags.
        mAdapter = new ListAdapter(this,
                new int[][]{{R.drawable.icon_process_clean, R.string.title_activiy_process_clean}, 
                {R.drawable.icon_cache_clean, R.string.title_activiy_cache_clean}, 
                {R.drawable.icon_boot_optimization, R.string.title_activiy_boot_opt}}, mSummary);
        mListView.setAdapter(mAdapter);
        
        mCleanBtn = (Button)findViewById(R.id.btn_clean);
        // Clicks are ignored until the first result reaches onResumedFinish.
        mCleanBtn.setClickable(false);
        
        mApplicationsState = ApplicationsState.getInstance(getApplication());
        mFirst=true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu); 
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume start...");
		// Logs the statistics event B1 on every resume; summaries keep their last text until new
		// results arrive, since only onCreate writes the searching string.
		StatisticsUtil.writeMessageByIntent(this, "B1", null);
		mApplicationsState.onResume(this, 5);
		super.onResume();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy start...");
		super.onDestroy();
	}

	private void refreshRunUI(long runningNum)
	{
	    // A positive count is wrapped in a red font tag and followed directly by
	    // summary_process_clean, so 4 gives the digit 4 in red, then that text; zero or less uses
	    // the no-process string. Unlike the other two rows, no space follows the number.
	    StringBuffer tempStr = new StringBuffer();
	    if(runningNum>0)
	    {
	        tempStr.append("<font color=red>");
	        tempStr.append(runningNum);
	        tempStr.append("</font>");
	        tempStr.append(mResources.getString(R.string.summary_process_clean));
	        mSummary[0] = tempStr.toString();
	    }
	    else
	    {
	        mSummary[0] = mResources.getString(R.string.summary_process_clean_no);
	    }
	    mAdapter.notifyDataSetChanged();
	}
	
	private void refreshCacheUI(long totalSize)
	{
	    // Same pattern for the cache slot, with the byte total turned into a readable size by
	    // Formatter.formatFileSize and a space before the suffix.
	    StringBuffer tempStr = new StringBuffer();
	    if(totalSize>0)
	    {
	        tempStr.append("<font color=red>");
            tempStr.append(Formatter.formatFileSize(this, totalSize));
	        tempStr.append("</font>");
            tempStr.append(" ");
	        tempStr.append(mResources.getString(R.string.summary_cache_clean));
	        mSummary[1] = tempStr.toString();
	    }
	    else
	    {
	        mSummary[1] = mResources.getString(R.string.summary_cache_clean_no);
	    }
	    mAdapter.notifyDataSetChanged();
	}
	
	private void refreshBootUI(long bootNum)
    {
        // Same pattern again for the boot slot, also with a space before the suffix.
        StringBuffer tempStr = new StringBuffer();
        if(bootNum>0)
        {
            tempStr.append("<font color=red>");
            tempStr.append(bootNum);
            tempStr.append("</font>");
            tempStr.append(" ");
            tempStr.append(mResources.getString(R.string.summary_boot_optimization));
            mSummary[2] = tempStr.toString();
        }
        else
        {
            mSummary[2] = mResources.getString(R.string.summary_boot_optimization_no);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPackageChanged() {
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent();
        // Positions follow the row order given to the adapter in onCreate; any other position
        // opens nothing.
        switch (position) {
        case 0:
            intent.setClass(this, ProcessCleanActivity.class);
            startActivity(intent);
            break;
        case 1:
            intent.setClass(this, CacheCleanActivity.class);
            startActivity(intent);
            break;
            
        case 2:
            intent.setClass(this, BootOptActivity.class);
            startActivity(intent);
            break;
            
        default:
            break;
        }
    }
    
    public void oneClean(View view) {
        // Presses during a running clean do nothing; otherwise event B3 is logged before cleaning.
        if (!isCleaning) {
            StatisticsUtil.writeMessageByIntent(this, "B3", null);
            doClean();
        }
    }
    
    private long mCurrentMills;
    private void doClean()
    {
        // The three sums are read fresh; a clean starts if any one of them is positive.
        long runningNum = mApplicationsState.sumRunningNum();
        long bootNum = mApplicationsState.sumBootNum();
        long cacheSize = mApplicationsState.sumCacheSizes();
        if (runningNum <= 0 && bootNum <= 0 && cacheSize <= 0)
        {
            // Nothing to clean: show the toast at most once every 5 seconds
            if(mFirst)
            {
                mFirst =false;
                mCurrentMills = System.currentTimeMillis();
            }
            else
            {
                // Example: a toast at 0 ms, a press at 3000 ms returns silently, a press at 6000
                // ms toasts again and restarts the window from there; silent presses leave
                // mCurrentMills unchanged.
                long temp = System.currentTimeMillis();
                if((temp-mCurrentMills)<5000)
                {
                    return;
                }
            }
            Toast.makeText(PhoneAccelerateActivity.this, getResources().getString(R.string.finish_clean), Toast.LENGTH_SHORT).show();
            mCurrentMills = System.currentTimeMillis();
        }
        else
        {
            // Locks out repeat presses, swaps the list for the loading bar and disables the button
            // until onCleanFinish reverses all three.
            isCleaning = true;
            mLinearLayout.setVisibility(View.VISIBLE);
            mContainer.setVisibility(View.GONE);
            mCleanBtn.setClickable(false);
            mApplicationsState.oneKeyClean(5,null);
        }
    }
    
	private boolean mFirst = true;
    @Override
    public void onResumedFinish(int flag) {
        switch(flag)
        {
        case 0:
            refreshRunUI(mApplicationsState.sumRunningNum());
            break;
        case 1:
            refreshCacheUI(mApplicationsState.sumCacheSizes());
            break;
        case 2:
            refreshBootUI(mApplicationsState.sumBootNum());
            break;
            
        default:break;
        }
        mCleanBtn.setClickable(true);
    }

    @Override
    public void onCleanFinish() {
        Log.d(TAG,"onCleanFinish");
        isCleaning = false;
        mLinearLayout.setVisibility(View.GONE);
        mContainer.setVisibility(View.VISIBLE);
        mCleanBtn.setClickable(true);
        refreshRunUI(mApplicationsState.sumRunningNum());
        refreshCacheUI(mApplicationsState.sumCacheSizes());
        refreshBootUI(mApplicationsState.sumBootNum());
        GNToast.showToast(this, 
        		mResources.getString(R.string.gn_clean_result, 
        				Formatter.formatFileSize(this, mApplicationsState.mCleanSize))); 
        
        mCleanBtn.setClickable(true);
        
        // Recent tasks are cleared only when this system property holds exactly the value compared
        // here; otherwise the task list is left alone.
        if (SystemProperties.get("ro.gn.oversea.custom").equals("TURKEY_GM")) {
        	clearRecent(this);
		}
        
    }
    
    /**
     * True only when homeInfo resolves and both package and class name match the component; a null
     * homeInfo is resolved again, so clearRecent passes the one it resolved once to skip repeat
     * lookups.
     */
    private boolean isCurrentHomeActivity(Context context,ComponentName component, ActivityInfo homeInfo ) {
        if (homeInfo == null) {
            PackageManager pm = context.getPackageManager();
            homeInfo = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).resolveActivityInfo(pm, 0);
        }
        return homeInfo != null &&
                homeInfo.packageName.equals(component.getPackageName()) && homeInfo.name.equals(component.getClassName());
    }

    /**
     * Removes recent tasks, except the home activity and this app, after a one-key clean.
     */
    public void clearRecent( Context context) {
        PackageManager pm = context.getPackageManager();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 21 recent tasks, leaving out ones that are no longer available.
        List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(21,
                ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        int numTasks = recentTasks.size();

        ActivityInfo homeInfo = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).resolveActivityInfo(pm, 0);

        int index = 0;
        for (int c=0; c<numTasks && index<21; c++) {
            ActivityManager.RecentTaskInfo recentInfo = recentTasks.get(c);

            // Skip the current home activity.
            final Intent intent = new Intent(recentInfo.baseIntent);
            if (recentInfo.origActivity != null) {
                // For a task started through an alias, origActivity holds that component and
                // replaces the base intent's component for the checks below.
                intent.setComponent(recentInfo.origActivity);
            }
            if (isCurrentHomeActivity(context,intent.getComponent(), homeInfo)) {
                continue;
            }

            // Skip the package that is the caller.
            if ((intent.getComponent().getPackageName()).equals(context.getPackageName())) {
                continue;
            }
            
            Log.d(TAG, "intent.getComponent()=" + intent.getComponent());
            // Finally, remove the task.
            try {
                // Removal is by the task's persistentId; a RemoteException is printed and the loop
                // goes on to the next task.
                ActivityManagerNative.getDefault().removeTask(recentInfo.persistentId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
}
