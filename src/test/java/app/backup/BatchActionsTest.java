package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowLooper;

/** The batch screen from the main menu: its grouped rows with counts, and one action run from its row on the apps picked in its panel; and the rule that fills the rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class BatchActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File backups = new File(Environment.getExternalStorageDirectory(), "AppBackups");

    @Test
    public void backUpAppsPickedInTheRunPanelFromTheBatchScreen() throws Exception {
        // Beside the start example's apps: a third user app.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "org.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        MainActivity activity = StartExample.launchWithOwnBusybox(app);

        // Menu > Main / Batch > Batch actions.
        StartExample.openMenuItem(activity, R.string.menu_batch_actions);
        ActivityNavigator batch = Robolectric.buildActivity(ActivityNavigator.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100 && batch.getListView().getChildCount() == 0; i++) StartExample.settle(activity);
        ListView rows = batch.getListView();
        assertEquals(Arrays.asList("- Verify backups", "- Verify all backups | 1 | Run", "- Verify the latest backup of each app | 1 | Run",
            "- Backup", "- Back up all user apps | 3 | Run"), StartExample.lines(rows).subList(0, 5));

        // Run opens the app panel: the action's apps, each ticked, and the kill or skip choice.
        View run = rows.getChildAt(4).findViewById(R.id.bottom);
        run.performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        assertTrue(StartExample.lines(panel.getWindow().getDecorView()).containsAll(Arrays.asList(
            "Back up all user apps", "Back up selected user apps", "Stop running apps", "Skip running apps")));
        ListView apps = panel.findViewById(R.id.items);
        CheckBox first = apps.getChildAt(0).findViewById(R.id.title);
        assertEquals("Maps", first.getText().toString());
        assertTrue(first.isChecked() && ((CheckBox) apps.getChildAt(1).findViewById(R.id.title)).isChecked());
        // Cancel, and a confirm with no app ticked, run nothing.
        panel.onBackPressed();
        run.performClick();
        panel = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        panel.findViewById(R.id.none).performClick();
        panel.findViewById(R.id.done).performClick();
        StartExample.settle(activity);
        assertFalse(panel.isShowing() || BackgroundTaskService.isRunning() || batch.isFinishing());
        assertEquals(2, backups.list().length);

        // Two of the three apps picked: those two are backed up, the run says so, and the screen closes.
        run.performClick();
        panel = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        ((ListView) panel.findViewById(R.id.items)).getChildAt(0).findViewById(R.id.title).performClick();
        panel.findViewById(R.id.done).performClick();
        StartExample.runBackgroundTask(app);
        // A new backup of each picked app replaces the 2024 one (one per app by default).
        List<String> names = new ArrayList<String>();
        for (String n : backups.list()) names.add(n.replaceAll("\\d{8}-\\d{6}|[0-9a-f]{32}", "*"));
        assertEquals(new TreeSet<String>(Arrays.asList("org.example.notes-*.tar.gz", "org.example.notes-*.properties", "org.example.notes-*.apk.gz",
            "org.example.weather-*.tar.gz", "org.example.weather-*.properties", "org.example.weather-*.apk.gz")), new TreeSet<String>(names));
        List<String> said = new ArrayList<String>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            said.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(said.toString(), said.contains("2 apps backed up."));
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
