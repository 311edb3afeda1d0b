/*
 * Registers itself for package broadcasts and turns each broadcast into calls on the callback
 * given at registration.
 */
package com.android.gionee.clean.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.gionee.clean.model.PackageChangedCallback;

/**
 * Hands package installs, removals, changes and SD card moves to a PackageChangedCallback. The
 * registering screen unregisters it.
 */
public class PackgeChangedReceiver extends BroadcastReceiver {
    /**
     * Set before the filters are registered, so no broadcast arrives while it is null.
     */
    private PackageChangedCallback mCallback;

    public void registerReceiver(Context context, PackageChangedCallback callback) {
        mCallback = callback;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
        // Kept apart from the package filter because these broadcasts carry no data URI, which a
        // filter with a data scheme would not match.
        IntentFilter sdFilter = new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        context.registerReceiver(this, sdFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String[] pkgs = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
        // Storage broadcasts list their packages in this extra. Each package gets locationChange,
        // whether the storage became available or unavailable.
        if (pkgs != null) {
            // SD card apps available or unavailable
            for (String pkg : pkgs) {
                mCallback.locationChange(pkg);
            }
            return;
        }
        // The package name is the part of the data URI after package:.
        String pkg = intent.getData().getSchemeSpecificPart();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            mCallback.addPackage(pkg);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            mCallback.removePackage(pkg);
        } else {
            mCallback.packageChanged(pkg);
        }
    }
}
