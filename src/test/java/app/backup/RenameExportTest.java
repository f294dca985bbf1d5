package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * After an XML export to a file (a licensed job: the try begins behind the licence check, where the
 * export calls back with the written file), the file is renamed or moved, or deleted on cancel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class RenameExportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void writtenFileIsMovedWhereTheUserSaysOrDeletedOnCancel() throws Exception {
        MainActivity activity = StartExample.launch(app);
        ExportClickListener2 export = new ExportClickListener2(activity, true, null);

        File calls = exported("calls-20240105-093000.xml");
        Dialog dialog = afterExport(export, calls);
        EditText path = dialog.findViewById(R.id.rename_input);
        assertEquals(calls.getAbsolutePath(), path.getText().toString());
        File moved = new File(calls.getParentFile(), "exports/calls.xml");
        path.setText(" " + moved.getPath() + " ");
        dialog.findViewById(R.id.rename_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("calls", new String(Files.readAllBytes(moved.toPath())));
        assertFalse(calls.exists());
        assertEquals(app.getString(R.string.file_written, moved.getPath()), ShadowToast.getTextOfLatestToast());

        // A path under a file can't be written: the dialog stays; cancelling then deletes the file.
        File bookmarks = exported("bookmarks-20240105-093000.xml");
        dialog = afterExport(export, bookmarks);
        path = dialog.findViewById(R.id.rename_input);
        path.setText(new File(moved, "bookmarks.xml").getPath());
        dialog.findViewById(R.id.rename_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.file_write_failed, path.getText().toString()), ShadowToast.getTextOfLatestToast());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bookmarks.exists());
        assertEquals(app.getString(R.string.operation_cancelled_toast), ShadowToast.getTextOfLatestToast());
    }

    private static File exported(String name) throws Exception {
        File file = new File(BackupActionDialog.getDownloadDir(), name);
        Files.write(file.toPath(), name.substring(0, name.indexOf('-')).getBytes());
        return file;
    }

    private static Dialog afterExport(ExportClickListener2 export, File file) {
        new RenameOwner(export, file, ExtraInfo.DataType.CALL_LOG, file.lastModified(), file.getName()).run();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}
