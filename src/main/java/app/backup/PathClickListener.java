package app.backup;

import android.view.View;

/** A tap on the path (its underlined link) offers a search for backups under the shown folder. */
final class PathClickListener implements View.OnClickListener {
    private final BackupFolderPreference pref;

    PathClickListener(BackupFolderPreference pref) {
        this.pref = pref;
    }

    @Override
    public final void onClick(View v) {
        BackupFolderPreference.showFolderDialog(pref);
    }
}
