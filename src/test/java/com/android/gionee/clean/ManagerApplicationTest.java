/*
 * Checks the main screen: its list of tools, the used-memory gauge and which screen each row
 * opens. It also checks that the permission row is dropped when ro.gn.clean.nopermission is set,
 * and that screens take their theme from the gn_theme_type system setting.
 */
package com.android.gionee.clean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

public class ManagerApplicationTest extends PhoneTest {
    private ManagerApplication start() {
        // setup() brings the screen to resumed, so the list and the gauge are filled before it is
        // returned.
        return Robolectric.buildActivity(ManagerApplication.class).setup().get();
    }

    private static String rowText(ListView list, int position, int id) {
        // Inflates a fresh row, so the text comes from the adapter's current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsThreeToolsAndTheUsedMemory() {
        // The gauge is expected to read 62%: 2.5 of 4 GiB used is 62.5%, shown without the
        // fraction.
        ManagerApplication activity = start();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Software management", rowText(list, 0, R.id.title));
        // Row 1 is the permission tool; its summary is checked rather than its title.
        assertEquals("Allow or deny permissions per app", rowText(list, 1, R.id.summary));
        assertEquals("Phone accelerate", rowText(list, 2, R.id.title));
        // 4 GiB of memory, 1.5 GiB free
        assertEquals("62%", ((TextView) activity.findViewById(R.id.text_ram_usage)).getText().toString());
    }

    @Test
    public void eachRowOpensItsScreen() {
        ManagerApplication activity = start();
        Class<?>[] screens = { SoftMrgActivity.class, PermissionManagerActivity.class, PhoneAccelerateActivity.class };
        for (int i = 0; i < screens.length; i++) {
            activity.onItemClick(null, null, i, i);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withoutPermissionControlThePrivacyRowIsLeftOut() {
        // With the property set to "yes", the privacy row goes and the rows after it shift up by
        // one, so position 1 now opens the accelerate screen.
        ShadowSystemProperties.override("ro.gn.clean.nopermission", "yes");
        ManagerApplication activity = start();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Phone accelerate", rowText(list, 1, R.id.title));
        activity.onItemClick(null, null, 1, 1);
        assertEquals(PhoneAccelerateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screensFollowThePhonesTheme() {
        Class<?>[] screens = { ManagerApplication.class, PhoneAccelerateActivity.class, SoftMrgActivity.class };
        for (Class<?> screen : screens) {
            // No theme is set yet, so each screen falls back to the light style.
            assertEquals(R.style.OneCleanLightTheme, themeOf(screen));
        }
        // Writes the same system setting that ThemeUtil reads.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "gn_theme_type", "DARKTHEME");
        for (Class<?> screen : screens) {
            assertEquals(R.style.OneCleanDarkTheme, themeOf(screen));
        }
    }

    @SuppressWarnings("unchecked")
    private static int themeOf(Class<?> screen) {
        // create() alone is enough, since the theme is set before super.onCreate;
        // callGetThemeResId then reads the activity's theme resource id.
        Activity activity = Robolectric.buildActivity((Class<Activity>) screen).create().get();
        return shadowOf(activity).callGetThemeResId();
    }
}
