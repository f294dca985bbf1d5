/*
 * Backs up one application and reports progress for it. When checkData is set, run() checksums the
 * app's data and compares it with the app_data_md5 stored in the descriptor of the newest archive.
 * It then shows a progress message and may call BackupOps.performBackup. Outcomes go back through
 * element 0 of two caller-supplied arrays: failedFlags[0] is set on a command failure, and
 * failureCounts[0] is incremented after a finished backup.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * Runs the backup of a single application. When data checking is on,
 * the backup only runs if the data checksum differs from the one stored
 * with the latest archive.
 */
final class BackupTask2 implements Runnable {
    private AppEntry settings;

    private Context context;

    private boolean checkData;

    private ProgressDisplay progress;

    private int index;

    private boolean forceCheck;

    private ArchiveCache.Compression oldKeys;

    private ArchiveCache.Compression newKeys;

    private SharedPreferences preferences;

    /**
     * The caller owns these arrays and only element 0 is written, so the caller sees the results
     * through its own references once run() returns.
     */
    private boolean[] failedFlags;

    private int[] failureCounts;

    BackupTask2(AppEntry settings, Context context, boolean checkData, ProgressDisplay progress, int index, boolean forceCheck, ArchiveCache.Compression oldKeys, ArchiveCache.Compression newKeys, SharedPreferences preferences, boolean[] failedFlags, int[] failureCounts) {
        this.settings = settings;
        this.context = context;
        this.checkData = checkData;
        this.progress = progress;
        this.index = index;
        this.forceCheck = forceCheck;
        this.oldKeys = oldKeys;
        this.newKeys = newKeys;
        this.preferences = preferences;
        this.failedFlags = failedFlags;
        this.failureCounts = failureCounts;
    }

    /**
     * Run the backup task. If the data checksum matches the latest
     * archive, the backup is skipped.
     */
    @Override
    public final void run() {
        // updateLabel runs only for entries not yet loaded, and it runs before settings.label is
        // read for the progress message below.
        if (! this.settings.loaded) {
            this.settings.updateLabel(this.context.getPackageManager(),
                    null,
                    this.context);
        }
        // The map stays empty unless checksums are on and a hash was computed, and performBackup
        // receives it either way.
        Map<String, String> extraInfo = new HashMap<String, String>();
        boolean runBackup;
        if (this.checkData) {
            runBackup = false;
            String dataHash;
            // Selectable entries are checksummed from XML and others by an MD5 of their directory;
            // a null hash is not stored and forces a backup below.
            if (this.settings.isSelectable()) {
                dataHash = ShellUtils.computeXmlChecksum(
                        this.settings,
                        this.context);
            } else {
                dataHash = ShellUtils.computeDirectoryMd5(this.settings);
            }
            if (dataHash != null) {
                extraInfo.put("app_data_md5", dataHash);
            }
            SortedMap<Long, ArchiveCache.ArchiveEntry> archives =
                    ArchiveCache.getArchives(this.settings.packageName);
            if (! archives.isEmpty()) {
                // lastKey() is the largest Long key in the sorted map, so this takes the entry
                // with the highest key.
                ArchiveCache.ArchiveEntry lastArchive =
                        archives.get(archives.lastKey());
                PropertyCache descriptor;
                descriptor =
                        ArchiveCache.getDescriptor(lastArchive);
                // Any one of three cases forces a backup: no descriptor, no computed hash, or a
                // stored app_data_md5 that differs. For example, a hash of abc against a stored
                // abd runs the backup, while abc against abc leaves runBackup false and the backup
                // is skipped.
                if (descriptor == null
                    || dataHash == null
                    || ! dataHash.equals(
                                descriptor.getValue("app_data_md5"))) {
                    runBackup = true;
                }
            }
        } else {
            runBackup = true;
        }
        String checksumMessage;
        // Picks one of two string resources by the decision, and the message is shown before any
        // backup work starts.
        if (runBackup) {
            checksumMessage = this.context.getString(
                    2131165273);
        } else {
            checksumMessage = this.context.getString(
                    2131165274);
        }
        this.progress.updateProgress(
                checksumMessage,
                this.settings.label,
                this.index);
        if (runBackup) {
            try {
                BackupOps.performBackup(
                        this.settings,
                        this.forceCheck,
                        this.oldKeys,
                        this.newKeys,
                        extraInfo,
                        this.context,
                        this.preferences);
                // Each backup that performBackup finishes is counted.
                this.failureCounts[0]++;
            } catch (BackupOps.CommandFailedException e) {
                // performBackup threw before the count above could run, so a failed backup is
                // flagged but not counted.
                this.failedFlags[0] = true;
                return;
            } catch (BackupOps.CancelledException e) {
                // A cancelled backup is not counted and does not set failedFlags.
                return;
            }
        }
    }
}
