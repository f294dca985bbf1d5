/*
 * Holds a process-wide debug flag that init sets from the hash of a status string, and can write
 * an hprof heap dump to mounted external storage. useDebugFeatures reports false until init has
 * been called with a matching status.
 */
package app.backup;

import android.app.Application;
import android.os.Debug;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class DebugUtils extends BaseMaintenance {
    private static final String logTag = DebugUtils.class.getName();
    private static boolean debugFeaturesEnabled = false;

    public static void dumpHeap(Application app) {
        File dir = StorageUtils.getMountedExternalStorage();
        if (dir == null) {
            Log.w(logTag, "Cannot create heap dump because storage is not mounted.");
            return;
        }
        // The dump is written under a temporary name and renamed only after dumpHprofData returns,
        // so the final .hprof file never holds a partial dump.
        File tmp = new File(dir, "TitaniumBackup.hprof.tmp");
        File dst = new File(dir, "TitaniumBackup.hprof");
        try {
            System.gc();
            long allocatedSize = Debug.getNativeHeapAllocatedSize();
            Log.i(logTag, "Dumping heap ...");
            Debug.dumpHprofData(tmp.getAbsolutePath());
            if (tmp.renameTo(dst)) {
                Log.i(logTag, "Heap dump complete !");
            } else {
                Log.e(logTag, "Failed to rename the heap dump file.");
            }
            // Reports the native heap size measured before the dump, in kB by integer division:
            // 2,500,000 bytes shows as 2441 kB.
            ToastHelper.showToast("Native heap allocated size = " + (allocatedSize / 1024) + " kB", 1);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null status is treated as a hash of 0.
     */
    public static void init(String magicStatus) {
        // Debug features are unlocked only by a status whose hash matches this value
        debugFeaturesEnabled = (magicStatus != null ? magicStatus.hashCode() : 0) == -768466079;
        Log.d(logTag, new StringBuilder("Debug features are ").append(useDebugFeatures() ? "enabled" : "disabled").append(".").toString());
    }

    public static boolean useDebugFeatures() {
        return debugFeaturesEnabled;
    }
}
