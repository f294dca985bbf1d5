/*
 * Application subclass that prepares process-wide state at start-up. onCreate detects the CPU
 * architecture through NativeBridge, records package and device facts in static fields, registers
 * a package-event receiver on Android O and later, and then calls initialize() to load preference
 * defaults, migrate old settings and apply the language override. loadEnvironment() is a separate,
 * later step: it probes the /dbdata and user-DE paths and passes an InitRunnable to
 * LicenseChecker.checkLicense, and that runnable uses detectSu for its su checks. Static fields
 * such as appContext, versionCode and androidId are read by other classes and hold values only
 * after onCreate has run; applyLocale needs setLocale to have set overrideLocale first.
 */
package app.backup;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.PackageEventsReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class AppContext extends Application {
    public static final String TAG = AppContext.class.getName();
    /**
     * Static field that onCreate sets from the NativeBridge result; it is null before that.
     */
    public static AppContext.CpuArch cpuArch;
    public static String packageName;
    public static Context appContext;
    public static int versionCode;
    public static int appUid;
    public static String androidId;
    /**
     * Set once in the static initializer by parsing the legacy string Build.VERSION.SDK. A parse
     * failure is rethrown unchecked, so the class fails to initialize instead of running with a
     * bad value.
     */
    public static final int sdkVersion;
    public static boolean isExternalStorageEmulated;
    /**
     * True when assertions are off, so the AssertionError checks in this class run only in builds
     * with assertions enabled.
     */
    private static boolean assertionsDisabled = !AppContext.class.desiredAssertionStatus();
    public boolean isDataReady;
    public boolean isRestoreEnabled;
    public boolean isRoot;
    public String secondWarning;
    /**
     * Captured in onCreate before initialize() runs, so an empty language override can later
     * restore the device's own locale.
     */
    Locale defaultLocale;
    /**
     * Set to false in onCreate and to true only at the end of InitRunnable.run.
     */
    public boolean initDone;
    public boolean appReady;
    public String extraPath;
    public boolean isRootGroup;
    public MainActivity.ToolInfo rootInfo;
    /**
     * Set by loadEnvironment; InitRunnable subtracts it from the current time to log how long init
     * took.
     */
    long initStartTime;
    public String firstWarning;
    /**
     * Stays null until setLocale is called; applyLocale depends on it.
     */
    private Locale overrideLocale;

    static {
        int sdk;
        try {
            sdk = Integer.parseInt(android.os.Build.VERSION.SDK);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        sdkVersion = sdk;
    }

    /**
     * Looks up this context's own package with no flags, so a lookup failure is rethrown unchecked
     * instead of being returned to the caller.
     */
    public static ApplicationInfo getAppInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs "su -v" and takes its first output line as the version string, unless the
     * org.zenthought.android.su package is installed, in which case no process is started. The raw
     * text decides the SuperSU and Magisk flags and whether su can switch SELinux contexts, and
     * that result goes to SelinuxSupport.setSupported. An empty result is replaced by localized
     * text only after these checks. Example: "2.82:SUPERSU" gives isSuperSu true and supported
     * true.
     */
    public static AppContext.RootCheckResult detectSu() {
        BufferedReader stdout;
        boolean hasSuperSuPackage;
        boolean isSuperSu;
        boolean isMagiskSu;
        String suPath;
        try {
            PackageManager e = appContext.getPackageManager();
            e.getPackageInfo("org.zenthought.android.su", 0);
            hasSuperSuPackage = true;
        } catch (PackageManager.NameNotFoundException e) {
            hasSuperSuPackage = false;
        }
        suPath = null;
        if (!hasSuperSuPackage) {
            try {
                String e1 = ShellCommand.suPath;
                ProcessShell sh = new ProcessShell(new String[]{e1, "-v"});
                stdout = new BufferedReader(new InputStreamReader(sh.process.getInputStream()));
                // Only the first line is read; any later output is ignored.
                suPath = stdout.readLine();
                sh.process.waitFor();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (InterruptedException e3) {
                e3.printStackTrace();
            }
        }

        // A missing package, a failed exec or no output all leave the version as an empty string,
        // so the string checks below never see null.
        if (suPath == null) {
            suPath = "";
        }

        isSuperSu = suPath.endsWith(":SUPERSU");
        isMagiskSu = suPath.contains(":MAGISKSU");
        boolean supported = false;
        if (SelinuxSupport.isSelinuxSupported()) {
            supported = true;
            if (!isSuperSu) {
                // For non-SuperSU binaries, support requires that the package is absent and that
                // the version is not exactly "16 cm-su". Example: "16 cm-su" makes supported false
                // and logs the warning.
                supported = !hasSuperSuPackage && !suPath.equals("16 cm-su");
            }

            if (!supported) {
                Log.w(TAG, "The \"su\" binary does not support SELinux context switching.");
            }
        }

        // Called even when the device reports no SELinux support, in which case it stores false.
        SelinuxSupport.setSupported(supported);
        if (suPath.equals("")) {
            suPath = appContext.getString(R.string.su_version_cannot_be_determined);
        }

        return new AppContext.RootCheckResult(suPath, isSuperSu, isMagiskSu);
    }

    /**
     * Writes a boolean false only for keys whose default is the string "false" and that are
     * missing from the stored preferences. Other missing keys and keys already stored are left
     * alone. Example: with defaults {a:"false", b:"true"} and neither key stored, only a is
     * written. All writes go out in the single commit at the end.
     */
    private void applyMissingDefaults(Map<String, String> defaults) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Map allPrefs = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        Iterator keyIterator = defaults.keySet().iterator();

        while (keyIterator.hasNext()) {
            String key = (String) keyIterator.next();
            if (!allPrefs.containsKey(key) && "false".equals(defaults.get(key))) {
                Log.w(TAG, "Applying missing first-time initialization for preference key: " + key);
                editor.putBoolean(key, false);
            }
        }

        editor.commit();
    }

    /**
     * Returns one of two fixed ids, chosen by whether LicenseChecker is initialized.
     * SetTitleAndTextTask passes the result to getString.
     */
    public static int getAppIconRes() {
        if (LicenseChecker.isInitialized()) {
            return 2131165640;
        }
        return 2131165213;
    }

    /**
     * Restores settings with the flag set to true and then re-runs initialize(true), so defaults
     * are applied to the settings-backup preference file before MainActivity restarts.
     */
    final void restartAfterStoragePermission(boolean forceExit) {
        Log.i(TAG, "Restarting the app now, as we successfully acquired permission to read external storage.");
        SettingsBackupHelper.restoreIfNeeded(this, true);
        this.initialize(true);
        MainActivity.restartApp(true, true, appContext);
    }

    /**
     * Reads SuperSU's preference XML through "busybox cat" and returns true if any line ends with
     * the enabled mount-namespace-separation entry. An IOException leaves the result false.
     */
    final boolean isSuperSuMountNamespaceEnabled() {
        String prefsPath = StorageUtils.getSharedPrefsDirForPackage("eu.chainfire.supersu") + "eu.chainfire.supersu_preferences.xml";
        boolean enabled = false;

        try {
            ShellCommand e = new ShellCommand(MainActivity.busyboxPath + " cat \"" + prefsPath + "\"");

            for (String line = e.delegate.getReader().readLine(); line != null; line = e.delegate.getReader().readLine()) {
                if (line.endsWith("<boolean name=\"config_default_enablemountnamespaceseparation\" value=\"true\" />")) {
                    enabled = true;
                }
            }

            e.delegate.getLength();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return enabled;
    }

    /**
     * Changes the JVM default locale and the base context's resource configuration only when they
     * differ from overrideLocale, which avoids calling updateConfiguration when nothing changed.
     */
    private void applyLocale() {
        if (!assertionsDisabled && this.overrideLocale == null) {
            throw new AssertionError();
        } else {
            if (!this.overrideLocale.equals(Locale.getDefault())) {
                Locale.setDefault(this.overrideLocale);
            }

            Configuration config = this.getBaseContext().getResources().getConfiguration();
            if (!this.overrideLocale.equals(config.locale)) {
                config.locale = this.overrideLocale;
                this.getBaseContext().getResources().updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
            }

        }
    }

    /**
     * A system configuration change can bring back the device locale, so the override is applied
     * again after each change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.applyLocale();
    }

    /**
     * Order matters: appContext, versionCode and defaultLocale are set before initialize() uses
     * them. NativeBridge works in Java, so no native library is loaded.
     */
    @Override
    public void onCreate() {
        AppContext.CpuArch cpuArch;
        super.onCreate();
        Log.i(TAG, "onCreate()");
        int archCode;
        // Maps the fixed codes returned by NativeBridge.init to a CpuArch. Any other code logs a
        // warning in hex and falls back to ARM.
        switch (archCode = new NativeBridge().init(this.getApplicationContext())) {
            case -2088399489:
                cpuArch = CpuArch.X86_64;
                break;
            case -2047712541:
                cpuArch = CpuArch.MIPS;
                break;
            case -499962499:
                cpuArch = CpuArch.ARM;
                break;
            case 1107728442:
                cpuArch = CpuArch.X86;
                break;
            case 2087745583:
                cpuArch = CpuArch.ARM64;
                break;
            default:
                Log.w(TAG, "Got an invalid return value \"0x" + Integer.toHexString(archCode) + "\" from native code => assuming ARM architecture but we could be wrong!");
                cpuArch = CpuArch.ARM;
        }

        // Although written through this, the assignment sets the static cpuArch field.
        this.cpuArch = cpuArch;
        Log.i(TAG, "Detected CPU architecture: " + this.cpuArch.name());
        boolean isJellybeanOrLater = AppEntry.isJellyBeanOrLater();
        // Stores expected sizes in MainActivity statics, chosen by architecture and by whether the
        // device is Jelly Bean or later. ARM64 shares ARM's values and X86_64 shares X86's. The
        // default case only throws if a CpuArch constant has no case here.
        switch (this.cpuArch) {
            case ARM:
            case ARM64:
                MainActivity.nativeBinarySize = 214328;
                MainActivity.nativeLibrarySize = isJellybeanOrLater?304996:300704;
                MainActivity.nativeHelperSize = isJellybeanOrLater?11220:11132;
                MainActivity.nativeStubSize = isJellybeanOrLater?8904:8816;
                break;
            case X86:
            case X86_64:
                MainActivity.nativeBinarySize = 242952;
                MainActivity.nativeLibrarySize = isJellybeanOrLater?450996:451040;
                MainActivity.nativeHelperSize = isJellybeanOrLater?5296:5256;
                MainActivity.nativeStubSize = isJellybeanOrLater?2952:2840;
                break;
            case MIPS:
                MainActivity.nativeBinarySize = isJellybeanOrLater?288516:288540;
                MainActivity.nativeLibrarySize = isJellybeanOrLater?635216:635356;
                MainActivity.nativeHelperSize = isJellybeanOrLater?67304:67288;
                MainActivity.nativeStubSize = isJellybeanOrLater?67184:67168;
                break;
            default:
                throw new RuntimeException();
        }

        // detectSu and InitRunnable read this static, so it must be set before either of them
        // runs.
        appContext = this.getApplicationContext();

        try {
            // packageName is assigned inside the call and then used for the lookup. versionCode
            // and appUid are copied from the same PackageInfo.
            PackageInfo e = this.getPackageManager().getPackageInfo(packageName = this.getPackageName(), 0);
            versionCode = e.versionCode;
            appUid = e.applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException(ex);
        }

        // From Android O on, manifest-declared receivers no longer get most implicit broadcasts,
        // so package add, remove and change events are received through a receiver registered at
        // runtime.
        if (AppEntry.isApiAtLeast(Build.VERSION_CODES.O)) {
            IntentFilter filter = new IntentFilter();
            filter.addDataScheme("package");
            filter.addAction("android.intent.action.PACKAGE_ADDED");
            filter.addAction("android.intent.action.PACKAGE_REMOVED");
            filter.addAction("android.intent.action.PACKAGE_CHANGED");
            this.registerReceiver(new PackageEventsReceiver(), filter);
        }

        // Read from Settings.System under the "android_id" key and passed to DebugUtils.init.
        androidId = Settings.System.getString(this.getContentResolver(), "android_id");
        isExternalStorageEmulated = AppEntry.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB) && ActionBarCompat.Environment_isExternalStorageEmulated();
        DebugUtils.init(androidId);
        DateTimeFormatter.init(this);
        // Attempted on Android N and later; any failure is only logged, and start-up continues.
        if (AppEntry.isApiAtLeast(Build.VERSION_CODES.N)) {
            try {
                PlatformApi.disableDeathOnFileUriExposure();
            } catch (Throwable ex) {
                Log.w(TAG, "Failed to disable \"death on file uri exposure\" security feature.");
            }
        }

        ToastHelper.appContext = this;
        ToastHelper.inflater = (LayoutInflater)this.getSystemService("layout_inflater");
        this.defaultLocale = Locale.getDefault();
        this.appReady = true;
        this.initDone = false;
        SettingsBackupHelper.restoreIfNeeded(this, false);
        // The flag is false here, so initialize() applies defaults to the default preference file.
        this.initialize(false);
    }

    /**
     * An empty tag selects the locale captured in onCreate; any other tag builds a Locale from it.
     * Example: "de" gives new Locale("de").
     */
    public final void setLocale(String localeTag) {
        this.overrideLocale = localeTag.equals("")?this.defaultLocale: new Locale(localeTag);
        this.applyLocale();
    }

    /**
     * When the flag is true on Honeycomb or later, defaults are written to the preference file
     * named by SettingsBackupHelper with mode 4; otherwise they go to the default preference file.
     * Defaults are loaded and missing false booleans filled in before the saved version is
     * checked.
     */
    public final void initialize(boolean responseMessageHandler) {
        if (responseMessageHandler && AppEntry.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            PreferenceManager.setDefaultValues(this, SettingsBackupHelper.getSettingsPrefsName(appContext), 4, R.xml.preferences, true);
        } else {
            PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        }

        PrefUtils.loadDefaultValues(this);
        this.applyMissingDefaults(PrefUtils.defaultValues);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as 0, so a first run counts as an upgrade. Example: with a stored
        // value of 250 and a current value of 300, the pre-253 migration runs and 300 is then
        // stored.
        int lastSavedVersion = prefs.getInt("versionCode", 0);
        if (lastSavedVersion < versionCode) {
            // Migrate preferences from versions older than 253
            if (lastSavedVersion < 253) {
                SharedPreferences.Editor editor;
                if (prefs.contains("disableWakeLocks")) {
                    editor = prefs.edit();
                    // An old disableWakeLocks value of true maps to PARTIAL_WAKE_LOCK and false
                    // maps to SCREEN_DIM_WAKE_LOCK, and the old key is removed.
                    editor.putString("wakeLocksMode", prefs.getBoolean("disableWakeLocks", false)?BackgroundTaskService.WakeLockMode.PARTIAL_WAKE_LOCK.name():BackgroundTaskService.WakeLockMode.SCREEN_DIM_WAKE_LOCK.name());
                    editor.remove("disableWakeLocks");
                    editor.commit();
                }

                if (prefs.contains("wakeLocksMode")) {
                    editor = prefs.edit();
                    editor.remove("wakeLocksMode");
                    editor.commit();
                }

                if (prefs.contains("overrideTargetOnRestore")) {
                    editor = prefs.edit();
                    // An old overrideTargetOnRestore value of true maps to
                    // ORIGINAL_LOCATION_FROM_BACKUP and false maps to DEFAULT_CHOSEN_BY_ANDROID.
                    editor.putString("restoreAppsTo", prefs.getBoolean("overrideTargetOnRestore", false)?PackageActions.RestoreLocation.ORIGINAL_LOCATION_FROM_BACKUP.name():PackageActions.RestoreLocation.DEFAULT_CHOSEN_BY_ANDROID.name());
                    editor.remove("overrideTargetOnRestore");
                    editor.commit();
                }

                if (prefs.contains("useOfficialDropboxApiCode")) {
                    editor = prefs.edit();
                    editor.remove("useOfficialDropboxApiCode");
                    editor.commit();
                }

                if (prefs.contains("showFirstStartMessage")) {
                    editor = prefs.edit();
                    editor.remove("showFirstStartMessage");
                    editor.commit();
                }

                (new File(StorageUtils.getSharedPrefsPath(this) + "filter_default.bin")).delete();
            }

            // The current version is saved only after migration, so each upgrade migrates once.
            prefs.edit().putInt("versionCode", versionCode).commit();
        }

        // Language, size units and toast style are applied on every call, including the restart
        // path.
        this.setLocale(PrefUtils.getLanguageOverride(prefs));
        FileSizeFormatter.configureUnits(PrefUtils.getUseBinarySizeUnits(prefs));
        ToastHelper.applyStyle(PrefUtils.getToastNotifTheme(prefs));
    }

    /**
     * rc may be null; when present it receives progress text here and from InitRunnable. forceExit
     * becomes InitRunnable's retry flag, which controls how many times busybox detection is
     * attempted.
     */
    public final void loadEnvironment(boolean forceExit, ResultCallback<String> rc, final MainActivity.MessageHandler rcMessageHandler) {
        if (rc != null) {
            rc.onResult(this.getString(2131165886));
        }

        this.initStartTime = System.currentTimeMillis();
        MainActivity.hasDbdataSettings = (new File("/dbdata/databases/com.android.providers.settings")).exists();
        MainActivity.hasDbdataSharedPrefs = (new File("/dbdata/shared_prefs/" + this.getPackageName())).exists();
        // Requires that the /dbdata settings database exists as well as the app's own
        // shared-preferences directory under /dbdata/databases.
        MainActivity.hasDbdataAppDatabase = MainActivity.hasDbdataSettings && (new File("/dbdata/databases/" + this.getPackageName() + "/" + StoragePaths.sharedPrefsDirName)).exists();
        MainActivity.hasUserDeRoot = (new File(StoragePaths.userDeRoot)).exists();
        InitRunnable mRunnable = new InitRunnable(this, rc, forceExit);
        LicenseChecker.checkLicense(rcMessageHandler, mRunnable);
    }

    public static enum CpuArch {
        ARM,
        ARM64,
        X86,
        X86_64,
        MIPS
    }

    /**
     * suPath holds the su version line or a localized fallback text, not a filesystem path.
     */
    public static final class RootCheckResult {
        public final String suPath;
        public final boolean isSuperSu;
        public final boolean isMagiskSu;

        public RootCheckResult(String suPath, boolean isSuperSu, boolean isMagiskSu) {
            this.suPath = suPath;
            this.isSuperSu = isSuperSu;
            this.isMagiskSu = isMagiskSu;
        }
    }
}
