/*
 * Runs a home-screen widget that shows how much memory is in use as a percentage and frees memory
 * when tapped. An alarm broadcasts an update action every ten seconds while the screen is on, and
 * onReceive answers it by redrawing every placed widget. A tap sends a clean action that is
 * ignored within 15 seconds of the last clean, shows an in-progress view and starts the cleaner.
 * The cleaner's finish action redraws the widgets with the amount freed and shows a toast. Screen
 * on and off turn the alarm on and off, through a receiver that onEnabled registers and onDisabled
 * removes.
 */
package com.android.gionee.clean.widget;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.android.gionee.clean.R;
import com.android.gionee.clean.utils.DebugUtil;
import com.android.gionee.clean.utils.GNToast;
import com.android.gionee.clean.utils.OneCleanUtil;
import com.android.gionee.clean.utils.StatisticsUtil;
import com.android.gionee.clean.utils.ThemeUtil;

import java.util.List;

public class CleanAppWidgetProvider extends AppWidgetProvider {
    /**
     * Number of recent tasks requested from the activity manager when clearing recents.
     */
    final static private int MAX_TASKS = 21;
    final static private int DISPLAY_TASKS = 20;
    /**
     * Filled lazily by setAlarmNotify; held per receiver instance, so each instance looks them up
     * again.
     */
    private AlarmManager mAlarmManager = null;
    private PendingIntent mPendingIntent = null;
    private IntentFilter mIntentFilter = null;
    /**
     * Time of the last finished clean or first accepted tap, used to ignore taps for 15 seconds; 0
     * means no time stored yet.
     */
    private static long sCurrentMills;
    /**
     * Top padding for the widget title, read once from the cleaner's icon info; -1 means not read
     * yet.
     */
    private static int sSpace = -1;
    /**
     * Title text size in pixels, read once like sSpace; -1 means not read yet.
     */
    private static float sTextSize = -1;
    /** The instance that onEnabled registered for screen on / off, unregistered by onDisabled. */
    private static CleanAppWidgetProvider sScreenReceiver;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
    		int[] appWidgetIds) {
    	DebugUtil.log("onUpdate");
    	StatisticsUtil.writeMessageByIntent(context,
    			"A1", null);
    	// Redraws the given widgets in normal mode with no freed amount.
    	updateAppWidget(context, appWidgetManager, appWidgetIds, false, 0);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        StatisticsUtil.writeMessageByIntent(context,
                "A2", null);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        DebugUtil.log("onDisabled ");
        setAlarmNotify(context, false);
        if (sScreenReceiver != null) {
            context.getApplicationContext().unregisterReceiver(sScreenReceiver);
            sScreenReceiver = null;
        }
    }

    @Override
    public void onEnabled(Context context) {
        setAlarmNotify(context, true);
        // The screen on / off broadcasts reach only a registered receiver, not the manifest's.
        mIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        sScreenReceiver = this;
        context.getApplicationContext().registerReceiver(this, mIntentFilter);
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		final String action = intent.getAction();
		DebugUtil.log("onReceive action: " + action);
		// Sent by the repeating alarm; redraws all placed widgets, not only those the broadcast
		// named.
		if (action.equals("com.gionee.clean.UPDATEWIDGET")) {
			int[] appWidgetIds = getWidgetIds(context);
			DebugUtil.log("appWidgetIds: " + appWidgetIds.length);
			updateAppWidget(context,
					AppWidgetManager.getInstance(context), appWidgetIds,
					false, 0);
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			// Stops the update alarm while the screen is off, and restarts it below when the
			// screen comes back on.
			setAlarmNotify(context, false);
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			setAlarmNotify(context, true);
		} else if (action.equals("com.android.gionee.clean.ONECLEAN")) {
			int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					-1);
			 DebugUtil.log("appWidgetId: " + appWidgetId);
		/* To prevent frequent clicks */
	     if (sCurrentMills == 0) {
	        	sCurrentMills = System.currentTimeMillis();
	        } else {
	        	// If the clock has gone backwards since the stored time, the stored time is reset
	        	// and the tap is accepted.
	        	if (System.currentTimeMillis() < sCurrentMills) {
	        		sCurrentMills = System.currentTimeMillis();
	        	} else {
	        		// Example: a clean finishes at time t; a tap at t plus 10 seconds only shows
	        		// the no-result toast, while a tap at t plus 20 seconds goes on to clean.
	        		if (System.currentTimeMillis() - sCurrentMills < 15000L) {
	        			GNToast.showToast(context, context.getResources()
		        		        .getString(R.string.text_widget_clean_result_no));
		        		return;
	        		}
	        	}
	        }
			 // Switches only the tapped widget to its updating view before the clean starts.
			 updateAppWidget(context, AppWidgetManager.getInstance(context),
					 new int[] { appWidgetId }, true, 0);
			OneCleanUtil.getInstance(context).clean(1);
		} else if (action.equals("com.android.gionee.clean.CLEAN_FINISH")) {
			long cleanSize = OneCleanUtil.getInstance(context).mCleanSize;
			// Only when something was freed are the running state reset and the widgets redrawn
			// with the freed amount; otherwise only the no-result toast is shown.
			if (cleanSize > 0) {
                 int[] appWidgetIds = getWidgetIds(context);
                 OneCleanUtil.getInstance(context).setRuningState(false);
                 updateAppWidget(context,
                      AppWidgetManager.getInstance(context), appWidgetIds,
                      false, cleanSize);
			    
			    GNToast.showToast(context, context.getResources()
				        .getString(R.string.gn_clean_result,
				                Formatter.formatFileSize(context, cleanSize)));
			} else {
			    GNToast.showToast(context, context.getResources()
                        .getString(R.string.text_widget_clean_result_no));
			}
			if(SystemProperties.get("ro.gn.oversea.custom").equals("TURKEY_GM")){
                clearRecent(context);
            }
			// Restarts the 15-second window from the end of this clean.
			sCurrentMills = System.currentTimeMillis();
		}
	}

	/**
	 * Tells whether the component is the default home activity; when no homeInfo is passed it
	 * resolves the home activity itself, and it returns false when none resolves.
	 */
	private boolean isCurrentHomeActivity(Context context, ComponentName component, ActivityInfo homeInfo) {
        if (homeInfo == null) {
            PackageManager pm = context.getPackageManager();
            homeInfo = new Intent(Intent.ACTION_MAIN).addCategory(
                    Intent.CATEGORY_HOME).resolveActivityInfo(pm, 0);
        }
        return homeInfo != null
                && homeInfo.packageName.equals(component.getPackageName())
                && homeInfo.name.equals(component.getClassName());
    }
	
	/**
	 * Removes recent tasks other than the home activity and this app's own activities; onReceive
	 * calls it only on builds whose oversea custom property matches one value.
	 */
	public void clearRecent(Context context) {
        PackageManager pm = context.getPackageManager();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(MAX_TASKS, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        int numTasks = recentTasks.size();
        Intent intent;
        ActivityManager.RecentTaskInfo recentInfo = null;
        ActivityInfo homeInfo =  new Intent(Intent.ACTION_MAIN).addCategory(
                    Intent.CATEGORY_HOME).resolveActivityInfo(pm, 0); 
        
        int processRecent = 0;
        for (int i = 0; i < numTasks && (processRecent < MAX_TASKS); ++i) {
            recentInfo = recentTasks.get(i);
            intent = new Intent(recentInfo.baseIntent);
            // The original activity, when recorded, names the task's component more exactly than
            // the base intent does.
            if (recentInfo.origActivity != null) {
                intent.setComponent(recentInfo.origActivity);
            }
            
            if (isCurrentHomeActivity(context, intent.getComponent(), homeInfo)) {
                continue;
            }
            if (intent.getComponent().getPackageName().equals(context.getPackageName())) {
                continue;
            }
            DebugUtil.log("intent.getComponent()=" + intent.getComponent());
            try {
                ActivityManagerNative.getDefault().removeTask(recentInfo.persistentId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
	}

    /**
     * Cancels any pending update alarm and, when flag is true, schedules a new one every 10000 ms.
     * Since matching PendingIntents compare equal, the cancel reaches an alarm set by another
     * receiver instance.
     */
    public void setAlarmNotify(Context context, boolean flag) {
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
        }
        if (mPendingIntent == null) {
            mPendingIntent = PendingIntent
                    .getBroadcast(context, 0,
                            new Intent("com.gionee.clean.UPDATEWIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT);
        }
        mAlarmManager.cancel(mPendingIntent);
        if (flag) {
            // A start time of 0 lies in the past, so the first update fires at once and then
            // repeats every ten seconds; RTC does not wake a sleeping device.
            mAlarmManager.setRepeating(AlarmManager.RTC, 0,
                    10000L,
                    mPendingIntent);
        }
    }

    private RemoteViews initRemoteViews(Context context) {
    	RemoteViews views = null;
    	// Uses the white layout only for the launcher's light theme and the default layout for any
    	// other theme.
    	if (ThemeUtil.getThemeTypeLauncher(context).equals(
    			"LIGHTTHEME")) {
    		views = new RemoteViews(context.getPackageName(),
    				R.layout.oneclean_appwidget_white);
    	} else {
    		views = new RemoteViews(context.getPackageName(),
    				R.layout.oneclean_appwidget);
    	}
    	// Read only while unset and when icon info exists; a value of 0 or less leaves the layout
    	// padding as it is.
    	if (sSpace == -1 && OneCleanUtil.getInstance(context).mIconInfo != null) {
    		sSpace = OneCleanUtil.getInstance(context).mIconInfo.getSpaceHeight();
    	}
    	DebugUtil.log("updateAppWidget: space: " + sSpace);
        if (sSpace > 0) {
            views.setViewPadding(R.id.gn_widget_title_text, 0, sSpace, 0, 0);
        }
        
        if (sTextSize == -1 && OneCleanUtil.getInstance(context).mIconInfo != null) {
        	sTextSize = OneCleanUtil.getInstance(context).mIconInfo.getTitleSize();
        }
        DebugUtil.log("updateAppWidget: textSize: " + sTextSize);
        if (sTextSize > 0) {
            views.setTextViewTextSize(R.id.gn_widget_title_text, TypedValue.COMPLEX_UNIT_PX, sTextSize);
            // The percentage text is 10 px larger than the title; for example, a 30 px title gives
            // a 40 px percentage.
            views.setTextViewTextSize(R.id.widgettext, TypedValue.COMPLEX_UNIT_PX, sTextSize + 10);
        }
        return views;
    }
    
    /**
     * Builds one RemoteViews and pushes it to each given widget. With isSkinable it shows the
     * updating view; otherwise it skips the redraw while a clean runs and shows the used-memory
     * percentage computed with cleanSize.
     */
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds, boolean isSkinable, long cleanSize) {
        DebugUtil.log("updateAppWidget appWidgetIds = " + appWidgetIds.toString());
        RemoteViews views = initRemoteViews(context);
		if (views == null) {
			new RuntimeException("here").fillInStackTrace();
			DebugUtil.log("error remote view is null");
		} else {
		    if(isSkinable) {
                views.setViewVisibility(R.id.widgetimage, View.GONE);
                views.setViewVisibility(R.id.widgettext, View.GONE);
                views.setViewVisibility(R.id.widgetupdate, View.VISIBLE);
		    } else {
		        if (OneCleanUtil.getInstance(context).isClean()) {
		            DebugUtil.log("is cleaning, widget is return");
		            return;
		        }
		        String s = OneCleanUtil.getInstance(context).getRatioUsedMem(cleanSize);
			    int i = Integer.parseInt(s);
			    
	            // Picks the image by percentage: 1 to 50, 51 to 70, 71 to 99 and exactly 100 each
	            // get their own drawable, while 0 or any other value leaves the layout's image
	            // unchanged. For example, "63" selects the second image and shows "63%".
	            if (i > 0 && i <= 50) {
	                views.setImageViewResource(R.id.widgetimage,
	                        R.drawable.gn_widget_loading_26);
	            } else if (i > 50 && i <= 70) {
	                views.setImageViewResource(R.id.widgetimage,
	                        R.drawable.gn_widget_loading_27);
	            } else if (i > 70 && i < 100) {
	                views.setImageViewResource(R.id.widgetimage,
	                        R.drawable.gn_widget_loading_28);
	            } else if (i == 100) {
	                views.setImageViewResource(R.id.widgetimage,
	                        R.drawable.gn_widget_loading_29);
	            }
	            CharSequence chrPercentage = s + "%";
	            DebugUtil.log("updateAppWidget: s: " + chrPercentage);
	            views.setTextViewText(R.id.widgettext, chrPercentage);
	            views.setViewVisibility(R.id.widgetimage, View.VISIBLE);
	            views.setViewVisibility(R.id.widgettext, View.VISIBLE);
	            views.setViewVisibility(R.id.widgetupdate, View.GONE);
		    }
        	final int N = appWidgetIds.length;
    		for (int i = 0; i < N; i++) {
    			int appWidgetId = appWidgetIds[i];
    			Intent intent = new Intent(context, CleanAppWidgetProvider.class);
    			intent.setAction("com.android.gionee.clean.ONECLEAN");
    			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    			// A distinct data URI per widget keeps the PendingIntents apart, since they share
    			// request code 0 and FLAG_UPDATE_CURRENT would otherwise let the last widget's
    			// extra replace every other widget's.
    			intent.setData(Uri.parse("//content/widgetid/"+String.valueOf(appWidgetId)));
    			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 
    					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    			views.setOnClickPendingIntent(R.id.widgetimage, pendingIntent);
    			appWidgetManager.updateAppWidget(appWidgetId, views);
    		}
		}
    }
	
	/**
	 * Returns the ids of every placed instance of this widget provider.
	 */
	private int[] getWidgetIds(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName provider = new ComponentName(context,
				CleanAppWidgetProvider.class);
		int[] appWidgetIds =
				appWidgetManager.getAppWidgetIds(provider);
		return appWidgetIds;
	}

}
