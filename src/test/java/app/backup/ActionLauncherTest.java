package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A widget's or a schedule's intent runs its action through ActionLauncherActivity, on a worker thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class ActionLauncherTest {

    @Test
    public void intentWithoutExtrasBacksUpAllUserApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartExample.launchWithOwnBusybox(app);
        File backups = new File(Environment.getExternalStorageDirectory(), "AppBackups");
        // No extras: no label, filter, app or widget, and nothing to do when finished.
        Intent intent = new Intent(ActivityNavigator.Action.ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING.name(), null, app, ActionLauncherActivity.class);
        ActivityController<ActionLauncherActivity> launcher = Robolectric.buildActivity(ActionLauncherActivity.class, intent).setup();
        StartExample.runBackgroundTask(app);
        TreeSet<String> archives = new TreeSet<String>();
        for (String n : backups.list()) if (n.endsWith(".tar.gz")) archives.add(n.replaceAll("\\d{8}-\\d{6}", "*"));
        assertEquals(new TreeSet<String>(Arrays.asList("org.example.notes-*.tar.gz", "org.example.weather-*.tar.gz")), archives);
        // One backup is kept for each app: the start's backup of Notes gave way to the new one.
        assertFalse(new File(backups, "org.example.notes-20240105-093000.tar.gz").exists());
        assertTrue(launcher.get().isFinishing());
    }
}
