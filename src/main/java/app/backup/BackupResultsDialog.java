/*
 * Runs on the handler once the settings scan finishes and shows the list of found backups. If none
 * were found it shows a message naming the app; otherwise it shows a pickable list whose adapter
 * and pick listener both refer back to this dialog.
 */
package app.backup;

import android.app.AlertDialog;

import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

final class BackupResultsDialog implements Runnable {
    final SettingsBackupTask backupTask;
    private LinkedHashSet backupEntries;
    private AppEntry settingsInfo;

    BackupResultsDialog(SettingsBackupTask settingsBackupTask, LinkedHashSet linkedHashSet, AppEntry appEntry) {
        this.backupTask = settingsBackupTask;
        this.backupEntries = linkedHashSet;
        this.settingsInfo = appEntry;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.backupTask.context);
        builder.setTitle(R.string.backups_of_settings_dialog_title);
        // An empty set gives a message-only dialog with no adapter and no pick listener.
        if (this.backupEntries.isEmpty()) {
            builder.setMessage(this.backupTask.context.getString(R.string.no_backups_of_settings_found_dialog_message, new Object[]{this.settingsInfo.name}));
        } else {
            // The LinkedHashSet keeps insertion order; copying and reversing puts the last-added
            // record at the top of the list.
            ArrayList entries = new ArrayList(this.backupEntries);
            Collections.reverse(entries);
            BackupEntryAdapter backupEntryAdapter = new BackupEntryAdapter(this, this.backupTask.context, R.layout.backup_entry_item, entries);
            builder.setAdapter(backupEntryAdapter, new BackupPickListener(this, backupEntryAdapter));
        }
        builder.show();
    }
}
