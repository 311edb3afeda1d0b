package com.android.gionee.clean.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.android.gionee.clean.R;

/**
 * The phone's theme setting, "DARKTHEME" or "LIGHTTHEME". Light where the system setting is not
 * set.
 */
public class ThemeUtil {
    /**
     * The system setting that holds the theme, for the apps and the launcher's widgets alike.
     */
    public static final String THEME_SETTING = "gn_theme_type";

    public static String getThemeType(Context context) {
        String type = Settings.System.getString(context.getContentResolver(), THEME_SETTING);
        return "DARKTHEME".equals(type) ? "DARKTHEME" : "LIGHTTHEME";
    }

    public static String getThemeTypeLauncher(Context context) {
        return getThemeType(context);
    }

    /**
     * Must run before super.onCreate, so the window is built with the theme.
     */
    public static void setTheme(Activity activity) {
        if (getThemeType(activity.getApplicationContext()).equals("DARKTHEME")) {
            activity.setTheme(R.style.OneCleanDarkTheme);
        } else {
            activity.setTheme(R.style.OneCleanLightTheme);
        }
    }
}
