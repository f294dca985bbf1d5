/*
 * Starts a folder scan in the owning BackupFolderPreference for the place chosen in the storage
 * list.
 */
package app.backup;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

final class StorageOptionListener implements DialogInterface.OnClickListener {
    final BackupFolderPreference owner;
    private ArrayList<BackupFolderPreference.ListRow> items;

    StorageOptionListener(BackupFolderPreference owner, ArrayList<BackupFolderPreference.ListRow> items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BackupFolderPreference.ListRow selectedOption = (BackupFolderPreference.ListRow) this.items.get(which);
        // A code of 0 marks a row backed by a storage entry, which is scanned at its path below.
        // Other codes go through SelectionModeSwitch.cases at index code minus one.
        if (selectedOption.code != 0) {
            switch (SelectionModeSwitch.cases[selectedOption.code - 1]) {
                case 1:
                    PrefUtils instance = PrefUtils.instance;
                    // The callback is stored before the picker is launched with request code 1, so
                    // it is in place when the picked tree comes back.
                    instance.pendingResultHandler = new DocumentPickCallback(this);
                    instance.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 1);
                    return;
                case 2:
                    this.owner.startScan(new RawFile(new File("/")));
                    return;
                case 3:
                    this.owner.startScan(this.owner.backupFolder);
                    return;
                default:
                    throw new RuntimeException();
            }
        }
        this.owner.startScan(new RawFile(new File(selectedOption.option.path)));
    }
}
