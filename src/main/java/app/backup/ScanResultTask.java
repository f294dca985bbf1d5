package app.backup;

import java.util.Map;
import java.util.SortedMap;

/** Shows a finished scan: the scanned folder becomes current and the folders with backups are listed. */
final class ScanResultTask implements Runnable {
    private final ScanThread2 thread;
    private final SortedMap<Long, StorageFile> results;

    ScanResultTask(ScanThread2 thread, SortedMap<Long, StorageFile> results) {
        this.thread = thread;
        this.results = results;
    }

    @Override
    public final void run() {
        thread.progressDialog.dismiss();
        BackupFolderPreference pref = thread.owner;
        StorageFile dir = thread.data;
        pref.currentFolder = dir;
        pref.pathLabel.setText(results.containsValue(dir) ? dir.getDisplayPath()
                : pref.getContext().getString(R.string.not_a_backup_dir, dir.getDisplayPath()));
        pref.folderAdapter.clear();
        // The upper 32 bits of a key hold the folder's backup count.
        for (Map.Entry<Long, StorageFile> e : results.entrySet()) {
            pref.folderAdapter.add(pref.new FolderItem(e.getValue(), (int) (e.getKey() >>> 32)));
        }
        pref.okButton.setEnabled(true);
    }
}
