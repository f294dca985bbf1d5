package app.backup;

import android.view.View;

/** A tap on the path offers the other locations. */
final class PathClickListener implements View.OnClickListener {
    private final BackupFolderPreference pref;

    PathClickListener(BackupFolderPreference pref) {
        this.pref = pref;
    }

    @Override
    public final void onClick(View v) {
        BackupFolderPreference.showLocationMenu(pref);
    }
}
