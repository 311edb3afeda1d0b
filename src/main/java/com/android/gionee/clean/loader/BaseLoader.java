/*
 * Provides a shared base for the app's background loaders. The constructor caches the context,
 * PackageManager and ActivityManager for subclasses to use in loadInBackground. Each lifecycle
 * override logs under the GN_OneClean tag and then hands off to the framework. Because
 * onStartLoading calls forceLoad, every start of the loader runs a new background load instead of
 * reusing an earlier result.
 */
package com.android.gionee.clean.loader;

import android.app.ActivityManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {

	protected Context mContext;
	/**
	 * Taken from the context once at construction and shared by subclasses for package and intent
	 * queries.
	 */
	protected PackageManager mPm;
	protected ActivityManager mAm;

	public BaseLoader(Context context) {
		super(context);
		mContext = context;
		mPm = context.getPackageManager();
		mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	@Override
	public void forceLoad() {
		Log.d("GN_OneClean", "dev: forceLoad");
		super.forceLoad();
	}
	
	@Override
	public void deliverResult(D data) {
		Log.d("GN_OneClean", "dev: deliverResult");
		super.deliverResult(data);
	}
	
	/**
	 * Forces a load before the framework's own start handling, so a loader that is restarted
	 * always reloads even if it already delivered data.
	 */
	@Override
	protected void onStartLoading() {
		Log.d("GN_OneClean", "dev: onStartLoading");
		forceLoad();
		super.onStartLoading();
	}
	
	@Override
	public void onCanceled(D data) {
		Log.d("GN_OneClean", "dev: onCanceled");
		super.onCanceled(data);
	}
	
	@Override
	public void onContentChanged() {
		Log.d("GN_OneClean", "dev: onForceLoad");
		super.onContentChanged();
	}
	
	@Override
	protected void onReset() {
		Log.d("GN_OneClean", "dev: onReset");
		super.onReset();
	}
	
	@Override
	protected void onStopLoading() {
		Log.d("GN_OneClean", "dev: onStopLoading");
		super.onStopLoading();
	}

	@Override
	protected void onAbandon() {
		Log.d("GN_OneClean", "dev: onAbandon");
		super.onAbandon();
	}
	
	@Override
	protected void onForceLoad() {
		Log.d("GN_OneClean", "dev: onForceLoad");
		super.onForceLoad();
	}
	
	@Override
	protected D onLoadInBackground() {
		Log.d("GN_OneClean", "dev: onLoadInBackground");
		return super.onLoadInBackground();
	}
}
