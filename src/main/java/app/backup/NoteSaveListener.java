/*
 * Saves the trimmed text of a note field into the app entry's properties file under personal_note,
 * then refreshes the status bar from the re-read descriptor and closes the dialog.
 */
package app.backup;

import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.Properties;

final class NoteSaveListener implements View.OnClickListener {
    private InputDialog dialog;
    private EditText noteInput;

    NoteSaveListener(final InputDialog dialog, final EditText noteInput) {
        this.dialog = dialog;
        this.noteInput = noteInput;
    }

    @Override
    public final void onClick(final View view) {
        // Because the text is trimmed, input made only of whitespace counts as empty and deletes
        // the note.
        final String trim = this.noteInput.getText().toString().trim();
        final StorageFile file = this.dialog.host.item.app.getPropertiesFile(false);
        try {
            final Properties loadProperties = PropertyCache.loadProperties(file);
            // an empty note removes the stored one
            if (trim.length() != 0) {
                loadProperties.setProperty("personal_note", trim);
            }
            else {
                loadProperties.remove("personal_note");
            }
            ArchiveCache.writeDescriptor(this.dialog.host.item.app, file, loadProperties);
            // The descriptor is fetched after the write, so the status bar shows the note just
            // saved.
            final PropertyCache descriptor = ArchiveCache.getDescriptor(this.dialog.host.item.app);
            AppActionDialog.showPersonalNote(this.dialog.host.statusBar, descriptor);
        }
        catch (IOException ex) {
            // On an I/O failure the error appears on the input field and the dialog stays open, so
            // the user can try again.
            ex.printStackTrace();
            this.noteInput.setError("Could not save the note");
            return;
        }
        // The dialog closes only once the properties were loaded and written.
        this.dialog.dismiss();
    }
}
