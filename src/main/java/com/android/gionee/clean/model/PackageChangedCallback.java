/*
 * Callback for package events, each reported by package name: added, removed, moved location or
 * changed.
 */
package com.android.gionee.clean.model;

public interface PackageChangedCallback {
    void addPackage(String packageName);

    void removePackage(String packageName);

    void locationChange(String packageName);

    void packageChanged(String packageName);
}
