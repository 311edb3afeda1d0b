/*
 * Main screen that lists three feature entries, shows current RAM usage, and runs a memory clean
 * when the phone is shaken. onCreate builds the list and binds to the shared OneCleanUtil instance
 * as its callback. onResume and onPause start and stop both RAM polling and accelerometer
 * listening, so neither runs while the screen is hidden. A strong shake vibrates, logs a statistic
 * and, unless a clean is already running, starts both animations and asks OneCleanUtil to clean.
 * OneCleanUtil reports back through onUpdateRam with new usage figures and through onFinishClean
 * with the freed byte count, which stops the animations and shows a toast.
 */
package com.android.gionee.clean;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gionee.clean.model.ItemInfo;
import com.android.gionee.clean.utils.DebugUtil;
import com.android.gionee.clean.utils.GNToast;
import com.android.gionee.clean.utils.HelperUtils;
import com.android.gionee.clean.utils.OneCleanUtil;
import com.android.gionee.clean.utils.StatisticsUtil;
import com.android.gionee.clean.view.MainUiListAdapter;

import java.util.ArrayList;

public class ManagerApplication extends BaseActivity implements SensorEventListener, OneCleanUtil.OneCleanUtilCallBack {
    /**
     * List positions used by onItemClick; they match the item order built in getAdapter when all
     * three items are shown.
     */
    private final int mPhoneAccelerateActivity = 2;
    private final int mPermissionManagerActivity = 1;
    private final int mSoftMrgActivity = 0;

    private String mRamUsaged;
    private ImageView mImageView;
    private SensorManager mSensorManager;
    private Vibrator mVibrator;
    private AnimationDrawable mAnimationDrawable;
    private AnimationDrawable mAnimationDrawable2;
    private OneCleanUtil mOneCleanUtil;
    private TextView mRamUsagedText;
    private ImageView mRamUsagedView;
    private Resources mRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_application);

        // Cached before getAdapter runs, because getAdapter reads string arrays and drawables from
        // it.
        mRes = getResources();

        mImageView = (ImageView) findViewById(R.id.shake);
        mRamUsagedView = (ImageView) findViewById(R.id.bg_ram_usage);
        mRamUsagedText = (TextView) findViewById(R.id.text_ram_usage);

        ListView listView = (ListView) findViewById(R.id.listview);
        // The activity is its own item click listener; onItemClick maps the clicked position to a
        // target screen.
        listView.setOnItemClickListener(this);
        listView.setAdapter(getAdapter());

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mOneCleanUtil = OneCleanUtil.getInstance(this);
        // Registering this activity as the callback is how onFinishClean and onUpdateRam get
        // called.
        mOneCleanUtil.setCallback(this);

        // Fills in the RAM percentage at once instead of waiting for the first polled update.
        onUpdateRam();
    }

    @Override
    protected void onResume() {
        // Polling and shake listening are limited to the resumed period; onPause undoes both.
        mOneCleanUtil.startUpdateRam();
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        mOneCleanUtil.stopUpdateRam();
        super.onPause();
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_manager_application;
    }

    @Override
    protected boolean getHasBackOption() {
        return false;
    }

    private MainUiListAdapter getAdapter() {
        ArrayList<ItemInfo> data = new ArrayList<ItemInfo>();
        String[] title = mRes.getStringArray(R.array.ui_main);
        String[] summary;
        if (HelperUtils.isNotSupportSDCard()) {
            summary = mRes.getStringArray(R.array.ui_main_summary_not_support_sd);
        } else {
            summary = mRes.getStringArray(R.array.ui_main_summary);
        }
        Drawable[] icon = {
                mRes.getDrawable(R.drawable.icon_software_mrg),
                mRes.getDrawable(R.drawable.icon_privacy_policy),
                mRes.getDrawable(R.drawable.icon_phone_accelerate),
        };

        // Titles, summaries and icons are matched by index, so each string array needs at least
        // three entries. When permission control is not supported, the item at index 1 is skipped,
        // leaving two rows: position 0 is software management and position 1 is phone
        // acceleration.
        for (int i = 0; i < icon.length; i++) {
            ItemInfo item = new ItemInfo(title[i], icon[i], summary[i]);
            if (HelperUtils.notSupportPermissionControl() && i == 1) {
                continue;
            }
            data.add(item);
        }
        MainUiListAdapter adapter = new MainUiListAdapter(this, data);
        return adapter;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();

        switch (position) {
        case mSoftMrgActivity:
            intent.setClass(this, SoftMrgActivity.class);
            startActivity(intent);
            break;
        case mPermissionManagerActivity:// 隐私保护位置
            // With the privacy row removed, position 1 holds the phone acceleration row, so the
            // same position opens a different screen depending on device support.
            if (HelperUtils.notSupportPermissionControl()) {
                intent.setClass(this, PhoneAccelerateActivity.class);
            } else {
                intent.setClass(this, PermissionManagerActivity.class);
            }
            startActivity(intent);
            break;
        case mPhoneAccelerateActivity:
            intent.setClass(this, PhoneAccelerateActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Only the x-axis reading is tested, and only a magnitude above 19 (in the sensor's
            // m/s² units) counts as a shake; for example, -20.5 triggers and 18.9 does not.
            if ((Math.abs(values[0]) > 19)) {
                DebugUtil.log("onSensorChanged: ");
                mVibrator.vibrate(300);
                StatisticsUtil.writeMessageByIntent(this, "B2", null);
                // isClean keeps a second clean from starting while one is running; the vibration
                // and the statistic still fire on every shake.
                if (!OneCleanUtil.getInstance(this).isClean()) {
                    startAnim();
                    OneCleanUtil.getInstance(this).clean(0);
                }

            }
        }
    }

    private void startAnim() {
        // The rotating frame animation becomes the background and the foreground image is cleared
        // so the animation is visible; getBackground then returns it as an AnimationDrawable.
        mImageView.setBackgroundResource(R.anim.shake_rotate);
        mImageView.setImageDrawable(null);
        mAnimationDrawable = (AnimationDrawable) mImageView.getBackground();

        // This cast requires the RAM view's background, which is set outside this method, to be an
        // AnimationDrawable.
        mAnimationDrawable2 = (AnimationDrawable) mRamUsagedView.getBackground();
        mRamUsagedView.setImageDrawable(null);

        mAnimationDrawable.start();
        mAnimationDrawable2.start();
    }

    private void stopAnim() {
        // The null checks let onFinishClean run even if no animation was ever started; the static
        // images are restored so the views look as they did before the shake.
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
            mImageView.setBackground(null);
            mImageView.setImageResource(R.drawable.icon_shake);
        }
        if (mAnimationDrawable2 != null) {
            mAnimationDrawable2.stop();
            mRamUsagedView.setImageResource(R.drawable.bg_ram_usage);
        }
    }

    @Override
    public void onFinishClean(long size) {
        stopAnim();
        // Only a positive freed size refreshes the RAM reading and reports the amount, which
        // Formatter turns into a readable size string; zero or less shows the no-result message.
        if (size > 0) {
            onUpdateRam();
            GNToast.showToast(this,
                    mRes.getString(R.string.gn_clean_result, Formatter.formatFileSize(this, size)));
        } else {
            GNToast.showToast(this, mRes.getString(R.string.text_widget_clean_result_no));
        }
    }

    @Override
    public void onUpdateRam() {
        DebugUtil.log("onUpdateRam");
        // getRatioUsedMem returns the used share as a whole-number string that sets both the image
        // level and the label; for example, "63" sets level 63 and shows "63%". Integer.parseInt
        // throws if the string is not a plain integer.
        mRamUsaged = OneCleanUtil.getInstance(this).getRatioUsedMem(0);
        mRamUsagedView.setImageLevel(Integer.parseInt(mRamUsaged));
        mRamUsaged += "%";
        mRamUsagedText.setText(mRamUsaged);
    }

}
