/*
 * Receives the folder tree picked through the system document picker and, if access can be kept,
 * makes it the folder the browser scans.
 */
package app.backup;

import android.net.Uri;

final class DocumentPickCallback implements ResultCallback {
    private StorageOptionListener listener;

    DocumentPickCallback(StorageOptionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onResult(Object obj) {
        Uri treeUri = (Uri) obj;
        // A null result, as when the picker is cancelled, is ignored.
        if (treeUri != null) {
            TreeDocumentFile treeFile = new TreeDocumentFile(treeUri);
            if (treeFile.takePersistablePermission()) {
                ToastHelper.showToast(this.listener.owner.getContext().getString(R.string.backup_folder_has_been_picked) + "\n" + this.listener.owner.getContext().getString(R.string.cannot_access_files_not_here), 1);
                this.listener.owner.startScan(treeFile);
                return;
            }
            // Failing to keep the permission stops the app with an exception.
            throw new RuntimeException("Failed to take persistable permission, just after the user picked a Document location.");
        }
    }
}
