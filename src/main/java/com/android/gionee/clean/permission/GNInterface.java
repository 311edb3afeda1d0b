/*
 * Callbacks through which the shared permission lists tell a screen that its data changed.
 */
package com.android.gionee.clean.permission;

public interface GNInterface {
    public void onLoadListFinish();
    
    public void onAddPackage();
}
