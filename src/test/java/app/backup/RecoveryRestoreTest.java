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
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Restore one app's data from a recovery (CWM) backup, from the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class RecoveryRestoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void restoresOneAppsDataFromACwmBackup() throws Exception {
        MainActivity activity = StartExample.launchWithOwnBusybox(app);
        // The recovery's backup: /data as a tar, with two apps' data; then Notes' data changes.
        File data = new File(StoragePaths.dataDirectory), notes = new File(StoragePaths.dataPath + "org.example.notes/files/notes.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "milk".getBytes());
        // On the storage root that the app found at its first start.
        File backup = new File(StorageUtils.getMountedExternalStorage(), "clockworkmod/backup/2024-01-05.09.30.00");
        backup.mkdirs();
        assertEquals(0, new ProcessBuilder("tar", "-C", data.getPath(), "-cf", new File(backup, "data.ext4.tar").getPath(),
            "data/org.example.notes", "data/org.example.clock").inheritIO().start().waitFor());
        Files.write(notes.toPath(), "eggs".getBytes());

        AppLabelResolver recovery = openFirstBackup(activity);
        ListView apps = recovery.findViewById(R.id.restore_apps_list);
        assertEquals(Arrays.asList("- Clock", "- Notes"), StartExample.lines(apps));

        ((CheckBox) apps.getChildAt(1).findViewById(R.id.row_label)).setChecked(true);
        recovery.findViewById(R.id.restore_data_only_radio).performClick();
        shadowOf(recovery).clickMenuItem(0);
        StartExample.runBackgroundTask(app);
        assertEquals("milk", new String(Files.readAllBytes(notes.toPath())));
        assertFalse(new File(StoragePaths.dataPath + "._cwm_restore").exists());
    }

    /** Menu > Restore from recovery, then the first backup found; returns the screen once it lists the backup's apps. */
    static AppLabelResolver openFirstBackup(MainActivity activity) throws InterruptedException {
        StartExample.openMenuItem(activity, R.string.menu_restore_from_recovery);
        AppLabelResolver recovery = Robolectric.buildActivity(AppLabelResolver.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((ListView) recovery.findViewById(R.id.restore_list_view)).performItemClick(null, 0, 0);
        for (int i = 0; i < 600 && recovery.findViewById(R.id.restore_apps_list) == null; i++) {
            StartExample.settle(activity);
            Thread.sleep(50);
        }
        return recovery;
    }
}
