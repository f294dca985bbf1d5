package app.backup;

import static app.backup.DropboxSyncTest.backup;
import static app.backup.DropboxSyncTest.finish;
import static app.backup.DropboxSyncTest.message;
import static app.backup.DropboxSyncTest.sync;
import static app.backup.DropboxSyncTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.cloud.OAuth2ResponseHandler;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The schedules tab's Google Drive row syncs the backups with the Drive stand-in (stubs/DriveServer.java). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class DriveSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void syncUploadsSkipsWhatIsThereAndTrashesPastTheLimitThenRestoresAnEmptyFolder() throws Exception {
        File remote = tmp.newFolder();
        try (StandInServer server = new StandInServer("DriveServer", remote.getPath())) {
            File local = new File(Environment.getExternalStorageDirectory(), "AppBackups");
            backup(local, "org.example.weather-20240105-100000", "Weather", "weather data");
            MainActivity activity = StartExample.launch(app);
            Files.write(new File(local, "org.example.notes-20240105-093000.tar.gz").toPath(), "notes data".getBytes());
            // Behind the licence gate (the free version switches cloud sync off at each start): a
            // licensed user's switch and sign-in tokens; the server setting.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gdriveEnabled", true)
                .putString("gdriveServerUrl", server.url).commit();
            app.getSharedPreferences(CloudSync.getPrefsName(app), Context.MODE_PRIVATE).edit()
                .putString("gdrive_accessToken", "access-1").putString("gdrive_refreshToken", "refresh-1").commit();

            sync(activity);
            assertEquals("Upload to Google Drive successful.", message(app));
            TreeMap<String, String> first = files(remote, "false");
            assertEquals("[org.example.notes-20240105-093000.properties, org.example.notes-20240105-093000.tar.gz, "
                + "org.example.weather-20240105-100000.properties, org.example.weather-20240105-100000.tar.gz]", first.keySet().toString());

            // A newer backup of Notes, with one backup kept per app: the older one goes to the trash, Weather's stay as they are.
            backup(local, "org.example.notes-20240106-093000", "Notes", "newer notes data");
            sync(activity);
            TreeMap<String, String> second = files(remote, "false");
            assertEquals("[org.example.notes-20240106-093000.properties, org.example.notes-20240106-093000.tar.gz, "
                + "org.example.weather-20240105-100000.properties, org.example.weather-20240105-100000.tar.gz]", second.keySet().toString());
            assertEquals(first.get("org.example.weather-20240105-100000.tar.gz"), second.get("org.example.weather-20240105-100000.tar.gz"));
            assertEquals("[org.example.notes-20240105-093000.properties, org.example.notes-20240105-093000.tar.gz]", files(remote, "true").keySet().toString());

            // An empty backup folder is filled from Drive.
            for (File f : local.listFiles()) f.delete();
            sync(activity);
            assertEquals("Download from Google Drive successful.", message(app));
            assertEquals(second.keySet(), DropboxSyncTest.names(local));
            assertEquals("newer notes data", new String(Files.readAllBytes(new File(local, "org.example.notes-20240106-093000.tar.gz").toPath())));
        }
    }

    @Test
    public void signInFromTheRowStoresTheTokensThatTheSignInPageHandsBackAndSyncs() throws Exception {
        File remote = tmp.newFolder();
        try (StandInServer server = new StandInServer("DriveServer", remote.getPath())) {
            MainActivity activity = StartExample.launch(app);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gdriveEnabled", true)
                .putString("gdriveServerUrl", server.url).commit();
            // Not signed in: the row asks, and OK opens the sign-in page in the browser.
            tap(activity);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogOK).performClick();
            Uri page = shadowOf(app).getNextStartedActivity().getData();
            assertEquals("YOUR_GOOGLE_DRIVE_CLIENT_ID", page.getQueryParameter("client_id"));
            // The browser, on the stand-in's sign-in page: it sends a code back to the app's redirect address.
            HttpURLConnection browser = (HttpURLConnection) new URL(page.toString()).openConnection();
            browser.setInstanceFollowRedirects(false);
            Robolectric.buildActivity(OAuth2ResponseHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")))).setup();
            finish(app);
            assertNotNull(app.getSharedPreferences(CloudSync.getPrefsName(app), Context.MODE_PRIVATE).getString("gdrive_refreshToken", null));
            assertEquals("[org.example.notes-20240105-093000.properties, org.example.notes-20240105-093000.tar.gz]", files(remote, "false").keySet().toString());
        }
    }

    /** The stand-in's stored files (not folders) in or out of the trash: name to id. */
    private static TreeMap<String, String> files(File remote, String trashed) throws Exception {
        TreeMap<String, String> files = new TreeMap<String, String>();
        for (File f : remote.listFiles()) {
            if (!f.getName().endsWith(".properties")) continue;
            Properties item = new Properties();
            try (Reader r = new FileReader(f)) {
                item.load(r);
            }
            if (!item.getProperty("mimeType").endsWith("folder") && item.getProperty("trashed").equals(trashed))
                files.put(item.getProperty("name"), item.getProperty("id"));
        }
        return files;
    }
}
