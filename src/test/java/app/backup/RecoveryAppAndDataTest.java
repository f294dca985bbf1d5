package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Restore an app and its data from a recovery (TWRP) backup of a device that kept preferences in /dbdata. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class RecoveryAppAndDataTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installsTheApkThenRestoresDataAndDbdataPreferences() throws Exception {
        MainActivity activity = StartExample.launchWithOwnBusybox(app);
        // The recovery's data archive: Notes' APK, its data folder, and its preferences under /dbdata.
        String[] files = {"data/app/org.example.notes-1.apk", "data/data/org.example.notes/files/notes.txt",
            "dbdata/shared_prefs/org.example.notes/view.xml"};
        File root = tmp.getRoot();
        new File(root, "data/app").mkdirs();
        Files.copy(new File(StoragePaths.appRoot + "org.example.notes/base.apk").toPath(), new File(root, files[0]).toPath());
        for (int i = 1; i < 3; i++) {
            new File(root, files[i]).getParentFile().mkdirs();
            Files.write(new File(root, files[i]).toPath(), ("backup of " + files[i]).getBytes());
        }
        // On the storage root that the app found at its first start.
        File backup = new File(StorageUtils.getMountedExternalStorage(), "TWRP/BACKUPS/0123456789/2024-01-05--09-30-00");
        backup.mkdirs();
        assertEquals(0, new ProcessBuilder("tar", "-C", root.getPath(), "-cf", new File(backup, "data.ext4.win").getPath(),
            files[0], "data/data/org.example.notes", "dbdata").inheritIO().start().waitFor());
        File notes = new File(StoragePaths.dataPath + "org.example.notes/files/notes.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "eggs".getBytes());

        AppLabelResolver recovery = RecoveryRestoreTest.openFirstBackup(activity);
        ListView apps = recovery.findViewById(R.id.restore_apps_list);
        ((CheckBox) apps.getChildAt(0).findViewById(R.id.row_label)).setChecked(true);
        recovery.findViewById(R.id.restore_app_and_data_radio).performClick();
        shadowOf(recovery).clickMenuItem(0);
        StartExample.runBackgroundTask(app);

        assertEquals("backup of " + files[1], new String(Files.readAllBytes(notes.toPath())));
        assertEquals("backup of " + files[2], new String(Files.readAllBytes(new File(StoragePaths.dataPath + "org.example.notes/shared_prefs/view.xml").toPath())));
        // The APK's copy for the installer is removed once installed.
        assertFalse(ArchiveCache.getInstallApkFile(false, app).exists());
        assertFalse(new File(StoragePaths.dataPath + "._cwm_restore").exists());
    }
}
