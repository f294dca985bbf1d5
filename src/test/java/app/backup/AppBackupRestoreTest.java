package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Back up one app from its dialog, restore its data, app, or both from that backup, delete the backup; and the rules under it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class AppBackupRestoreTest {
    private static final String PKG = "org.example.notes";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final File data = new File(StoragePaths.dataPath + PKG);
    private final File backups = new File(Environment.getExternalStorageDirectory(), "AppBackups");
    private MainActivity activity;

    @After
    public void removeData() throws Exception {
        if (data.exists()) try (Stream<Path> s = Files.walk(data.toPath())) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void backupRestoreAndDeleteFromTheAppDialog() throws Exception {
        start();
        write("files/notes.txt", "milk");
        write("lib/libnotes.so", "");
        write("cache/page.tmp", "");

        appDialog().findViewById(R.id.BackupButton).performClick();
        runTask();
        List<String> names = Arrays.asList(backups.list());
        String tar = names.stream().filter(n -> n.endsWith(".tar.gz")).findFirst().get();
        // The new backup and the APK; the 2024 backup is pruned (one per app by default).
        assertTrue(tar, tar.matches(PKG.replace(".", "\\.") + "-\\d{8}-\\d{6}\\.tar\\.gz"));
        assertTrue(names.toString(), names.size() == 3 && names.contains(tar.replace(".tar.gz", ".properties"))
            && names.stream().anyMatch(n -> n.matches(".*-[0-9a-f]{32}\\.apk\\.gz")));
        String archived = new String(new ProcessBuilder("tar", "tzf", new File(backups, tar).getPath()).start().getInputStream().readAllBytes());
        assertTrue(archived, archived.contains("data/data/" + PKG + "/./files/notes.txt"));
        assertFalse(archived, archived.contains("/./lib") || archived.contains("/./cache"));
        long time = ArchiveCache.ArchiveEntry.parseName(tar).timestamp;
        assertEquals("- Notes 1.0 | 1 backup (latest " + DateTimeFormatter.formatDateTime(time) + ")", StartExample.lines(list()).get(0));

        // Wipe the data, then restore "Data" from the backup row.
        new File(data, "files/notes.txt").delete();
        restore(DialogInterface.BUTTON_NEGATIVE, R.string.restore_data_only);
        assertEquals("milk", new String(Files.readAllBytes(new File(data, "files/notes.txt").toPath())));
        assertTrue(new File(data, "lib/libnotes.so").exists());

        // The backup row's delete removes the backup and its APK.
        ((ListView) appDialog().findViewById(R.id.BackupsList)).getChildAt(1).findViewById(R.id.app_info_list_backup_button).performClick();
        StartExample.settle(activity);
        assertEquals(0, backups.list().length);
        assertEquals("- Notes 1.0 | No backup", StartExample.lines(list()).get(0));
    }

    @Test
    public void restoreAppInstallsTheApkAloneAndAppPlusDataRestoresTheDataToo() throws Exception {
        start();
        write("files/notes.txt", "milk");
        appDialog().findViewById(R.id.BackupButton).performClick();
        runTask();
        File apk = new File(StoragePaths.appRoot + PKG + "/base.apk");
        write("files/notes.txt", "eggs");
        apk.delete();
        restore(DialogInterface.BUTTON_NEUTRAL, R.string.restore_app_only);
        assertTrue(apk.exists());
        assertEquals("eggs", new String(Files.readAllBytes(new File(data, "files/notes.txt").toPath())));

        apk.delete();
        restore(DialogInterface.BUTTON_POSITIVE, R.string.restore_app_and_data);
        assertTrue(apk.exists());
        assertEquals("milk", new String(Files.readAllBytes(new File(data, "files/notes.txt").toPath())));

        // An APK that the installer refuses: the restore still comes to its end.
        try (OutputStream o = new GZIPOutputStream(new FileOutputStream(backups.listFiles((d, n) -> n.endsWith(".apk.gz"))[0]))) {
            o.write("not an app".getBytes());
        }
        apk.delete();
        restore(DialogInterface.BUTTON_NEUTRAL, R.string.restore_app_only);
        assertFalse(apk.exists());
    }

    @Test
    public void folderReadTakesUtcTimestampsFromNamesAndSkipsCorruptNames() throws Exception {
        ArchiveCache.setBackupFolder(new RawFile(tmp.getRoot()));
        ArchiveCache.invalidateCache();
        tmp.newFile(PKG + "-20240105-093000.tar.gz");
        tmp.newFile(PKG + "-2024O105-093000.tar.gz");
        tmp.newFile("org.example.clock-20240106-000000.tar.bz2");
        assertEquals(new TreeSet<Long>(Arrays.asList(1704447000000L)), ArchiveCache.getArchives(PKG).keySet());
        assertEquals(ArchiveCache.Compression.BZIP2, ArchiveCache.getArchives("org.example.clock").get(1704499200000L).codec);
    }

    @Test
    public void pruningKeepsTheNewestRegularBackupsAndProtectedOnes() throws Exception {
        ArchiveCache.setBackupFolder(new RawFile(tmp.getRoot()));
        ArchiveCache.invalidateCache();
        for (String day : new String[] {"01", "02", "03"}) {
            tmp.newFile(PKG + "-202401" + day + "-120000.tar.gz");
            Files.write(tmp.newFile(PKG + "-202401" + day + "-120000.properties").toPath(), ("generation=1\nis_protected=" + (day.equals("01") ? 1 : 0) + "\n").getBytes());
        }
        assertEquals(1, ArchiveCache.pruneArchives(new AppEntry(PKG, false, app.getPackageManager()), 1));
        assertEquals(new TreeSet<String>(Arrays.asList(PKG + "-20240101-120000.properties", PKG + "-20240101-120000.tar.gz",
            PKG + "-20240103-120000.properties", PKG + "-20240103-120000.tar.gz")), new TreeSet<String>(Arrays.asList(tmp.getRoot().list())));
    }

    /** The start example's device, the app's own busybox (a restart applies the setting), Notes with its APK, gzip. */
    private void start() throws Exception {
        activity = StartExample.launchWithOwnBusybox(app);
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        StartExample.settle(activity);
    }

    private ListView list() {
        return activity.findViewById(R.id.app_list);
    }

    /** Taps Notes in the app list. */
    private PagerDialog appDialog() {
        list().performItemClick(list().getChildAt(0), 0, 0);
        StartExample.settle(activity);
        return (PagerDialog) ShadowDialog.getLatestDialog();
    }

    private void write(String path, String text) throws Exception {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /** The latest backup row's Restore, then the given button of its question, which must show the given words. */
    private void restore(int which, int words) throws Exception {
        ((ListView) appDialog().findViewById(R.id.BackupsList)).getChildAt(1).findViewById(R.id.app_info_list_ignore_button).performClick();
        Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
        assertEquals(app.getString(words), button.getText());
        button.performClick();
        runTask();
    }

    /** Runs the background task, then lets the screen settle. */
    private void runTask() throws Exception {
        StartExample.runBackgroundTask(app);
        StartExample.settle(activity);
    }
}
