package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A label made in the filter dialog, its apps picked, and the app list filtered by it; and the saved filter's label rule. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class LabelFilterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appListShowsOnlyTheAppsOfTheChosenLabel() throws Exception {
        MainActivity activity = StartExample.launch(app);
        Dialog filters = openFilters(activity);
        TabHost tabs = activity.findViewById(android.R.id.tabhost);

        // Create label, name it, pick Notes, save.
        filters.findViewById(R.id.btnCreateLabel).performClick();
        Dialog label = ShadowDialog.getLatestDialog();
        ((EditText) label.findViewById(R.id.label_name_edit)).setText("Daily");
        label.findViewById(R.id.label_pick_apps_button).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        ListView apps = pick.findViewById(R.id.items);
        for (int i = 0; i < apps.getChildCount(); i++) {
            CheckBox box = apps.getChildAt(i).findViewById(R.id.title);
            if (box.getText().toString().startsWith("Notes")) box.performClick();
        }
        // A dialog has no action bar: its done button confirms.
        assertTrue(pick.findViewById(R.id.done).isShown());
        pick.findViewById(R.id.done).performClick();
        label.findViewById(R.id.label_save_button).performClick();
        assertFalse(label.isShowing());

        // Tick the label; the dialog's close item applies the filter.
        CheckBox daily = ((LinearLayout) filters.findViewById(R.id.listLabels)).getChildAt(0).findViewById(android.R.id.checkbox);
        assertEquals("Daily", daily.getText().toString());
        daily.performClick();
        applyFilters(filters, activity);
        String list = String.join("\n", StartExample.lines(tabs.getCurrentView()));
        assertTrue(list, list.matches("Sorted by app name \\(tap to change\\) - Daily \\| Search \\| Filters\n- Notes 1\\.0 \\| 1 backup .*"));
    }

    @Test
    public void labelsTickedWithNoLabelMadeListNoApp() throws Exception {
        MainActivity activity = StartExample.launch(app);
        Dialog filters = openFilters(activity);
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        ((CheckBox) filters.findViewById(R.id.chkFilterLabelsApps)).setChecked(true);
        applyFilters(filters, activity);
        String list = String.join("\n", StartExample.lines(tabs.getCurrentView()));
        // No app has a label.
        assertEquals("Sorted by app name (tap to change) | Search | Filters", list);
    }

    /** The app list's Filters button; returns its dialog. */
    static Dialog openFilters(MainActivity activity) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        StartExample.settle(activity);
        activity.findViewById(R.id.filter_button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The filter dialog's close item applies its choices; returns once the dialog closed and the list settled. */
    static void applyFilters(Dialog filters, MainActivity activity) throws InterruptedException {
        filters.onMenuItemSelected(0, new RoboMenuItem(1));
        // The filter is saved on a background thread, which then closes the dialog.
        for (int i = 0; i < 200 && filters.isShowing(); i++) {
            StartExample.settle(activity);
            Thread.sleep(50);
        }
        assertFalse(filters.isShowing());
        StartExample.settle(activity);
    }

    @Test
    public void savedFilterReloadsItsLabelAndKeepsOnlyTheLabelsApps() {
        SQLiteDatabase db = new LabelDatabaseHelper(app).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("labelName", "Home-Work");
        v.put("labelColor", 0);
        long id = db.insert("labels", null, v);
        BackupItem home = new BackupItem(BackupItem.BackupKind.TITANIUM_BACKUP, id, "Home-Work", 0);
        LabelStore.savePackageNames(db, home, Collections.singleton("org.example.notes"));
        db.close();
        FilterDialog.FilterSettings f = new FilterDialog.FilterSettings();
        f.selectedLabels.add(home);
        FilterDialog.saveFilter(f, true, true, app);

        FilterResult r = FilterDialog.buildFilteredSet(FilterDialog.loadFilter(app), app);
        assertEquals("Home-Work", r.getTag());
        assertTrue(r.accepts(new AppEntry("org.example.notes", false, app.getPackageManager())));
        assertFalse(r.accepts(new AppEntry("org.example.weather", false, app.getPackageManager())));
    }
}
