package app.backup;

import android.view.View;
import android.widget.AdapterView;

/** Opens the tapped folder of the scan results. */
final class FolderClickListener implements AdapterView.OnItemClickListener {
    private final BackupFolderPreference pref;

    FolderClickListener(BackupFolderPreference pref) {
        this.pref = pref;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        pref.startScan(pref.folderAdapter.getItem(position).folder);
    }
}
