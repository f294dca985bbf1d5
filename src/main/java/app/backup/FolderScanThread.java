package app.backup;

import android.app.ProgressDialog;
import android.os.Handler;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Lists one folder off the UI thread: its number of backups, then its subfolders, those that hold
 * backups apart from the others; SelectionUpdater shows them.
 */
final class FolderScanThread extends Thread {
    final BackupFolderPreference preference;
    final StorageFile folder;
    private final Handler handler;
    final ProgressDialog dialog;

    FolderScanThread(BackupFolderPreference preference, StorageFile folder, Handler handler, ProgressDialog dialog) {
        this.preference = preference;
        this.folder = folder;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        ArrayList items = new ArrayList();
        SortedSet<String> selectedNames = new TreeSet<String>();
        SortedSet<String> otherNames = new TreeSet<String>();
        int backups = countBackups(folder);
        if (backups != 0) {
            items.add(new BackupFolderPreference.DialogItem(BackupFolderPreference.ItemKind.BACKUPS, backups));
        }
        String[] names = folder.list2();
        if (names != null) {
            for (String name : names) {
                StorageFile child = folder.resolveChild(name);
                if (ArchiveCache.ArchiveEntry.backupCodecOf(name) == null && child.isDirectory2()) {
                    (countBackups(child) != 0 ? selectedNames : otherNames).add(name);
                }
            }
        }
        // Backups can be stored only in a folder that can be written.
        handler.post(new SelectionUpdater(this, items, selectedNames, otherNames, folder.canWrite()));
    }

    private static int countBackups(StorageFile dir) {
        int count = 0;
        String[] names = dir.list2();
        if (names != null) {
            for (String name : names) {
                if (ArchiveCache.ArchiveEntry.backupCodecOf(name) != null) {
                    count++;
                }
            }
        }
        return count;
    }
}
