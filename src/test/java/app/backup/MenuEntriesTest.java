package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main menu's entries that reach their own classes: web access, labels, backup folder, legend, Dalvik cache, send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class MenuEntriesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void webAccessStartsTheServerThatListsAndSendsBackups() throws Exception {
        MainActivity activity = StartExample.launch(app);
        StartExample.openMenuItem(activity, R.string.menu_web_access);
        // Android creates the started service; the server then shows its info screen.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HttpServerService.class.getName(), started.getComponent().getClassName());
        HttpServerService service = Robolectric.buildService(HttpServerService.class, started).create().startCommand(0, 1).get();
        for (int i = 0; i < 100 && (service.server.serverSocket == null || shadowOf(app).peekNextStartedActivity() == null); i++) Thread.sleep(50);
        assertEquals(MainActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        int port = service.server.serverSocket.getLocalPort();
        String list = get(port, "/");
        assertTrue(list, list.startsWith("HTTP/1.0 200 OK") && list.contains("org.example.notes-20240105-093000.tar.gz"));
        assertTrue(get(port, "/org.example.notes-20240105-093000.properties").endsWith("app_gui_label=Notes\napp_version_code=1\napp_version_name=1.0\napp_is_system=0\n"));

        // The info screen's stop button ends the server and the service.
        MainActivity2 info = Robolectric.buildActivity(MainActivity2.class).setup().get();
        info.findViewById(R.id.server_close).performClick();
        for (int i = 0; i < 100 && !service.server.serverSocket.isClosed(); i++) Thread.sleep(50);
        assertTrue(info.isFinishing());
        assertTrue(service.server.serverSocket.isClosed());
    }

    @Test
    public void labelsCreatesALabelForTwoAppsAndEditsIt() throws Exception {
        MainActivity activity = StartExample.launch(app);
        StartExample.openMenuItem(activity, R.string.menu_labels);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog label = ShadowDialog.getLatestDialog();
        ((EditText) label.findViewById(R.id.label_name_edit)).setText("Travel");
        label.findViewById(R.id.label_pick_apps_button).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        ListView apps = pick.findViewById(R.id.items);
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            CheckBox box = apps.getAdapter().getView(i, null, apps).findViewById(R.id.title);
            if (box.getText().toString().matches("(Notes|Weather)\\b.*")) box.performClick();
        }
        pick.findViewById(R.id.done).performClick();
        label.findViewById(R.id.label_save_button).performClick();

        // The menu lists it; a tap opens it for editing.
        StartExample.openMenuItem(activity, R.string.menu_labels);
        AlertDialog labels = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[- Travel]", StartExample.lines(labels.getListView()).toString());
        shadowOf(labels).clickOnItem(0);
        label = ShadowDialog.getLatestDialog();
        ((EditText) label.findViewById(R.id.label_name_edit)).setText("Trips");
        label.findViewById(R.id.label_save_button).performClick();
        BackupItem trips = LabelStore.getAllLabels(app).get(0);
        assertEquals("Trips", trips.name);
        assertEquals("[org.example.notes, org.example.weather]", new TreeSet<String>(LabelStore.getPackageNames(trips, app)).toString());
    }

    @Test
    public void backupFolderChoosesAnotherFolderAndMovesTheBackupsThere() throws Exception {
        MainActivity activity = StartExample.launch(app);
        File other = new File(Environment.getExternalStorageDirectory(), "Other");
        other.mkdirs();
        Files.write(new File(other, "org.example.weather-20240106-100000.properties").toPath(), "app_gui_label=Weather\n".getBytes("UTF-8"));
        new File(other, "org.example.weather-20240106-100000.tar.gz").createNewFile();
        StartExample.openMenuItem(activity, R.string.menu_backup_folder);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        PrefUtils settings = Robolectric.buildActivity(PrefUtils.class, started.intent).setup().get();
        BackupFolderPreference folder = (BackupFolderPreference) settings.findPreference("backupLocation");
        AlertDialog chooser = (AlertDialog) folder.getDialog();
        assertTrue(chooser.isShowing());
        waitForScan(folder);
        // Back goes up one folder: its scan lists both folders with backups; the user taps the other one.
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForScan(folder);
        int row = 0;
        while (!"Other".equals(folder.folderAdapter.getItem(row).label)) row++;
        folder.folderList.performItemClick(null, row, row);
        waitForScan(folder);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The old folder holds a backup: the move step asks, and moves it (its two files).
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.backups_moved, 1, 1), ShadowToast.getTextOfLatestToast());
        assertEquals("[org.example.notes-20240105-093000.properties, org.example.notes-20240105-093000.tar.gz, org.example.weather-20240106-100000.properties, "
            + "org.example.weather-20240106-100000.tar.gz]", new TreeSet<String>(Arrays.asList(other.list())).toString());
        assertEquals(other.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("backupLocation", null));
        settings.finish();
        assertEquals(5, shadowOf(settings).getResultCode());  // the main screen restarts with the new folder
    }

    @Test
    public void legendShowsTheListsIconsAndNameColours() throws Exception {
        MainActivity activity = StartExample.launch(app);
        StartExample.openMenuItem(activity, R.string.menu_legend);
        Dialog legend = ShadowDialog.getLatestDialog();
        ListView rows = legend.findViewById(R.id.mylist1_unused);
        assertEquals("[- === Icon: backup state ===, - No backup, - Data only, - App and data, - App, data and store link, - === Name colour: kind of app ===, "
            + "- User app, - User app, not installed, - System app, - System app with data worth keeping]", StartExample.lines(rows).toString());
        ImageView data = rows.getChildAt(2).findViewById(R.id.legend_statusIcon);
        assertEquals(R.drawable.backup_data, shadowOf(data.getDrawable()).getCreatedFromResId());
        assertEquals(Color.RED, ((TextView) rows.getChildAt(8).findViewById(R.id.legend_text)).getCurrentTextColor());
    }

    @Test
    public void dalvikEntriesRefuseTheFreeVersionOrScanTheCache() throws Exception {
        MainActivity activity = StartExample.launch(app);
        // The per-app conversion's licence refusal.
        StartExample.openMenuItem(activity, R.string.menu_convert_system_apps_dalvik);
        assertEquals(activity.getString(R.string.feature_needs_license), ShadowToast.getTextOfLatestToast());
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(ShadowDialog.getLatestDialog() instanceof BackupMenuDialog);
        // No cache file on this machine is left over.
        StartExample.openMenuItem(activity, R.string.menu_remove_oat_files);
        for (int i = 0; i < 100 && (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog); i++) StartExample.settle(activity);
        assertEquals("[Clean up Dalvik cache, No unneeded files were found in the Dalvik cache., OK]",
            StartExample.lines(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
    }

    @Test
    public void sendRefusesTheFreeVersionAsThePerAppShareDoes() throws Exception {
        MainActivity activity = StartExample.launch(app);
        StartExample.openMenuItem(activity, R.string.menu_send);
        assertEquals(activity.getString(R.string.feature_needs_license), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof BackupMenuDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void waitForScan(BackupFolderPreference folder) throws InterruptedException {
        for (int i = 0; i < 200 && !folder.okButton.isEnabled(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(folder.okButton.isEnabled());
    }

    private static String get(int port, String path) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
            InputStream in = s.getInputStream();
            Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return all.hasNext() ? all.next() : "";
        }
    }
}
