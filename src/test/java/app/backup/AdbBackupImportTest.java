package app.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Import of an ADB backup (version 4, two apps) from the menu: both apps listed, one app's data restored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class AdbBackupImportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsBothAppsAndRestoresOneAppsData() throws Exception {
        // The backup's tar: each app's manifest and files (f/, db/, sp/), as Android writes them.
        List<String> tarCommand = new ArrayList<String>(Arrays.asList("tar", "-C", tmp.getRoot().getPath(), "-cf", "backup.tar"));
        for (String file : new String[] {"notes/_manifest", "notes/f/notes.txt", "notes/db/notes.db", "notes/sp/view.xml", "weather/_manifest", "weather/f/city.txt"}) {
            File f = new File(tmp.getRoot(), "apps/org.example." + file);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), file.repeat(4000).getBytes());
            tarCommand.add("apps/org.example." + file);
        }
        File ab = new File(tmp.getRoot(), "backup.ab");
        assertEquals(0, new ProcessBuilder(tarCommand).directory(tmp.getRoot()).start().waitFor());
        try (OutputStream out = new FileOutputStream(ab)) {
            out.write("ANDROID BACKUP\n4\n1\nnone\n".getBytes());
            try (OutputStream z = new DeflaterOutputStream(out)) {
                z.write(Files.readAllBytes(new File(tmp.getRoot(), "backup.tar").toPath()));
            }
        }
        MainActivity activity = StartExample.launchWithOwnBusybox(app);

        // Menu > Import backup, then the user picks the file.
        StartExample.openMenuItem(activity, R.string.import_backup);
        BackupImportActivity importer = Robolectric.buildActivity(BackupImportActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(importer).getNextStartedActivityForResult();
        shadowOf(importer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ab)));
        for (int i = 0; i < 600 && importer.findViewById(R.id.import_package_list) == null; i++) {
            StartExample.settle(activity);
            Thread.sleep(50);
        }
        ListView apps = importer.findViewById(R.id.import_package_list);
        assertEquals(Arrays.asList("- Notes 1.0", "- Weather 1.0"), StartExample.lines(apps));

        // Notes, data only.
        ((CheckBox) apps.getChildAt(0).findViewById(R.id.row_label)).setChecked(true);
        importer.findViewById(R.id.import_mode_second_radio).performClick();
        shadowOf(importer).clickMenuItem(0);
        StartExample.runBackgroundTask(app);
        for (String file : new String[] {"f/notes.txt:files/notes.txt", "db/notes.db:databases/notes.db", "sp/view.xml:shared_prefs/view.xml"})
            assertEquals(("notes/" + file.split(":")[0]).repeat(4000), new String(Files.readAllBytes(new File(StoragePaths.dataPath + "org.example.notes/" + file.split(":")[1]).toPath())));
    }
}
