package app.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Restore of an encrypted backup from the app's dialog: a wrong passphrase is refused, the right one on the second prompt restores; a damaged backup is reported as not restored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class EncryptedRestoreTest {
    private static final String BACKUP = "AppBackups/org.example.notes-20240105-093000.tar.gz";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void restoresAfterOneWrongAndOneRightPassphrase() throws Exception {
        MainActivity activity = StartExample.launchWithOwnBusybox(app);
        File notes = backUpNotes();
        ActivityController<PassphraseActivity> first = openRestore(activity);
        type("wrong");
        // The first prompt's screen goes away only after the second one opened.
        ActivityController<PassphraseActivity> second = prompt();
        first.pause().stop().destroy();
        type("right");
        StartExample.runBackgroundTask(app);
        assertEquals("milk", new String(Files.readAllBytes(notes.toPath())));
    }

    @Test
    public void aBackupCutShortIsReportedAsNotRestored() throws Exception {
        MainActivity activity = StartExample.launchWithOwnBusybox(app);
        backUpNotes();
        File backup = new File(Environment.getExternalStorageDirectory(), BACKUP);
        try (RandomAccessFile file = new RandomAccessFile(backup, "rw")) {
            file.setLength(file.length() - 5);
        }
        openRestore(activity);
        type("right");
        StartExample.runBackgroundTask(app);
        assertEquals(app.getString(R.string.validate_fail, "Notes"), DropboxSyncTest.message(app));
    }

    /** What a licensed user's earlier install left: the key pair in the settings and an encrypted backup of Notes, whose file is gone. */
    private File backUpNotes() throws Exception {
        StringWriter keys = new StringWriter();
        CryptoUtils.exportKeyPair(CryptoUtils.generateKeyPair(2048), "right").store(keys, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("backupsCryptoKeyPair", keys.toString()).commit();
        File notes = new File(StoragePaths.dataPath + "org.example.notes/files/notes.txt"), plain = File.createTempFile("notes", ".tar.gz");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "milk".getBytes());
        assertEquals(0, new ProcessBuilder("tar", "-C", "/", "-czf", plain.getPath(), notes.getPath().substring(1)).start().waitFor());
        File backup = new File(Environment.getExternalStorageDirectory(), BACKUP);
        BackupWriter writer = new BackupWriter(new RawFile(backup), app);
        try (FileOutputStream out = new FileOutputStream(writer.getEncryptedFile().getPath())) {
            out.write(Files.readAllBytes(plain.toPath()));
        }
        writer.finish();
        plain.delete();
        notes.delete();
        return notes;
    }

    /** Notes > its backup > Restore > Data only, up to the passphrase prompt. */
    private ActivityController<PassphraseActivity> openRestore(MainActivity activity) throws Exception {
        ((ListView) StartExample.openApp(activity).findViewById(R.id.BackupsList)).getChildAt(1).findViewById(R.id.app_info_list_ignore_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return prompt();
    }

    /** Android's part while the restore runs, until the passphrase prompt opens. */
    private ActivityController<PassphraseActivity> prompt() throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (shadowOf(app).getNextStartedService() != null) Robolectric.setupService(BackgroundTaskService.class);
            Intent started = shadowOf(app).peekNextStartedActivity();
            if (started != null && PassphraseActivity.class.getName().equals(started.getComponent().getClassName()))
                return Robolectric.buildActivity(PassphraseActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            Thread.sleep(50);
        }
        throw new AssertionError("No passphrase prompt.");
    }

    private static void type(String passphrase) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(passphrase);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
