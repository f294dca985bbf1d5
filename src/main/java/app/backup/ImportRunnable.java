/*
 * Runs after an import: it refreshes the main list adapter if one exists, then either opens the
 * install options dialog for the imported archive entry or just shows the import-complete message.
 * The dialog is used only when backupItem is non-null and AppActionDialog.canBackup accepts the
 * app built from its baseName. The adapter handed to NotifyAndFinishRunnable may be null.
 */
package app.backup;

import android.widget.ArrayAdapter;

import com.pridatia.TitaniumBackup.ImportBackupActivity;
import com.pridatia.TitaniumBackup.MainActivity;

public final class ImportRunnable implements Runnable {
    final ImportBackupActivity activity;
    public ImportRunnable(ImportBackupActivity activity, ArchiveCache.ArchiveEntry backupRecord) {
        this.activity = activity; this.backupItem = backupRecord;
    }

    @Override
    public final void run() {
        ArrayAdapter adapter = MainActivity.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        if (backupItem != null) {
            AppEntry app = AppEntry.fromPackage(backupItem.baseName, activity);
            if (AppActionDialog.canBackup(app, backupItem)) {
                FinishRunnable finishRunnable;
                NotifyAndFinishRunnable postBackup;

                finishRunnable = new FinishRunnable(this);
                postBackup = new NotifyAndFinishRunnable(this, adapter);

                DialogProgressDisplay progressDisplay = new DialogProgressDisplay(activity.getApplicationContext());
                AddonInstaller.showInstallOptionsDialog(app, activity.getString(R.string.import_complete), postBackup, finishRunnable, activity, backupItem, progressDisplay);
                // Returning here skips the plain completion message below.
                return;
            }
        }

        ImportBackupActivity.showMessage(activity, activity.getString(R.string.import_complete));
    }

    private ArchiveCache.ArchiveEntry backupItem;
}
