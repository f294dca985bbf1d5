package app.backup;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A backup keeps the app's store record when the setting asks for it, a column the store left empty (NULL) as empty. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class StoreRecordBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backupKeepsTheStoreRecordWithItsEmptyColumns() throws Exception {
        MainActivity activity = StartExample.launchWithOwnBusybox(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("backupMarketEntry", true).commit();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MarketDatabase.getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE assets10 SET auto_update = NULL WHERE package_name = 'org.example.notes'");
        db.close();
        StartExample.openApp(activity).findViewById(R.id.BackupButton).performClick();
        StartExample.runBackgroundTask(app);

        // The new backup's properties (the older backup is pruned).
        File backups = new File(Environment.getExternalStorageDirectory(), "AppBackups");
        Properties backup = new Properties();
        for (File f : backups.listFiles())
            if (f.getName().endsWith(".properties")) try (InputStream in = new FileInputStream(f)) {
                backup.load(in);
            }
        assertEquals("INSTALLED", backup.getProperty("market.state"));
        assertEquals("", backup.getProperty("market.auto_update"));
    }
}
