package com.android.gionee.clean;

/**
 * Passed to ApplicationsState.onResume so it can report load, clean and package events back to the
 * screen.
 */
public interface Callbacks {
	/**
	 * Call back when resume finish
	 * @param state
	 */
	void onResumedFinish(int state);
	
	/**
	 * Call back when clean end
	 */
	void onCleanFinish();
	
	/**
	 * Call back when a package changes
	 */
	void onPackageChanged();
	
}
