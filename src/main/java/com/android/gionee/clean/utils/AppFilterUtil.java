package com.android.gionee.clean.utils;

import android.content.pm.ApplicationInfo;

public class AppFilterUtil {
    public interface AppFilter {
        boolean filterApp(ApplicationInfo info);
    }

    /**
     * Apps the user installed: not system apps, or system apps that were updated.
     */
    public static final AppFilter THIRD_PARTY_FILTER = new AppFilter() {
        @Override
        public boolean filterApp(ApplicationInfo info) {
            return (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    || (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        }
    };
}
