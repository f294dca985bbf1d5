package app.backup;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.Set;

/** Stores the label's picked packages at once, leaving the dialog open. */
final class ApplyLabelsClickListener implements View.OnClickListener {
    private final LabelDialog dialog;
    private final Set<String> packages;

    ApplyLabelsClickListener(LabelDialog dialog, Set<String> packages) {
        this.dialog = dialog;
        this.packages = packages;
    }

    @Override
    public final void onClick(View v) {
        SQLiteDatabase db = new LabelDatabaseHelper(dialog.getContext()).getWritableDatabase();
        LabelStore.savePackageNames(db, dialog.label, packages);
        db.close();
        LabelStore.reset();
        SettingsBackupHelper.backupOrDelete(dialog.getContext());
    }
}
