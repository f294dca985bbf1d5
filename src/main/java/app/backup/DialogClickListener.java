/*
 * Shows the dialog for picking a backup folder when the preference's view is clicked, titled with
 * the current folder path. The buttons depend on that folder: a writable folder gets a
 * choose-storage button and, when external storage is mounted, an SD card button; otherwise only a
 * neutral button naming the read-only path is offered, handled by ConfirmListener. Each button
 * listener is given this object.
 */
package app.backup;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;

final class DialogClickListener implements View.OnClickListener {

    final BackupFolderPreference owner;

    DialogClickListener(BackupFolderPreference owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
        String path = owner.currentFolder.getPath();
        builder.setTitle(owner.getContext().getString(R.string.backup_folder) + " - " + path);
        builder.setMessage(R.string.backup_folder_choose);
        if (owner.currentFolder.isWritable()) {
            builder.setPositiveButton(R.string.backup_folder_choose_storage,
              new StorageClickListener(this));
            File mountedExternalStorage = StorageUtils.getMountedExternalStorage();
            // Null means no external storage is mounted, so the SD card option is left out.
            if (mountedExternalStorage != null) {
                builder.setNegativeButton(R.string.backup_folder_choose_sdcard,
                  new FileClickListener(this, mountedExternalStorage));
            }
        } else {
            builder.setNeutralButton(
              owner.getContext().getString(R.string.backup_folder_choose_read_only, path),
              new ConfirmListener(this));
        }
        builder.show();
    }
}
