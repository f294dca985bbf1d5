package app.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The schedules tab's Dropbox row syncs the backups with the Dropbox stand-in (stubs/DropboxServer.java). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class DropboxSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void syncUploadsSkipsWhatIsThereAndPrunesThenRestoresAnEmptyFolder() throws Exception {
        File remote = tmp.newFolder();
        try (StandInServer server = new StandInServer("DropboxServer", remote.getPath())) {
            File local = new File(Environment.getExternalStorageDirectory(), "AppBackups");
            backup(local, "org.example.weather-20240105-100000", "Weather", "weather data");
            MainActivity activity = StartExample.launch(app);
            // Behind the licence gate (the free version switches cloud sync off at each start): a
            // licensed user's switch and sign-in token; the server setting.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dropboxEnabled", true)
                .putString("dropboxServerUrl", server.url).commit();
            app.getSharedPreferences(CloudSync.getPrefsName(app), Context.MODE_PRIVATE).edit()
                .putString("dropbox_accessTokenV2", "token-1").commit();
            Files.write(new File(local, "org.example.notes-20240105-093000.tar.gz").toPath(), "notes data".getBytes());

            sync(activity);
            assertEquals("Upload to Dropbox successful.", message(app));
            File folder = new File(remote, "AppBackups");
            assertEquals(names("org.example.notes-20240105-093000.properties", "org.example.notes-20240105-093000.tar.gz",
                "org.example.weather-20240105-100000.properties", "org.example.weather-20240105-100000.tar.gz"), names(folder));
            assertEquals("weather data", new String(Files.readAllBytes(new File(folder, "org.example.weather-20240105-100000.tar.gz").toPath())));

            // A newer backup of Notes, with one backup kept per app: the older one goes, Weather's stay as they are.
            File weather = new File(folder, "org.example.weather-20240105-100000.tar.gz");
            weather.setLastModified(1000000000000L);
            backup(local, "org.example.notes-20240106-093000", "Notes", "newer notes data");
            sync(activity);
            assertEquals(names("org.example.notes-20240106-093000.properties", "org.example.notes-20240106-093000.tar.gz",
                "org.example.weather-20240105-100000.properties", "org.example.weather-20240105-100000.tar.gz"), names(folder));
            assertEquals(1000000000000L, weather.lastModified());

            // An empty backup folder is filled from Dropbox.
            for (File f : local.listFiles()) f.delete();
            sync(activity);
            assertEquals("Download from Dropbox successful.", message(app));
            assertEquals(names(folder), names(local));
            assertEquals("newer notes data", new String(Files.readAllBytes(new File(local, "org.example.notes-20240106-093000.tar.gz").toPath())));
        }
    }

    @Test
    public void signInFromTheRowStoresTheTokenThatTheSignInPageHandsBackAndSyncs() throws Exception {
        File remote = tmp.newFolder();
        try (StandInServer server = new StandInServer("DropboxServer", remote.getPath())) {
            MainActivity activity = StartExample.launch(app);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dropboxEnabled", true)
                .putString("dropboxServerUrl", server.url).commit();
            // Not signed in: the row asks, and OK opens the sign-in, which opens its page in the browser.
            tap(activity);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogOK).performClick();
            ActivityController<AuthActivity> signIn = Robolectric.buildActivity(AuthActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Uri page = shadowOf(app).getNextStartedActivity().getData();
            // The browser, on the stand-in's sign-in page: it sends a token back to the app's address.
            HttpURLConnection browser = (HttpURLConnection) new URL(server.url + page.getEncodedPath() + "?" + page.getEncodedQuery()).openConnection();
            browser.setInstanceFollowRedirects(false);
            Uri back = Uri.parse(browser.getHeaderField("Location"));
            signIn.newIntent(new Intent(Intent.ACTION_VIEW, back));
            // Back on the main screen: the token is kept and the sync runs.
            ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(activity);
            finish(app);
            assertEquals(back.getQueryParameter("oauth_token_secret"), app.getSharedPreferences(CloudSync.getPrefsName(app), Context.MODE_PRIVATE)
                .getString("dropbox_accessTokenV2", null));
            assertEquals(names("org.example.notes-20240105-093000.properties", "org.example.notes-20240105-093000.tar.gz"),
                names(new File(remote, "AppBackups")));
        }
    }

    static void backup(File folder, String name, String label, String data) throws Exception {
        folder.mkdirs();
        Files.write(new File(folder, name + ".properties").toPath(),
            ("generation=1\napp_gui_label=" + label + "\napp_version_code=1\napp_version_name=1.0\napp_is_system=0\n").getBytes());
        Files.write(new File(folder, name + ".tar.gz").toPath(), data.getBytes());
    }

    /** The text of the latest notification (the one posted last, whatever its id): a background task's outcome. */
    static String message(Application app) {
        Notification latest = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (latest == null || n.when >= latest.when) latest = n;
        return String.valueOf(latest.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static TreeSet<String> names(String... names) {
        return new TreeSet<String>(Arrays.asList(names));
    }

    static TreeSet<String> names(File folder) {
        return names(folder.list());
    }

    /** Taps the sync row's button on the schedules tab and waits for the sync's background task to end. */
    static void sync(MainActivity activity) throws Exception {
        tap(activity);
        finish(activity.getApplication());
    }

    static void tap(MainActivity activity) {
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(2);
        StartExample.settle(activity);
        while (shadowOf(activity.getApplication()).getNextStartedService() != null) ;
        ListView rows = activity.findViewById(R.id.schedules_list);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.sync_type_text)).getText().toString().endsWith(" sync"))
                rows.getChildAt(i).findViewById(R.id.sync_open_button).performClick();
    }

    /** Waits for the sync to start its background task, then for the task to end. */
    static void finish(Application app) throws Exception {
        for (int i = 0; i < 200 && shadowOf(app).peekNextStartedService() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        StartExample.runBackgroundTask(app);
    }
}
