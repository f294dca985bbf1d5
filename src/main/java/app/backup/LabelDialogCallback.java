package app.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** Deletes the label of a label dialog and drops it from the list. */
final class LabelDialogCallback implements Runnable {
    private final InflatingArrayAdapter<BackupItem> adapter;
    private final BackupItem label;
    private final Context context;

    LabelDialogCallback(InflatingArrayAdapter<BackupItem> adapter, BackupItem label, Context context) {
        this.adapter = adapter;
        this.label = label;
        this.context = context;
    }

    @Override
    public final void run() {
        SQLiteDatabase db = new LabelDatabaseHelper(context).getWritableDatabase();
        db.delete("labels", "_id = ?", new String[] { Long.toString(label.size) });
        db.close();
        LabelStore.reset();
        SettingsBackupHelper.backupOrDelete(context);
        adapter.remove(label);
    }
}
