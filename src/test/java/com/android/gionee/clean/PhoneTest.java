package com.android.gionee.clean;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.gionee.clean.model.ApplicationsState;
import com.android.gionee.clean.model.CachesInfo;
import com.android.gionee.clean.model.RunningAppsInfo;
import com.android.gionee.clean.permission.Permissions;
import com.android.gionee.clean.utils.OneCleanUtil;
import com.android.gionee.clean.widget.CleanAppWidgetProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import phone.StandInPhone;

/**
 * Each test runs on a newly seeded stand-in phone, in a new app process: no singleton of an
 * earlier test is left.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    @Before
    public void bootPhone() {
        for (Class<?> singleton : new Class<?>[] { ApplicationsState.class, CachesInfo.class, RunningAppsInfo.class,
                Permissions.class, OneCleanUtil.class }) {
            ReflectionHelpers.setStaticField(singleton, "sInstance", null);
        }
        ApplicationsState.MOVINGITEMS.clear();
        ReflectionHelpers.setStaticField(CleanAppWidgetProvider.class, "sCurrentMills", 0L);
        ReflectionHelpers.setStaticField(CleanAppWidgetProvider.class, "sScreenReceiver", null);
        StandInPhone.seed();
    }

    /**
     * Runs the main looper while the app's background threads work, until the condition holds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition never held", condition.call());
    }
}
