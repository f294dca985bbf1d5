package app.backup;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.widget.TabHost;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The filter dialog's System / User choice keeps only the user apps in the app list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class AppListFilterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void userOnlyHidesTheSystemAppsAndSystemData() throws Exception {
        MainActivity activity = StartExample.launch(app);
        Dialog filters = LabelFilterTest.openFilters(activity);
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        filters.findViewById(R.id.radioUserApps).performClick();
        LabelFilterTest.applyFilters(filters, activity);
        assertEquals("Sorted by app name (tap to change) | Search | Filters\n- Notes 1.0 | 1 backup (latest " + DateTimeFormatter.formatDateTime(1704447000000L)
            + ")\n- Weather 1.0 | No backup", String.join("\n", StartExample.lines(tabs.getCurrentView())));
    }
}
