package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A backup's personal note, written from its row in the app's dialog, and removed by clearing it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class BackupNoteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File backups = new File(Environment.getExternalStorageDirectory(), "AppBackups");

    @Test
    public void notesAreSavedToTheirBackupsAndClearedAway() throws Exception {
        // A second, newer backup of Notes beside the start example's.
        backups.mkdirs();
        java.nio.file.Files.write(new File(backups, "org.example.notes-20240301-120000.properties").toPath(), "generation=1\napp_gui_label=Notes\n".getBytes());
        new File(backups, "org.example.notes-20240301-120000.tar.gz").createNewFile();
        MainActivity activity = StartExample.launch(app);
        ListView rows = StartExample.openApp(activity).findViewById(R.id.BackupsList);

        for (int row = 1; row <= 2; row++) {
            AlertDialog backup = openRow(rows, row, activity);
            assertEquals(app.getString(R.string.no_personal_note), message(backup));
            Dialog edit = editNote(backup);
            ((EditText) edit.findViewById(R.id.note_input)).setText("  before the update " + row + "\n");
            edit.findViewById(R.id.note_save).performClick();
            assertFalse(edit.isShowing());
            assertEquals("before the update " + row, message(backup));
            backup.dismiss();
        }
        assertEquals("before the update 1", note("20240301-120000"));
        assertEquals("before the update 2", note("20240105-093000"));

        // Reopened, the field holds the note; cleared and saved, the note is gone.
        AlertDialog backup = openRow(rows, 2, activity);
        Dialog edit;
        edit = editNote(backup);
        EditText input = edit.findViewById(R.id.note_input);
        assertEquals("before the update 2", input.getText().toString());
        edit.findViewById(R.id.note_clear).performClick();
        assertEquals("", input.getText().toString());
        edit.findViewById(R.id.note_save).performClick();
        assertEquals(app.getString(R.string.no_personal_note), message(backup));
        assertEquals(null, note("20240105-093000"));
    }

    /** Taps a backup's row (below the header, newest first). */
    private static AlertDialog openRow(ListView rows, int row, MainActivity activity) {
        rows.getAdapter().getView(row, null, rows).performClick();
        StartExample.settle(activity);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Dialog editNote(AlertDialog backup) {
        backup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private String note(String time) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(backups, "org.example.notes-" + time + ".properties"))) {
            p.load(in);
        }
        return p.getProperty("personal_note");
    }
}
