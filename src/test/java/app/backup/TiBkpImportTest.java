package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.ImportBackupActivity;
import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A .TiBkp file opened from another app: its backup goes to the backup folder and its restore is offered; a file with no backup is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class TiBkpImportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openedBackupFilesAreImported() throws Exception {
        StartExample.launch(app);
        // The app is not running when the file is opened: the import runs the start-up checks itself.
        MainActivity.restartApp(false, true, app);
        File backups = new File(Environment.getExternalStorageDirectory(), "AppBackups");
        for (String pkg : new String[] {"org.example.weather", "org.example.clock"}) {
            File file = new File(app.getCacheDir(), pkg + "-20240106-120000.TiBkp");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                zip.putNextEntry(new ZipEntry(pkg + "-20240106-120000.properties"));
                zip.write(("generation=1\napp_gui_label=" + pkg + "\napp_version_code=1\napp_is_system=0\n").getBytes());
                zip.putNextEntry(new ZipEntry(pkg + "-20240106-120000.tar.gz"));
                zip.write("archive".getBytes());
            }
            ImportBackupActivity activity = open(Uri.fromFile(file));
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(message(offer), message(offer).startsWith(app.getString(R.string.import_complete) + "\n\n"));
            assertEquals("archive", new String(Files.readAllBytes(new File(backups, pkg + "-20240106-120000.tar.gz").toPath())));
            assertEquals(1, ArchiveCache.getArchives(pkg).size());
            offer.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aFileWithNoBackupIsRefusedAndLeavesTheBackupFolderAsItWas() throws Exception {
        StartExample.launch(app);
        File backups = new File(Environment.getExternalStorageDirectory(), "AppBackups");
        Set<String> before = new TreeSet<String>(Arrays.asList(backups.list()));
        File photos = new File(app.getCacheDir(), "holiday-photos.TiBkp");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(photos))) {
            zip.putNextEntry(new ZipEntry("IMG_0412.jpg"));
            zip.write(new byte[] {(byte) 0xff, (byte) 0xd8});
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("Holiday".getBytes());
        }
        ImportBackupActivity activity = open(Uri.fromFile(photos));
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.import_no_backup), message(refusal));
        assertEquals(before, new TreeSet<String>(Arrays.asList(backups.list())));
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** What a file manager does: VIEW on the file; waits for the import thread's answer. */
    private ImportBackupActivity open(Uri uri) throws InterruptedException {
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        assertEquals(ImportBackupActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ImportBackupActivity activity = Robolectric.buildActivity(ImportBackupActivity.class, view).setup().get();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d.isShowing() && !(d instanceof ProgressDialog)) return activity;
            Thread.sleep(50);
        }
        throw new AssertionError("No answer to the import.");
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
