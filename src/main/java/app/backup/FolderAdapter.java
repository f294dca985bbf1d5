package app.backup;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The folders found by a scan, each shown with its number of backups. */
final class FolderAdapter extends ArrayAdapter<BackupFolderPreference.FolderItem> {
    FolderAdapter(BackupFolderPreference pref, Context context, int layout, List<BackupFolderPreference.FolderItem> items) {
        super(context, layout, items);
    }
}
