package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The batch screen from the main menu: its grouped rows with counts, and one action run from its row; and the rule that fills the rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class BatchActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File backups = new File(Environment.getExternalStorageDirectory(), "AppBackups");

    @Test
    public void backUpAllUserAppsFromTheBatchScreen() throws Exception {
        MainActivity activity = StartExample.launchWithOwnBusybox(app, "org.example.notes", "org.example.weather");

        // Menu > Main / Batch > Batch actions.
        shadowOf(activity).clickMenuItem(0);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.backup_menu_list);
        menu.performItemClick(null, 0, 0);
        StartExample.settle(activity);
        menu.performItemClick(null, 1, 1);
        ActivityNavigator batch = Robolectric.buildActivity(ActivityNavigator.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100 && batch.getListView().getChildCount() == 0; i++) StartExample.settle(activity);
        ListView rows = batch.getListView();
        assertEquals(Arrays.asList("- Verify backups", "- Verify all backups | 1 | Run", "- Verify the latest backup of each app | 1 | Run",
            "- Backup", "- Back up all user apps | 2 | Run"), StartExample.lines(rows).subList(0, 5));

        rows.getChildAt(4).findViewById(R.id.bottom).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StartExample.lines(confirm.getWindow().getDecorView()).contains("Run this action on 2 apps?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartExample.runBackgroundTask(app);
        // A new backup of each user app replaces the 2024 one (one per app by default); the screen closes.
        List<String> names = new ArrayList<String>();
        for (String n : backups.list()) names.add(n.replaceAll("\\d{8}-\\d{6}|[0-9a-f]{32}", "*"));
        assertEquals(new TreeSet<String>(Arrays.asList("org.example.notes-*.tar.gz", "org.example.notes-*.properties", "org.example.notes-*.apk.gz",
            "org.example.weather-*.tar.gz", "org.example.weather-*.properties", "org.example.weather-*.apk.gz")), new TreeSet<String>(names));
        assertTrue(batch.isFinishing());
    }

    @Test
    public void actionGroupsCountAppsByInstallStateAndBackup() throws Exception {
        // Beside the start example's apps: a backup (with its APK) of an app no longer installed.
        backups.mkdirs();
        try (FileWriter w = new FileWriter(new File(backups, "org.example.gone-20240105-093000.properties"))) {
            w.write("generation=1\napp_gui_label=Gone\napp_version_code=3\napp_is_system=0\napp_apk_codec=GZIP\n");
        }
        new File(backups, "org.example.gone-20240105-093000.tar.gz").createNewFile();
        MainActivity.restartApp(false, true, app);
        StartExample.launch(app);
        Map<?, List<AppEntry>> groups = ActivityNavigator.categorizeBackups(MainActivity.getBackups(), 0, MainActivity.currentFilter);
        assertEquals("[org.example.notes, org.example.weather]", names(groups.get(ActivityNavigator.Action.ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING)));
        assertEquals("[org.example.gone, org.example.notes]", names(groups.get(ActivityNavigator.Action.ACTION_VERIFY_ALL_BACKUPS)));
        assertEquals("[org.example.gone]", names(groups.get(ActivityNavigator.Action.ACTION_RESTORE_MISSING)));
        assertEquals("[org.example.gone]", names(groups.get(ActivityNavigator.Action.ACTION_DELETE_UNINSTALLED)));
        assertEquals("[org.example.weather]", names(groups.get(ActivityNavigator.Action.ACTION_UNINSTALL_NON_BACKED_UP_USER)));
        assertEquals("[org.example.clock, org.example.notes, org.example.weather]", names(groups.get(ActivityNavigator.Action.ACTION_FREEZE_ALL_USER_AND_SYSTEM)));
    }

    private static String names(List<AppEntry> apps) {
        TreeSet<String> s = new TreeSet<String>();
        for (AppEntry a : apps) s.add(a.packageName);
        return s.toString();
    }
}
