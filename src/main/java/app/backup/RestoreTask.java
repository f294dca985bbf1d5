package app.backup;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

/**
 * Runs the restore of the selected backups: shows progress, unpacks the backup into a temporary
 * directory, then works through the queue.
 */
final class RestoreTask extends DeferredTask
{
    final ArrayList backups;
    final BackupImportActivity activity;
    private Uri backupUri;
    final boolean overwrite;
    final boolean restoreData;
    final Map options;
    
    RestoreTask(BackupImportActivity activity, ArrayList backups, boolean overwrite, boolean restoreData, Uri backupUri, Map options)
    {
        this.activity = activity;
        this.backups = backups;
        this.overwrite = overwrite;
        this.restoreData = restoreData;
        this.backupUri = backupUri;
        this.options = options;
    }

    @Override
    public final void run() 
    {
        ProgressDisplay owner = this.owner;
        int size = backups.size();
        owner.show(activity.getString(2131165874), activity.getString(2131165265), size, null, activity);
        // The temporary directory sits next to the data path and must exist before readBackup
        // runs, because the tar task is handed its path.
        File temporaryRestoreDataPath = new File(StoragePaths.dataPath + "._cwm_restore");
        String restoreDataPath1 = temporaryRestoreDataPath.getAbsolutePath();
        ShellUtils.makeDirectory(temporaryRestoreDataPath.getAbsolutePath());
        TarRestoreTask tarTask = new TarRestoreTask(this, restoreDataPath1);
        activity.readBackup(backupUri, tarTask);
        BackupImportActivity.resetMasterKeys(activity, null);
        // Copied into a new LinkedList so changes to the queue do not touch backups.
        LinkedList sourceBackupsDeque = new LinkedList(backups);
        // One-element array, so the queue runnable can share and update the flag; it starts false.
        final boolean allSuccessful[] = new boolean[] {
            false
        };
        RestoreQueueRunnable restoreQueueRunnable = new RestoreQueueRunnable(this, sourceBackupsDeque, restoreDataPath1, allSuccessful);
        // Runs on the current thread, not a new one.
        restoreQueueRunnable.run();
    }
}
