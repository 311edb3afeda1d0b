/*
 * Checks the one-key clean from its triggers: a shake on the main screen, and a tap on the
 * home-screen widget, along with the memory gauge that both update. Sensor readings are fed to the
 * activity's listener by hand, memory figures are set on the shadow ActivityManager, and widget
 * views are read back from the shadow AppWidgetManager. Results are checked through toasts, the
 * running process list, the gauge text and the next scheduled alarm. OneCleanUtil's running flag
 * is set directly to show that a clean in progress blocks another.
 */
package com.android.gionee.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gionee.clean.utils.OneCleanUtil;
import com.android.gionee.clean.widget.CleanAppWidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import phone.StandInPhone;

public class OneCleanTest extends PhoneTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ActivityManager mAm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    private final SensorManager mSensors = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

    private void shake(ManagerApplication activity, float x) {
        // Feeds one accelerometer reading straight to the activity: x varies, y is 0 and z holds
        // 9.8, about gravity.
        activity.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(mSensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] { x, 0, 9.8f }).build());
    }

    private static String gauge(ManagerApplication activity) {
        return ((TextView) activity.findViewById(R.id.text_ram_usage)).getText().toString();
    }

    private void setFreeMemory(long bytes) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Total memory is 4 GiB, so every percent below is a share of 4 GiB.
        memory.totalMem = 4L << 30;
        memory.availMem = bytes;
        shadowOf(mAm).setMemoryInfo(memory);
    }

    @Test
    public void shakingCleansTheBackgroundProcessesAndToastsTheBytesFreed() throws Exception {
        ManagerApplication activity = Robolectric.buildActivity(ManagerApplication.class).setup().get();
        // A reading of 9 on x does not start a clean.
        shake(activity, 9f);
        assertFalse(OneCleanUtil.getInstance(mContext).isClean());
        // A reading of -25 does: the phone vibrates and the clean runs.
        shake(activity, -25f);
        assertTrue(shadowOf((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Notes' process: 40 MiB; this app's own process is whitelisted
        assertEquals(Formatter.formatFileSize(mContext, 40L << 20) + " freed", ShadowToast.getTextOfLatestToast());
        // Only this app's own process is left.
        assertEquals(1, mAm.getRunningAppProcesses().size());
        // The gauge drops from 62% to 61%: 2.5 GiB less 40 MiB is 2520 of 4096 MiB, about 61.5%.
        assertEquals("61%", gauge(activity));
    }

    @Test
    public void noSecondCleanWhileOneRunsAndNothingFreedSaysSo() throws Exception {
        ManagerApplication activity = Robolectric.buildActivity(ManagerApplication.class).setup().get();
        // Marks a clean as already running, so the next shake has to be ignored.
        OneCleanUtil.getInstance(mContext).setRuningState(true);
        shake(activity, 25f);
        // Gives any worker that did start time to act before the looper is drained, so the asserts
        // below would catch it.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Both seeded processes still run and no toast appeared.
        assertEquals(2, mAm.getRunningAppProcesses().size());
        assertNull(ShadowToast.getLatestToast());

        StandInPhone.boot();
        // Clears the flag, so this shake does run; after StandInPhone.boot() it frees nothing.
        OneCleanUtil.getInstance(mContext).setRuningState(false);
        shake(activity, 25f);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Nothing to clean", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGaugeFollowsMemoryWhileResumedAndStopsWhenPaused() {
        ActivityController<ManagerApplication> controller = Robolectric.buildActivity(ManagerApplication.class).setup();
        ManagerApplication activity = controller.get();
        // Once resumed, the activity is registered for sensor events.
        assertTrue(shadowOf(mSensors).hasListener(activity));
        setFreeMemory(1L << 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time is enough for the gauge to poll: 3 of 4 GiB used reads 75%.
        // getRatioUsedMem then takes the given bytes off used memory: (3 − 1) GiB of 4 GiB is 50%.
        assertEquals("75%", gauge(activity));
        // A clean counts its bytes as already freed
        assertEquals("50", OneCleanUtil.getInstance(mContext).getRatioUsedMem(1L << 30));
        controller.pause();
        // Pausing removes the sensor listener.
        assertFalse(shadowOf(mSensors).hasListener(activity));
        setFreeMemory(3L << 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Free memory is now 3 GiB, which would read 25%, yet after ten seconds the gauge still
        // shows 75% because it stops updating while paused.
        assertEquals("75%", gauge(activity));
    }

    private View widget(int id) {
        // The widget's view as last pushed through AppWidgetManager.
        return shadowOf(AppWidgetManager.getInstance(mContext)).getViewFor(id);
    }

    @Test
    public void theWidgetShowsUsedMemoryAndItsAlarmRunsOnlyWhileEnabledAndTheScreenIsOn() {
        // Creating the widget runs its update, which fills the text and image and schedules the
        // refresh alarm.
        int id = shadowOf(AppWidgetManager.getInstance(mContext)).createWidget(CleanAppWidgetProvider.class,
                R.layout.oneclean_appwidget);
        // 62% is 2.5 of 4 GiB used.
        assertEquals("62%", ((TextView) widget(id).findViewById(R.id.widgettext)).getText().toString());
        assertEquals(R.drawable.gn_widget_loading_27,
                shadowOf(((ImageView) widget(id).findViewById(R.id.widgetimage)).getDrawable()).getCreatedFromResId());
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm repeats every 10000 ms, that is every 10 seconds.
        assertEquals(10000L, shadowOf(alarms).peekNextScheduledAlarm().interval);
        // Screen off cancels the alarm and screen on schedules it again; idle() lets each
        // broadcast reach its receiver.
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Disabling the widget cancels the alarm, and afterwards screen on no longer brings it
        // back.
        new CleanAppWidgetProvider().onReceive(mContext, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void aTapCleansRedrawsAndToastsAndASecondTapSoonAfterOnlyToasts() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(mContext)).createWidget(CleanAppWidgetProvider.class,
                R.layout.oneclean_appwidget);
        // The tap's broadcast carries the widget id, so the right widget is redrawn.
        Intent tap = new Intent("com.android.gionee.clean.ONECLEAN").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        new CleanAppWidgetProvider().onReceive(mContext, tap);
        // The update view shows while the clean runs.
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widgetupdate).getVisibility());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(Formatter.formatFileSize(mContext, 40L << 20) + " freed", ShadowToast.getTextOfLatestToast());
        // After the toast, the update view is hidden and the percentage is shown again.
        assertEquals(View.GONE, widget(id).findViewById(R.id.widgetupdate).getVisibility());
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widgettext).getVisibility());

        // Maps starts running after the first clean, so there is something a clean could kill.
        StandInPhone.run("com.example.maps", 2002, 10240);
        // Coming right after the first tap, this one only toasts; both processes still run, Maps
        // included.
        new CleanAppWidgetProvider().onReceive(mContext, tap);
        assertEquals("Nothing to clean", ShadowToast.getTextOfLatestToast());
        assertEquals(2, mAm.getRunningAppProcesses().size());
    }
}
