package phone;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.os.storage.VolumeInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The stand-in phone's package manager service: package sizes and caches from StandInPhone.STATS,
 * clearing a cache, and moving a package between internal storage and the SD card.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPhonePackageManager extends ShadowApplicationPackageManager {
    private static int sMoveId;

    @Implementation
    protected void getPackageSizeInfoAsUser(String packageName, int userId, IPackageStatsObserver observer)
            throws RemoteException {
        PackageStats stats = StandInPhone.STATS.get(packageName);
        // The observer is called at once on the calling thread, while the platform replies later
        // from another thread.
        observer.onGetStatsCompleted(stats != null ? new PackageStats(stats) : new PackageStats(packageName), true);
    }

    @Implementation
    @Override
    protected void deleteApplicationCacheFiles(String packageName, IPackageDataObserver observer) {
        PackageStats stats = StandInPhone.STATS.get(packageName);
        if (stats != null) {
            stats.cacheSize = 0;
            stats.externalCacheSize = 0;
        }
        try {
            observer.onRemoveCompleted(packageName, stats != null);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected List<VolumeInfo> getPackageCandidateVolumes(ApplicationInfo app) {
        return Arrays.asList(StandInPhone.INTERNAL, StandInPhone.SD_CARD);
    }

    @Implementation
    protected void registerMoveCallback(PackageManager.MoveCallback callback, Handler handler) {
        StandInPhone.MOVE_CALLBACKS.put(callback, handler);
    }

    /**
     * Moves at once, or fails with the status that StandInPhone.MOVE_FAILURES holds for the
     * package. A move sends ACTION_PACKAGE_CHANGED.
     */
    @Implementation
    protected int movePackage(String packageName, VolumeInfo volume) {
        final int moveId = ++sMoveId;
        Integer failure = StandInPhone.MOVE_FAILURES.get(packageName);
        // The callbacks get only the final status, with no progress steps first, whereas the
        // platform reports progress while the move runs.
        final int status = failure != null ? failure : PackageManager.MOVE_SUCCEEDED;
        if (failure == null) {
            ApplicationInfo info = getInternalMutablePackageInfo(packageName).applicationInfo;
            if (volume == StandInPhone.SD_CARD) {
                info.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
            } else {
                info.flags &= ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;
            }
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + packageName)));
        }
        for (final Map.Entry<PackageManager.MoveCallback, Handler> callback : StandInPhone.MOVE_CALLBACKS.entrySet()) {
            callback.getValue().post(new Runnable() {
                @Override
                public void run() {
                    callback.getKey().onStatusChanged(moveId, status, 0);
                }
            });
        }
        return moveId;
    }
}
