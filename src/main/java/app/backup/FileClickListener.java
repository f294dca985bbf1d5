package app.backup;

import android.content.DialogInterface;

import java.io.File;

/** Scans the chosen storage folder. */
final class FileClickListener implements DialogInterface.OnClickListener {
    private final DialogClickListener parent;
    private final File folder;

    FileClickListener(DialogClickListener parent, File folder) {
        this.parent = parent;
        this.folder = folder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        parent.owner.startScan(new RawFile(folder));
    }
}
