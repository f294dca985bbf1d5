package app.backup;

import android.view.View;
import android.widget.AdapterView;

/** Opens the tapped subfolder. */
final class FolderClickListener implements AdapterView.OnItemClickListener {
    private final BackupFolderPreference pref;

    FolderClickListener(BackupFolderPreference pref) {
        this.pref = pref;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BackupFolderPreference.DialogItem item = pref.folderAdapter.getItem(position);
        if (item.label != null) {
            pref.startScan(item.folder.resolveChild(item.label));
        }
    }
}
