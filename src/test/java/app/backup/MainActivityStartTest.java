package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class MainActivityStartTest {
    private MainActivity activity;
    private TabHost tabs;

    @Before
    public void start() throws Exception {
        activity = StartExample.launch(RuntimeEnvironment.getApplication());
        tabs = activity.findViewById(android.R.id.tabhost);
    }

    private List<String> tab(int index) {
        tabs.setCurrentTab(index);
        StartExample.settle(activity);
        return StartExample.lines(tabs.getCurrentView());
    }

    @Test
    public void launcherShowsStartupChecksInstalledAppsAndSchedules() {
        assertEquals(3, tabs.getTabWidget().getTabCount());
        // The start-up checks found busybox on PATH (the user's setting) and read its version.
        String busybox = ((AppContext) activity.getApplication()).extraPath;
        assertTrue(busybox, busybox.matches("\\d+\\.\\d+\\S* \\(external\\)"));
        List<String> overview = tab(0);
        assertTrue(overview.toString(), overview.containsAll(Arrays.asList(
            "Root access: | " + activity.getString(R.string.confirmed_rooted, busybox) + " \u2192Get the full version\u2190",
            "Superuser: | Looks good",
            "Your backup location: | " + ArchiveCache.getBackupFolder().getMimeType())));

        String apps = String.join("\n", tab(1));
        assertTrue(apps, apps.matches("(?s).*- Notes 1\\.0 \\| 1 backup \\(latest .*- Weather 1\\.0 \\| No backup\n.*- Clock 1\\.0 \\| No backup\n.*"));

        List<String> schedules = tab(2);
        assertTrue(schedules.toString(), schedules.get(0).startsWith("- Back up all apps with modified data | At "));
    }

    @Test
    public void searchBoxAndMenuNarrowTheList() {
        tab(1);
        activity.findViewById(R.id.search_button).performClick();
        EditText search = activity.findViewById(R.id.search_text);
        search.setText("WEA");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        StartExample.settle(activity);
        assertEquals(Arrays.asList("- Weather 1.0 | No backup"), tab(1).subList(2, tab(1).size()));

        // Menu > Main / Batch > Filters opens the filter dialog.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.backup_menu_list);
        menu.performItemClick(null, 0, 0);
        StartExample.settle(activity);
        menu.performItemClick(null, 2, 2);
        StartExample.settle(activity);
        Dialog filters = ShadowDialog.getLatestDialog();
        assertTrue(filters instanceof FilterDialog && filters.isShowing());
    }

    @Test
    public void menuOpensTheDataProfilesList() {
        assertTrue(shadowOf(activity).clickMenuItem(0));
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.backup_menu_list);
        menu.performItemClick(null, 0, 0);  // opens Main / Batch
        StartExample.settle(activity);
        int item = 0;
        while (!((ListMenu.MenuItem2) menu.getAdapter().getItem(item)).title.startsWith(activity.getString(R.string.menu_data_profiles))) item++;
        menu.getAdapter().getView(item, null, menu);  // scrolled into view
        menu.performItemClick(null, item, item);
        StartExample.settle(activity);
        ListView profiles = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(Arrays.asList("- " + activity.getString(R.string.data_profiles_refresh), "- " + activity.getString(R.string.data_profiles_new)),
            StartExample.lines(profiles));

        // New, with a name of blanks only: refused, as a name that would be the profiles folder itself.
        profiles.getAdapter().getView(1, null, profiles).findViewById(R.id.text).performClick();
        StartExample.settle(activity);
        Dialog newProfile = ShadowDialog.getLatestDialog();
        ((EditText) newProfile.findViewById(R.id.name)).setText("   ");
        newProfile.findViewById(R.id.ok).performClick();
        StartExample.settle(activity);
        assertEquals(activity.getString(R.string.data_profiles_bad_name), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSharedPreferences("DataProfilesCache", 0).getAll().isEmpty());
    }
}
