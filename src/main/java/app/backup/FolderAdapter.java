package app.backup;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** The rows of the shown folder: its number of backups, then its subfolders, those with backups in bold. */
final class FolderAdapter extends ArrayAdapter<BackupFolderPreference.DialogItem> {
    FolderAdapter(BackupFolderPreference pref, Context context, int layout, List items) {
        super(context, layout, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        BackupFolderPreference.DialogItem item = getItem(position);
        row.setText(item.type == BackupFolderPreference.ItemKind.BACKUPS
                ? getContext().getString(R.string.backup_count, item.extra) : item.label + "/");
        row.setTypeface(item.type == BackupFolderPreference.ItemKind.OTHER ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        return row;
    }
}
