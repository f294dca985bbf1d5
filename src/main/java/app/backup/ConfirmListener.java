package app.backup;

import android.content.DialogInterface;

/** The current folder is read-only: offers the other locations. */
final class ConfirmListener implements DialogInterface.OnClickListener {
    private final DialogClickListener parent;

    ConfirmListener(DialogClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BackupFolderPreference.showLocationMenu(parent.owner);
    }
}
