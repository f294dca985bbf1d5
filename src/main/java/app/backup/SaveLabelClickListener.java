/*
 * Saves the edited label. It trims the typed name, copies the dialog's color into the label,
 * updates the label's row and package list in the database, then refreshes and closes the dialog.
 */
package app.backup;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import java.util.Set;

final class SaveLabelClickListener implements View.OnClickListener {
    private Set selectedIds;
    private EditText nameInput;
    private LabelDialog owner;

    SaveLabelClickListener(LabelDialog labelDialog, EditText editText, Set set) {
        this.owner = labelDialog;
        this.nameInput = editText;
        this.selectedIds = set;
    }

    @Override
    public final void onClick(View view) {
        this.owner.label.name = this.nameInput.getText().toString().trim();
        // owner.count holds the picked RGB color; it is kept in label.position and written to the
        // labelColor column.
        this.owner.label.position = this.owner.count;
        SQLiteDatabase writableDatabase = new LabelDatabaseHelper(this.owner.getContext()).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("labelName", this.owner.label.name);
        contentValues.put("labelColor", Integer.valueOf(this.owner.label.position));
        // The row is matched by using label.size as its _id.
        writableDatabase.update("labels", contentValues, "_id = " + this.owner.label.size, null);
        // Package names are saved on the same open database, before it is closed.
        LabelStore.savePackageNames(writableDatabase, this.owner.label, this.selectedIds);
        writableDatabase.close();
        // These steps run only after the writes succeed; an exception above leaves the dialog
        // open.
        LabelStore.reset();
        SettingsBackupHelper.backupOrDelete(this.owner.getContext());
        this.owner.ourRunnable.notifyDataSetChanged();
        this.owner.dismiss();
    }
}
