package app.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Menu > About > Change log shows the change log from its server (stubs/ChangeLogServer.java), or the screen's error. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class ChangeLogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheServersChangeLogAndTheErrorWhenTheServerIsDown() throws Exception {
        File folder = tmp.newFolder();
        Files.write(new File(folder, "changelog.txt").toPath(),
            "Version 2.1 (2024-02-01)\n- Cloud sync keeps one backup per app\n- Faster restore\n\nVersion 2.0\n- Change log screen\n".getBytes("UTF-8"));
        MainActivity activity = StartExample.launch(app);
        StandInServer server = new StandInServer("ChangeLogServer", folder.getPath());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("changeLogUrl", server.url + "/changelog.txt").commit();
        try {
            assertEquals(Arrays.asList("- 2.1 (2024-02-01)", "- • Cloud sync keeps one backup per app", "- • Faster restore", "- 2.0", "- • Change log screen"),
                open(activity));
        } finally {
            server.close();
        }
        assertEquals(Arrays.asList("- " + app.getString(R.string.changelog_error_generic1), "- • " + app.getString(R.string.changelog_error_generic2),
            "- " + app.getString(R.string.changelog_error_generic3)), open(activity));
    }

    /** Menu > About > Change log; returns the rows the screen shows once loaded. */
    private List<String> open(MainActivity activity) throws InterruptedException {
        StartExample.openMenuItem(activity, R.string.menu_changelog);
        ChangeLogActivity screen = Robolectric.buildActivity(ChangeLogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < 200 && list.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return StartExample.lines(list);
    }
}
