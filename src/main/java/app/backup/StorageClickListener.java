/*
 * On any dialog button, starts a scan from the filesystem root through the owner of the
 * DialogClickListener parent.
 */
package app.backup;

import android.content.DialogInterface;

import java.io.File;

final class StorageClickListener implements android.content.DialogInterface.OnClickListener {
    private DialogClickListener parent1;

    StorageClickListener(DialogClickListener parent) {
        this.parent1 = parent;
    }

    @Override
    public final void onClick(DialogInterface gdialog, int which) {
        this.parent1.owner.startScan(new RawFile(new File("/")));
    }
}
