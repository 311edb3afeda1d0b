/*
 * Stores per-app allow or deny choices for nine sensitive permissions in a settings content
 * provider, and mirrors into two shared lists which third-party apps are allowed or denied for the
 * permission last loaded. loadList queues a load on the worker thread, the results are swapped
 * into the lists on the main thread, and MainHandler then calls the registered GNInterface.
 * setPermission writes one choice, moves the app between the lists and triggers the same callback;
 * when the app has no row yet, rows for every permission its uid requests are inserted on a
 * separate thread. A package receiver adds or removes single entries as apps are installed or
 * removed.
 */
package com.android.gionee.clean.permission;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.gionee.clean.model.ApplicationsState;
import com.android.gionee.clean.model.Packages;
import com.android.gionee.clean.utils.StatisticsUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton holding the enabled and disabled packages for one permission at a time. It is backed
 * by the provider at URI, where status 1 means allowed and 0 means denied. Lists are loaded on the
 * "Permission" thread and handed over, like callbacks, through MainHandler.
 */
public class Permissions {
    /**
     * Rows have packagename, permission, permissiongroup and status columns, as read and written
     * below.
     */
    public static final String URI = "content://com.gionee.settings.PermissionProvider/permissions";
    
    /**
     * Guards only the creation of sInstance.
     */
    private static final Object LOCK = new Object();
    private static Permissions sInstance;
    
    private PackageManager mPm;
    /**
     * The context of the first caller, kept for the singleton's lifetime; the screen passes
     * itself.
     */
    private Context mContext;
    private HandlerThread mThread;
    private BackgroundHandler mBackgroundHandler;
    /**
     * Read by the screen's adapter and changed by the main-thread refill, setPermission, and the
     * receiver's add and remove.
     */
    public ArrayList<Packages> mEnabled = new ArrayList<Packages>();
    public ArrayList<Packages> mDisabled = new ArrayList<Packages>();
    
    /**
     * The index passed around as index or indexPermission selects one entry here; 0 is CALL_PHONE
     * and 8 is CAMERA.
     */
    public static final String[] NAME_PERMISSION = {"android.permission.CALL_PHONE",
        "android.permission.SEND_SMS",                          
        "android.permission.READ_CALL_LOG",
        "android.permission.READ_SMS",
        "android.permission.READ_CONTACTS",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.READ_PHONE_STATE",
        "android.permission.RECORD_AUDIO",
        "android.permission.CAMERA"};
    
    /**
     * Group names parallel to NAME_PERMISSION by index; for example index 1, SEND_SMS, maps to
     * COST_MONEY.
     */
    public static final String[] NAME_GROUP_PERMISSION = {"android.permission-group.COST_MONEY",
        "android.permission-group.COST_MONEY",                          
        "android.permission-group.PERSONAL_INFO",
        "android.permission-group.MESSAGES",
        "android.permission-group.PERSONAL_INFO",
        "android.permission-group.LOCATION",
        "android.permission-group.PHONE_CALLS",
        "android.permission-group.HARDWARE_CONTROLS",
        "android.permission-group.HARDWARE_CONTROLS"};
    
    /**
     * Permission index of the most recent load, written on the worker thread when that load
     * starts; -1 until then.
     */
    private int mCurrentIndex = -1;
    /**
     * Group written for permissions that declare none.
     */
    private String mDefaultGrpName = "DefaultGrp";
    
    /**
     * Target of MainHandler callbacks; replaced on every loadList call.
     */
    private GNInterface mGnInterface;
    /**
     * Built with the looper of the thread that constructs the singleton, which is the main thread
     * when the screen's onCreate calls getInstance, so its callbacks run on the UI thread.
     */
    final MainHandler mMainHandler = new MainHandler();
    private PackageChangedReceiver mPackageChangedReceiver;
    
    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static Permissions getInstance(Context context) {
        synchronized(LOCK) {
            if (sInstance == null) {
                sInstance = new Permissions(context);
            }
        }
        return sInstance;
    }
    
    private Permissions(Context context) {
        mContext = context;
        mPm = mContext.getPackageManager();
        // The worker lives as long as the singleton, and loads run on it one at a time in message
        // order.
        mThread = new HandlerThread("Permission");
        mThread.start();
        mBackgroundHandler = new BackgroundHandler(mThread.getLooper());
        mPackageChangedReceiver = new PackageChangedReceiver();
        // Registered with the stored context, so installs and removals are tracked from first use
        // on.
        mPackageChangedReceiver.registerReceiver();
    }
    
    /**
     * Counts status 1 rows for this permission name across all packages; apps with no row are not
     * counted, unlike in getNumAllowPermission.
     */
    public int getAllowNum(String permission) {
        Cursor queryResult = mContext.getContentResolver().query(Uri.parse(URI) ,
                null ,
                "permission = ? and status = ?" , 
                new String[] {permission , "1"} , null);
        int result = queryResult.getCount();
        queryResult.close();
        return result;
    }
    
    /**
     * Writes status as 1 or 0 for this package and permission, moves pkg to the matching list, and
     * posts the reload-finished message so the screen redraws; it returns true in every case. Both
     * outer branches make the same list moves and differ only in whether rows are first created.
     */
    public boolean setPermission(Packages pkg, int indexPermission, boolean status) {
        Log.v("GN_OneClean" , "set " + NAME_PERMISSION[indexPermission] + " for " + pkg.mName);
        ContentValues cv = new ContentValues();
        cv.put("status", status ? 1 : 0);
        
        int result = mContext.getContentResolver().
                update(Uri.parse(URI) , 
                cv , 
                "packagename = ? and permission = ?" , 
                new String[] {pkg.mPackageName , NAME_PERMISSION[indexPermission]});
        Log.v("GN_OneClean" , "result: " + result);
       
        // No row matched, so the package has no row for this permission yet; rows are inserted on
        // a new thread while the lists change at once.
        if(result <= 0) {
            new Thread(new Runnable() {
                public void run() {
                    insertPermissinDB(pkg.mPackageName , NAME_PERMISSION[indexPermission], status);
                }
            }).start();
            // The statistics event carries the package name prefixed with 0 for denied, or 1 for
            // allowed.
            if (status == false) {
                mEnabled.remove(pkg);
                mDisabled.add(pkg);
                mMainHandler.sendEmptyMessage(MainHandler.MSG_RLOAD_LIST_FINISHED);
                StatisticsUtil.writeMessageByIntent(mContext, 
                        StatisticsUtil.PERMISSIONS[indexPermission], "0" + pkg.mPackageName);
            } else {
                mDisabled.remove(pkg);
                mEnabled.add(pkg);
                mMainHandler.sendEmptyMessage(MainHandler.MSG_RLOAD_LIST_FINISHED);
                StatisticsUtil.writeMessageByIntent(mContext, 
                        StatisticsUtil.PERMISSIONS[indexPermission], "1" + pkg.mPackageName);
            }
        } else if (result > 0) {
            if (status == false) {
                mEnabled.remove(pkg);
                mDisabled.add(pkg);
                mMainHandler.sendEmptyMessage(MainHandler.MSG_RLOAD_LIST_FINISHED);
                StatisticsUtil.writeMessageByIntent(mContext, 
                        StatisticsUtil.PERMISSIONS[indexPermission], "0" + pkg.mPackageName);
            } else {
                mDisabled.remove(pkg);
                mEnabled.add(pkg);
                mMainHandler.sendEmptyMessage(MainHandler.MSG_RLOAD_LIST_FINISHED);
                StatisticsUtil.writeMessageByIntent(mContext, 
                        StatisticsUtil.PERMISSIONS[indexPermission], "1" + pkg.mPackageName);
            }
        }
        return true;
    }
    
    /**
     * Inserts one row per permission collected from all packages that share this package's uid;
     * only currentPermission gets the requested status, and every other row starts allowed (1). If
     * the package is not found, nothing is inserted and no broadcast is sent; otherwise
     * com.gionee.action.UPDATE_PERM_DB is broadcast afterwards.
     */
    private void insertPermissinDB(String packageName, 
                                   String currentPermission, 
                                   boolean status) {
        mPm = mContext.getPackageManager();
        List<PermissionInfo> mPermsList = new ArrayList<PermissionInfo>();
        Set<PermissionInfo> permSet = new HashSet<PermissionInfo>();
        final String LOG_TAG = "GN_OneClean";
        // Get the package info
        PackageInfo pkgInfo;
        try {
            pkgInfo = mPm.getPackageInfo(packageName, (PackageManager.GET_PERMISSIONS));
        } catch (NameNotFoundException e) {
            Log.d(LOG_TAG, "Could'nt retrieve permissions for package:" + packageName);
            return;
        }
        
        // A uid of -1 leaves the set empty, so no rows are inserted, though the broadcast is still
        // sent.
        if ((pkgInfo.applicationInfo != null) && 
            (pkgInfo.applicationInfo.uid != -1)) {
            getAllUsedPermissions(pkgInfo.applicationInfo.uid, permSet);
        }
        
        for(PermissionInfo tmpInfo :  permSet) {
            mPermsList.add(tmpInfo);
        }
        ContentResolver cr = mContext.getContentResolver();
        for (PermissionInfo pInfo : mPermsList) {
            String grpName = mDefaultGrpName;
            // Permissions with no group are stored under DefaultGrp.
            if(pInfo.group == null) {
                grpName = mDefaultGrpName;
            } else {
                grpName = pInfo.group;
            }
            ContentValues cv = new ContentValues();
            cv.put("packagename" , packageName);
            cv.put("permission" , pInfo.name);
            cv.put("permissiongroup" , grpName);
            // Match by full permission name, such as android.permission.CAMERA.
            if(pInfo.name.equals(currentPermission)){
                cv.put("status" , status ? 1 : 0);
            } else {
                cv.put("status" , 1);
            }
            cr.insert(Uri.parse(URI) , cv);
        }
        
        Intent intent = new Intent();
        intent.setAction("com.gionee.action.UPDATE_PERM_DB");
        mContext.sendBroadcast(intent);
    }
    
    /**
     * Every package that shares the uid contributes, so an app in a shared-uid group also gets
     * rows for the permissions its siblings request.
     */
    private void getAllUsedPermissions(int sharedUid, Set<PermissionInfo> permSet) {
        String[] sharedPkgList = mPm.getPackagesForUid(sharedUid);
        if ((sharedPkgList == null) || (sharedPkgList.length == 0)) {
            return;
        }
        for(String sharedPkg : sharedPkgList) {
            getPermissionsForPackage(sharedPkg, permSet);
        }
    }
    
    /**
     * An unknown package is logged and adds nothing.
     */
    private void getPermissionsForPackage(String packageName, Set<PermissionInfo> permSet) {
        PackageInfo pkgInfo;
        final String LOG_TAG = "GN_OneClean";
        try {
            pkgInfo = mPm.getPackageInfo(packageName, (PackageManager.GET_PERMISSIONS));
        } catch (NameNotFoundException e) {
            Log.d(LOG_TAG, "Could'nt retrieve permissions for package:" + packageName);
            return;
        }
        if ((pkgInfo != null) && (pkgInfo.requestedPermissions != null)) {
            extractPerms(pkgInfo.requestedPermissions, permSet);
        }
    }
    
    /**
     * Names the system cannot resolve are logged and skipped, so they get no row.
     */
    private void extractPerms(String strList[], Set<PermissionInfo> permSet) {
        if ((strList == null) || (strList.length == 0)) {
            return;
        }
        for(String permName : strList) {
            try {
                PermissionInfo tmpPermInfo = mPm.getPermissionInfo(permName, 0);
                if(tmpPermInfo != null) {
                    permSet.add(tmpPermInfo);
                }
            } catch (NameNotFoundException e) {
                final String LOG_TAG = "GN_OneClean";
                Log.d(LOG_TAG, "Ignoring unknown permission:" + permName);
            }
        }
    }
    
    /**
     * If a load is queued but not yet started, no second message is sent, and the queued load runs
     * with its own index, not this one; the callback is still replaced. A load already running
     * does not block a new message.
     */
    public void loadList(GNInterface callback, int index){
        mGnInterface = callback;
        if (!mBackgroundHandler.hasMessages(BackgroundHandler.MSG_LOAD_LIST)) {
            // arg1 carries the permission index to the worker.
            Message m = mBackgroundHandler.obtainMessage(BackgroundHandler.MSG_LOAD_LIST, index, 0);
            mBackgroundHandler.sendMessage(m);
        }
    }
    
    /**
     * Runs on the worker thread and fills new lists, which replace both lists' contents on the
     * main thread, where the screen reads them. Only third-party apps granted the permission are
     * listed. A package is disabled only if a status 0 row exists; having no row counts as enabled.
     */
    private void handleLoadList(int index) {
         ContentResolver cr = mContext.getContentResolver();
         final ArrayList<Packages> enabled = new ArrayList<Packages>();
         final ArrayList<Packages> disabled = new ArrayList<Packages>();
         // Fetched without permission data; membership is decided per app through checkPermission
         // below.
         List<PackageInfo> pkgInfos = mPm.getInstalledPackages(0);
         for(int i=0 ; i<pkgInfos.size() ; i++){
             PackageInfo info = pkgInfos.get(i);
             if(ApplicationsState.THIRD_PARTY_FILTER.filterApp(info.applicationInfo)){
                 // The system grant decides whether an app is listed at all, and the provider row
                 // decides only which list it joins.
                 if(mPm.checkPermission(NAME_PERMISSION[index], info.packageName) == PackageManager.PERMISSION_GRANTED) {
                     Packages temp = new Packages(info.applicationInfo.loadLabel(mPm) , info.applicationInfo.loadIcon(mPm) , info.packageName);
                     Cursor queryResult = cr.query(Uri.parse(URI) , 
                             new String[] {"status"} , 
                             "packagename = ? and permission = ? and status = ?" , 
                             new String[] {info.packageName , NAME_PERMISSION[index] , "0"} , null);
                     Log.v("GN_OneClean" , "Permissions--> has permission and queryResult for status 0 is " + queryResult.getCount());
                   // A count above zero means at least one status 0 row for this app and
                   // permission.
                   if(queryResult.getCount() > 0) {
                       disabled.add(temp);
                   } else {
                       /**
                        * the db table does not have the record or status column of the package is 1.
                        */
                       enabled.add(temp);
                   }
                   queryResult.close();
             }
         }
        }
         // The worker builds into locals, and the shared lists change only on the main thread,
         // where the adapter reads them. This runnable is queued before the finish message sent by
         // BackgroundHandler, so the lists are already refilled when onLoadListFinish runs.
         mMainHandler.post(new Runnable() {
             public void run() {
                 mEnabled.clear();
                 mEnabled.addAll(enabled);
                 mDisabled.clear();
                 mDisabled.addAll(disabled);
             }
         });
    }
    
    /**
     * Counts third-party apps granted the permission that have no status 0 row, the same test
     * handleLoadList uses for enabled, so it equals the enabled list size a load of this index
     * would give. It scans packages and queries the provider on the caller's thread.
     */
    public int getNumAllowPermission(int index){
        ContentResolver cr = mContext.getContentResolver();
        List<PackageInfo> pkgInfos = mPm.getInstalledPackages(0);
        int result = 0;
        for(int i=0 ; i<pkgInfos.size() ; i++){
            PackageInfo info = pkgInfos.get(i);
            if(ApplicationsState.THIRD_PARTY_FILTER.filterApp(info.applicationInfo)){
                if(mPm.checkPermission(NAME_PERMISSION[index], info.packageName) == PackageManager.PERMISSION_GRANTED) {
                    Cursor queryResult = cr.query(Uri.parse(URI) , 
                            new String[] {"status"} , 
                            "packagename = ? and permission = ? and status = ?" , 
                            new String[] {info.packageName , NAME_PERMISSION[index] , "0"} , null);
                    Log.v("GN_OneClean" , "Permissions--> has permission and queryResult is " + queryResult.getCount());
                     if(queryResult.getCount() <= 0) {
                         result++;
                     } 
                    queryResult.close();
                }
            }
        }
        return result;
    }
    
    
    /**
     * Runs on the "Permission" worker thread.
     */
    class BackgroundHandler extends Handler {
        static final int MSG_LOAD_LIST = 0;
        BackgroundHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_LIST:
                    // Recorded before loading, so addPackage filters new installs by the
                    // permission now shown.
                    mCurrentIndex = msg.arg1;
                    handleLoadList(msg.arg1);
                    // Queued behind the runnable that handleLoadList posted, so the callback sees
                    // the new lists.
                    mMainHandler.sendEmptyMessage(MainHandler.MSG_RLOAD_LIST_FINISHED);
                    break;
            }
        }
    }
    
    /**
     * Scans enabled from the end, then disabled, matching by package name, and stops at the first
     * hit; a name present in both lists is removed from enabled only.
     */
    void removePackage(String pkgName) {
        for(int i=mEnabled.size() - 1 ; i>=0 ; i--) {
            Packages temp = mEnabled.get(i);
            if(temp.mPackageName.equals(pkgName)) {
                mEnabled.remove(temp);
                return;
            }
        }
        for(int i=mDisabled.size() - 1 ; i>=0 ; i--) {
            Packages temp = mDisabled.get(i);
            if(temp.mPackageName.equals(pkgName)) {
                mDisabled.remove(temp);
                return;
            }
        }
    }
    
    /**
     * Uses the third-party and status 0 rules against mCurrentIndex. Nothing is added before the
     * first load.
     */
    void addPackage(String pkgName){
        ContentResolver cr = mContext.getContentResolver();
        PackageInfo info;
        try {
            // An unknown name prints a stack trace and changes nothing.
            info = mPm.getPackageInfo(pkgName, 0);
       
            Packages temp = new Packages(info.applicationInfo.loadLabel(mPm) , info.applicationInfo.loadIcon(mPm) , info.packageName);
            
            if(mCurrentIndex != -1 && ApplicationsState.THIRD_PARTY_FILTER.filterApp(info.applicationInfo)
                    && mPm.checkPermission(NAME_PERMISSION[mCurrentIndex], info.packageName) == PackageManager.PERMISSION_GRANTED){
                Cursor queryResult = cr.query(Uri.parse(URI) , 
                        new String[] {"status"} , 
                        "packagename = ? and permission = ? and status = ?" , 
                        new String[] {info.packageName , NAME_PERMISSION[mCurrentIndex] , "0"} , null);
                if(queryResult.getCount() > 0) {
                    // contains relies on Packages.equals to keep a repeated broadcast from adding
                    // the same app twice.
                    if(!mDisabled.contains(temp)) mDisabled.add(temp);
                } else {
                    if(!mEnabled.contains(temp)) mEnabled.add(temp);
                }
                queryResult.close();
            }
            
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        
    }
    
    class PackageChangedReceiver extends BroadcastReceiver{
        void registerReceiver() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: data URI, and a filter with no data scheme would
            // match none of them.
            filter.addDataScheme("package");
            mContext.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionStr = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(actionStr)) {
                Log.v("GN_OneClean","ACTION_PACKAGE_ADDED");
                Uri data = intent.getData();
                // For package:com.example.app, the scheme-specific part is the package name
                // com.example.app.
                String pkgName = data.getEncodedSchemeSpecificPart();
                addPackage(pkgName);
                // Both install and removal send MSG_ADD_PACKAGE, so the screen's onAddPackage
                // redraws for either.
                mMainHandler.sendEmptyMessage(MainHandler.MSG_ADD_PACKAGE);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(actionStr)) {
                Uri data = intent.getData();
                String pkgName = data.getEncodedSchemeSpecificPart();

                removePackage(pkgName);
                mMainHandler.sendEmptyMessage(MainHandler.MSG_ADD_PACKAGE);
            }
            
        }
    }
    
    /**
     * Forwards messages to whichever GNInterface loadList last set; with none set, they are
     * dropped.
     */
    class MainHandler extends Handler {
        static final int MSG_RLOAD_LIST_FINISHED = 1;
        static final int MSG_ADD_PACKAGE = 2;
        
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RLOAD_LIST_FINISHED:
                    if (mGnInterface != null) {
                        mGnInterface.onLoadListFinish();
                    }
                    break;
                    
                case MSG_ADD_PACKAGE:
                    if (mGnInterface != null) {
                        mGnInterface.onAddPackage();
                    }
                    break;
            }
        }
    }
}
