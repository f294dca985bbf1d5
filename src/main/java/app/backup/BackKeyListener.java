/*
 * Turns the Back key in the folder browser dialog into navigation to the parent folder of the
 * owner's current folder.
 */
package app.backup;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
    private BackupFolderPreference owner;

    BackKeyListener(BackupFolderPreference owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() != 0) {
            return false;
        }
        // Only the first Back press moves up. Returning true even at the root keeps the dialog
        // from closing on Back.
        if (keyCode == 4 && event.getRepeatCount() == 0) {
            StorageFile parent = this.owner.currentFolder.getParent();
            if (parent != null) {
                this.owner.startScan(parent);
            }
            return true;
        }
        return false;
    }
}
