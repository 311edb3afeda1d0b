package phone;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stand-in phone's process list and recent tasks: a caller gets its own copy, as over binder,
 * and killBackgroundProcesses ends the package's processes, whose memory (StandInPhone.PSS)
 * becomes free.
 */
@Implements(ActivityManager.class)
public class ShadowPhoneActivityManager extends ShadowActivityManager {
    @Implementation
    @Override
    protected List<RunningAppProcessInfo> getRunningAppProcesses() {
        List<RunningAppProcessInfo> processes = super.getRunningAppProcesses();
        return processes == null ? null : new ArrayList<RunningAppProcessInfo>(processes);
    }

    @Implementation
    @Override
    protected List<RecentTaskInfo> getRecentTasks(int maxNum, int flags) {
        return new ArrayList<RecentTaskInfo>(super.getRecentTasks(maxNum, flags));
    }

    @Implementation
    @Override
    protected void killBackgroundProcesses(String packageName) {
        // This drops every process whose package list names the package, whatever its importance,
        // and checks no permission. The platform kills only the package's background processes and
        // requires KILL_BACKGROUND_PROCESSES.
        super.killBackgroundProcesses(packageName);
        List<RunningAppProcessInfo> left = new ArrayList<RunningAppProcessInfo>();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        getMemoryInfo(memory);
        for (RunningAppProcessInfo info : getRunningAppProcesses()) {
            if (!Arrays.asList(info.pkgList).contains(packageName)) {
                left.add(info);
            } else if (StandInPhone.PSS.containsKey(info.pid)) {
                memory.availMem += StandInPhone.PSS.remove(info.pid) * 1024;
            }
        }
        setProcesses(left);
        setMemoryInfo(memory);
    }
}
