package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TabHost;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The actions' data browser lists an app's files and tables; a licensed user exports a table to CSV. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class DataBrowserCsvTest {
    private final File db = new File(StoragePaths.dataPath + "org.example.notes/databases/notes.db");

    @After
    public void cleanUp() throws Exception {
        licensed(false);
        new File(db.getPath() + "-journal").delete();
        db.delete();
    }

    @Test
    public void browseTablesAndExportCsv() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = StartExample.launchWithOwnBusybox(app);
        db.getParentFile().mkdirs();
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
        d.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, title TEXT, body TEXT)");
        for (String[] row : new String[][] {{"Shopping", "milk\nbread"}, {"Call, Bob", "say \"hi\""}}) {
            ContentValues v = new ContentValues();
            v.put("title", row[0]);
            v.put("body", row[1]);
            d.insert("notes", null, v);
        }
        d.close();

        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        StartExample.settle(activity);
        ListView list = activity.findViewById(R.id.app_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        StartExample.settle(activity);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.view_items), "Browse data and databases");
        Dialog browser = waitFor(activity, SqlExecutor.class);
        ListView rows = browser.findViewById(R.id.sql_browser_list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) shown.append(rows.getAdapter().getItem(i)).append('\n');
        assertTrue(shown.toString(), shown.toString().contains("[Table] notes   2 rows\n"));
        assertTrue(shown.toString(), shown.toString().contains("org.example.notes_preferences.xml"));

        // The free version: a tap on a table only says that the export needs the licence.
        int table = indexOf(rows, "[Table] notes");
        rows.performItemClick(null, table, table);
        StartExample.settle(activity);
        assertEquals(activity.getString(R.string.feature_needs_license), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == browser);

        // What a licensed user's install holds once its licence is confirmed.
        licensed(true);
        rows.performItemClick(null, table, table);
        StartExample.settle(activity);
        Dialog columns = ShadowDialog.getLatestDialog();
        assertTrue(columns instanceof FileChooserDialog);
        // No column checked: nothing is exported.
        columns.findViewById(R.id.UncheckAllButton).performClick();
        columns.findViewById(R.id.FileNameButton).performClick();
        assertTrue(columns.isShowing());
        columns.findViewById(R.id.CheckAllButton).performClick();
        columns.findViewById(R.id.FileNameButton).performClick();
        File dir = BackupActionDialog.getDownloadDir();
        File[] csv = new File[0];
        for (int i = 0; i < 200 && csv.length == 0; i++) {
            StartExample.settle(activity);
            Thread.sleep(50);
            csv = dir.listFiles((f, n) -> n.startsWith("notes.db-notes-") && n.endsWith(".csv"));
        }
        assertEquals(1, csv.length);
        assertEquals("_id,body,title\n1,\"milk\nbread\",Shopping\n2,\"say \"\"hi\"\"\",\"Call, Bob\"\n",
            new String(Files.readAllBytes(csv[0].toPath()), "UTF-8"));
    }

    private static void licensed(boolean on) throws Exception {
        Field f = LicenseChecker.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.setBoolean(null, on);
    }

    private static int indexOf(ListView list, String start) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().trim().startsWith(start)) return i;
        throw new AssertionError(start + " not listed");
    }

    private static void tap(ListView menu, String title) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((ListMenu.MenuItem2) menu.getAdapter().getItem(i)).title.equals(title)) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                return;
            }
        throw new AssertionError(title + " not offered");
    }

    private static Dialog waitFor(MainActivity activity, Class<?> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            StartExample.settle(activity);
            Dialog d = ShadowDialog.getLatestDialog();
            if (type.isInstance(d) && d.isShowing()) return d;
            Thread.sleep(50);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
