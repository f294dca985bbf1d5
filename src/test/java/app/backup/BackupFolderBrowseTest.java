package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The backup folder setting browses folders and finds the folders that hold backups. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class BackupFolderBrowseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void browseAndSearchForBackupFolders() throws Exception {
        MainActivity activity = StartExample.launch(app);
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Old").mkdirs();
        new File(root, "Old/org.example.weather-20230101-000000.tar.gz").createNewFile();
        new File(root, "Music").mkdirs();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        StartExample.settle(activity);
        activity.findViewById(R.id.schedules_settings_button).performClick();
        PrefUtils settings = Robolectric.buildActivity(PrefUtils.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        ListView prefs = settings.getListView();
        for (int i = 0; i < prefs.getAdapter().getCount(); i++)
            if (prefs.getAdapter().getItem(i) instanceof Preference && "backupLocation".equals(((Preference) prefs.getAdapter().getItem(i)).getKey())) prefs.performItemClick(null, i, i);
        BackupFolderPreference pref = (BackupFolderPreference) settings.findPreference("backupLocation");
        AlertDialog chooser = (AlertDialog) pref.getDialog();
        ListView folders = chooser.findViewById(R.id.folder_list);

        // The backup folder: its one backup.
        assertEquals("[*1 backups]", rows(folders, "1 backups"));
        // Back goes up: the folders with backups in bold, the others plain.
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("[*AppBackups/, *Old/, Music/]", rows(folders, "Music/"));

        // Search for backups under the shown folder: both folders are offered; a tap opens one.
        ((TextView) chooser.findViewById(R.id.path)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog found = waitForDialog("2 backup folders found");
        assertEquals(2, found.getListView().getAdapter().getCount());
        List<String> offered = new ArrayList<String>();
        for (int i = 0; i < 2; i++) offered.add(((BackupFolderPreference.FolderItem) found.getListView().getAdapter().getItem(i)).folder.getName());
        assertTrue(offered.toString(), offered.contains("Old") && offered.contains("AppBackups"));
        int old = offered.indexOf("Old");
        found.getListView().getAdapter().getView(old, null, found.getListView()).findViewById(R.id.radio_list_button).performClick();
        assertEquals("[*1 backups]", rows(folders, "1 backups"));
        assertEquals("Old", pref.currentFolder.getName());

        // A folder without backups: the search says so.
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        rows(folders, "Music/");
        for (int i = 0; i < folders.getAdapter().getCount(); i++)
            if ("Music".equals(((BackupFolderPreference.DialogItem) folders.getAdapter().getItem(i)).label)) folders.performItemClick(null, i, i);
        assertEquals("[]", rows(folders, ""));
        ((TextView) chooser.findViewById(R.id.path)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog none = waitForDialog("No backup folders found");
        assertTrue(none.getListView() == null || none.getListView().getAdapter() == null);
    }

    /** Waits for the scan; the rows' texts, bold ones marked with *. */
    private static String rows(ListView list, String expected) throws InterruptedException {
        List<String> out = new ArrayList<String>();
        waitFor(() -> {
            out.clear();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView row = (TextView) list.getAdapter().getView(i, null, list);
                out.add((row.getTypeface() == android.graphics.Typeface.DEFAULT_BOLD ? "*" : "") + row.getText());
            }
            return out.toString().contains(expected) && (ShadowDialog.getLatestDialog() == null || !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        });
        return out.toString();
    }

    private static AlertDialog waitForDialog(String title) throws InterruptedException {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Not done in 20 s");
    }
}
