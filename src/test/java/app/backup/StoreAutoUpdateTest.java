package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The store's auto-update choices from the menu: listed from the store's database through sqlite3, changed, written back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class StoreAutoUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsChangesAndSavesTheAutoUpdateChoices() throws Exception {
        MainActivity activity = StartExample.launch(app);
        StartExample.openMenuItem(activity, R.string.menu_app_updates);
        AutoUpdateActivity updates = Robolectric.buildActivity(AutoUpdateActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView apps = updates.findViewById(R.id.items);
        assertEquals(Arrays.asList("- Notes 1.0", "- Weather 1.0"), StartExample.lines(apps));
        // Ticked: the apps kept out of auto-update.
        CheckBox notes = apps.getChildAt(0).findViewById(R.id.title), weather = apps.getChildAt(1).findViewById(R.id.title);
        assertTrue(!notes.isChecked() && weather.isChecked());

        notes.performClick();
        weather.performClick();
        shadowOf(updates).clickMenuItem(0);
        assertTrue(updates.isFinishing());
        Process db = new ProcessBuilder("sqlite3", MarketDatabase.getDbPath(), "SELECT package_name, auto_update FROM assets10").start();
        assertEquals("org.example.notes|DISABLED\norg.example.weather|ENABLED\n", new String(db.getInputStream().readAllBytes()));
    }
}
