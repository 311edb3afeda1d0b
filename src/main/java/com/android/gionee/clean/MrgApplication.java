/*
 * Application class that writes one debug log line at process start, then runs the default setup.
 */
package com.android.gionee.clean;

import android.app.Application;
import android.util.Log;

public class MrgApplication extends Application {
    @Override
    public void onCreate() {
        Log.d("mrg-demo", "is running");
        super.onCreate();
    }
}
