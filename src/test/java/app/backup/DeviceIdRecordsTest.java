package app.backup;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A changed Android ID: the overview offers the settings backups, which list the old device with its ID. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class DeviceIdRecordsTest {
    private static final String SETTINGS = "com.android.providers.settings";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsBackupOfTheOldDeviceListsItsModelSerialAndAndroidId() throws Exception {
        // The old device's backup of its settings: the properties the app writes into each backup,
        // and the Android ID file in the data archive.
        File backups = new File(Environment.getExternalStorageDirectory(), "AppBackups");
        backups.mkdirs();
        Files.write(new File(backups, SETTINGS + "-20240105-093000.properties").toPath(),
            "generation=1\nsys_ro.product.model=Pixel 3\nsys_ro.serialno=8ABX0\napp_is_system=1\n".getBytes());
        File root = tmp.getRoot();
        File id = new File(root, StoragePaths.dataPathRelative + SETTINGS + "/" + DropboxClient.getAndroidIdFileName());
        id.getParentFile().mkdirs();
        Files.write(id.toPath(), "content://settings/secure?android_id=0123456789abcdef\n".getBytes());
        new ProcessBuilder("tar", "-czf", new File(backups, SETTINGS + "-20240105-093000.tar.gz").getPath(), "-C", root.getPath(),
            StoragePaths.dataPathRelative + SETTINGS).start().waitFor();
        // This install last saw the old device's ID; the device now has another.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastAndroidId", "0123456789abcdef").commit();
        // The ID the app read from the device at its start.
        AppContext.androidId = "fedcba9876543210";

        MainActivity activity = StartExample.launch(app);
        // The overview asks, under the start-up's root warning.
        String question = app.getString(R.string.android_id_changed, "0123456789abcdef", "fedcba9876543210");
        AlertDialog changed = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(android.R.id.message) != null && question.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())) changed = (AlertDialog) d;
        changed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartExample.runBackgroundTask(app);
        StartExample.settle(activity);
        ListView records = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, records.getCount());
        assertEquals(DateTimeFormatter.formatDateTime(1704447000000L) + " | Pixel 3 (8ABX0) | Android ID: 0123456789abcdef",
            String.join(" | ", StartExample.lines(records.getAdapter().getView(0, null, records))));
    }
}
