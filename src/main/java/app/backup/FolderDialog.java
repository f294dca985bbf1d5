package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Offers a scan of the whole tree under the current folder, with a progress bar. */
final class FolderDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final BackupFolderPreference pref;

    FolderDialog(BackupFolderPreference pref, Context context) {
        super(context);
        this.pref = pref;
        setTitle(R.string.backup_folder);
        setMessage(context.getString(R.string.filesystem_scan) + "\n" + pref.currentFolder.getDisplayPath());
        setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.button_cancel), (DialogInterface.OnClickListener) null);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BackupFolderPreference.startFullScan(pref, pref.currentFolder);
    }
}
