package app.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start command: plays Android's part (a few installed packages, one with a data folder, a backup
 * in the backup folder, the user's busybox setting), starts the app through its launcher intent and
 * prints what the main screen shows; writes the window to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws IOException {
        MainActivity activity = launch(RuntimeEnvironment.getApplication());
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        int shown = tabs.getCurrentTab();
        for (int i = 0; i < 3; i++) {
            tabs.setCurrentTab(i);
            settle(activity);
            System.out.println("== Tab: " + ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
            for (String line : lines(tabs.getCurrentView())) System.out.println("  " + line);
        }
        tabs.setCurrentTab(shown);
        settle(activity);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("== Dialog:");
            for (String line : lines(d.getWindow().getDecorView())) System.out.println("  " + line);
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Window written to target/main-screen.png");
    }

    /** Android's part, then the launcher start; returns once the start-up checks and the app list are done. */
    static MainActivity launch(Application app) throws IOException {
        // Each test is a new device, but the app's classes stay loaded: its state of an earlier test goes.
        MainActivity.restartApp(false, true, app);
        LabelStore.reset();
        install(app, "org.example.notes", "Notes", 0, true, 40);
        install(app, "org.example.weather", "Weather", 0, false, 24);
        install(app, "org.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, true, 56);
        // The store's database of installed apps, where the store keeps it: auto-update on for Notes, off for Weather.
        File store = new File(StoragePaths.dataPath + "com.android.vending/databases/assets14.db");
        store.getParentFile().mkdirs();
        store.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(store, null);
        db.execSQL("CREATE TABLE assets10 (_id INTEGER PRIMARY KEY, package_name TEXT, auto_update TEXT, state TEXT)");
        db.execSQL("INSERT INTO assets10 (package_name, auto_update, state) VALUES ('org.example.notes', 'ENABLED', 'INSTALLED'),"
            + " ('org.example.weather', 'DISABLED', 'INSTALLED')");
        db.close();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's storage, in 4 KiB blocks: total, free, available.
        ShadowStatFs.registerStats(StoragePaths.systemPath, 524288, 65536, 65536);
        ShadowStatFs.registerStats(StoragePaths.dataDirectoryPath, 8388608, 3145728, 3145728);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 7864320, 5242880, 5242880);
        File backups = new File(Environment.getExternalStorageDirectory(), "AppBackups");
        backups.mkdirs();
        try (FileWriter w = new FileWriter(new File(backups, "org.example.notes-20240105-093000.properties"))) {
            w.write("generation=1\napp_gui_label=Notes\napp_version_code=1\napp_version_name=1.0\napp_is_system=0\n");
        }
        new File(backups, "org.example.notes-20240105-093000.tar.gz").createNewFile();
        // The user's settings: busybox and sqlite3 from PATH, and the backup folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("forceUseSystemBusyBox", true).putBoolean("forceUseSystemSQLite", true)
            .putString("backupLocation", backups.getPath()).commit();
        // Android gives a bound service's binder to the caller.
        Intent schedules = new Intent(app, ScheduleService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(schedules, schedules.getComponent(),
            Robolectric.buildService(ScheduleService.class).create().get().onBind(schedules));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle(activity);
        return activity;
    }

    /**
     * The start example's device with the app's own busybox (stubs/busybox; a restart applies the
     * setting) and gzip; waits for the restarted screen's tabs.
     */
    static MainActivity launchWithOwnBusybox(Application app) throws Exception {
        launch(app);
        File busybox = new File(app.getFilesDir(), "busybox");
        Files.copy(new File("stubs/busybox").toPath(), busybox.toPath());
        busybox.setExecutable(true, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("forceUseSystemBusyBox", false)
            .putString("preferredCodec", "GZIP").commit();
        MainActivity.restartApp(true, true, app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // isReady() can hold before this start's checks end: wait for the tabs.
        for (int i = 0; i < 100 && activity.findViewById(android.R.id.tabhost) == null; i++) settle(activity);
        return activity;
    }

    /** Android's part for a background task: creates its service when started, until the task ends. */
    static void runBackgroundTask(Application app) throws InterruptedException {
        for (int i = 0; i < 600 && (i < 2 || BackgroundTaskService.isRunning()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (shadowOf(app).getNextStartedService() != null) Robolectric.setupService(BackgroundTaskService.class);
            Thread.sleep(50);
        }
        org.junit.Assert.assertFalse(BackgroundTaskService.isRunning());
    }

    /** Taps the menu's entry with this title (the first, collapsed section opened if needed; the entry scrolled into view). */
    static void openMenuItem(MainActivity activity, int title) {
        shadowOf(activity).clickMenuItem(0);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.backup_menu_list);
        for (int pass = 0; pass < 2; pass++) {
            for (int item = 0; item < menu.getAdapter().getCount(); item++) {
                ListMenu.MenuItem2 entry = (ListMenu.MenuItem2) menu.getAdapter().getItem(item);
                if (!entry.isSection() && entry.title.startsWith(activity.getString(title))) {
                    menu.getAdapter().getView(item, null, menu);
                    menu.performItemClick(null, item, item);
                    settle(activity);
                    return;
                }
            }
            menu.performItemClick(null, 0, 0);
        }
        throw new AssertionError("No menu entry " + activity.getString(title));
    }

    /** Taps Notes, the app list's first row, on the list's tab; returns the dialog it opens. */
    static Dialog openApp(MainActivity activity) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        settle(activity);
        ListView list = activity.findViewById(R.id.app_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle(activity);
        return ShadowDialog.getLatestDialog();
    }

    /** The APKs the installer can read, by content: a zip with the package's manifest and code of the given size. */
    private static final Map<String, PackageInfo> apks = new HashMap<String, PackageInfo>();

    private static void install(Application app, String name, String label, int flags, boolean data, int apkKiB) throws IOException {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.versionName = "1.0";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.flags = flags;
        p.applicationInfo.dataDir = StoragePaths.dataPath + name;
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + name + "\" />").getBytes());
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] code = new byte[apkKiB * 1024];
            new Random(name.hashCode()).nextBytes(code);
            zip.write(code);
        }
        apks.put(apk.toString(StandardCharsets.ISO_8859_1), p);
        installApk(app, p, apk.toByteArray());
        if (data) {
            File prefs = new File(p.applicationInfo.dataDir, "shared_prefs");
            prefs.mkdirs();
            try (FileWriter w = new FileWriter(new File(prefs, name + "_preferences.xml"))) {
                w.write("<map><boolean name=\"firstRun\" value=\"false\" /></map>");
            }
        }
    }

    /** Puts the APK where Android keeps it and adds the package, as Android's installer does. */
    private static void installApk(Application app, PackageInfo p, byte[] apk) throws IOException {
        File file = new File(StoragePaths.appRoot + p.packageName + "/base.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);
        p.applicationInfo.sourceDir = file.getPath();
        // Robolectric hides a package that was deleted even once it is added again.
        shadowOf(app.getPackageManager()).getDeletedPackages().remove(p.packageName);
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    /**
     * Android's package installer for a session: installs the APK written into it when it is one
     * the host knows (else the install fails), and answers the session's receiver as Android does.
     */
    @Implements(PackageInstaller.Session.class)
    public static class PackageInstallerHost extends ShadowPackageInstaller.ShadowSession {
        private final ByteArrayOutputStream apk = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            final OutputStream session = super.openWrite(name, offset, length);
            return new FilterOutputStream(apk) {
                @Override public void close() throws IOException {
                    session.close();
                }
            };
        }

        @Implementation
        @Override
        protected void commit(final IntentSender receiver) {
            final PackageInfo p = apks.get(apk.toString(StandardCharsets.ISO_8859_1));
            new Handler(Looper.getMainLooper()).post(() -> {
                Application app = RuntimeEnvironment.getApplication();
                try {
                    if (p != null) {
                        new File(p.applicationInfo.dataDir).mkdirs();
                        installApk(app, p, apk.toByteArray());
                    }
                    receiver.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                        p != null ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID), null, null);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // Android starts the receiver's activity.
                Robolectric.buildActivity(InstallResultActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            });
        }
    }

    /**
     * Android's external storage: one path for the app's process, which the app reads once
     * (StorageUtils); Robolectric gives each test a new one in the same process. Every test gets
     * the first path, emptied as the test's own would be.
     */
    @Implements(Environment.class)
    public static class ProcessStorage extends ShadowEnvironment {
        private static File storage, testStorage;

        @Implementation
        protected static File getExternalStorageDirectory() {
            File fresh = ShadowEnvironment.getExternalStorageDirectory();
            if (storage == null) storage = fresh;
            else if (!fresh.equals(testStorage)) delete(storage.listFiles());
            testStorage = fresh;
            storage.mkdirs();
            return storage;
        }

        private static void delete(File[] files) {
            for (File f : files == null ? new File[0] : files) {
                if (!Files.isSymbolicLink(f.toPath())) delete(f.listFiles());
                f.delete();
            }
        }
    }

    /**
     * Runs the main looper (and its clock) while the background threads work, until the app list is
     * loaded, every shown row has its backup state, and nothing is left to run.
     */
    static void settle(MainActivity activity) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (MainActivity.isReady() && MainActivity.getProgressDialog() == null && rowsLoaded(activity)
                && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The screen did not settle in 30 s.");
    }

    private static boolean rowsLoaded(MainActivity activity) {
        ListView list = activity.findViewById(R.id.app_list);
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++)
            if (activity.getString(R.string.loading).contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.app_row_summary)).getText())) return false;
        return true;
    }

    /** The shown texts: one line per row (a list item or a horizontal row), parts joined by " | ". */
    static List<String> lines(View v) {
        List<String> out = new ArrayList<String>();
        if (v.getVisibility() != View.VISIBLE) return out;
        boolean oneLine = v.getParent() instanceof ListView || v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL;
        if (v instanceof ViewGroup && !oneLine) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(lines(((ViewGroup) v).getChildAt(i)));
            return out;
        }
        StringBuilder row = new StringBuilder();
        texts(v, row);
        if (row.length() > 0) out.add(v.getParent() instanceof ListView ? "- " + row : row.toString());
        return out;
    }

    private static void texts(View v, StringBuilder row) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), row);
        else if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
            row.append(row.length() > 0 ? " | " : "").append(((TextView) v).getText().toString().trim().replace("\n", " / "));
    }
}
