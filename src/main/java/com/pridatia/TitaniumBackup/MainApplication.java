/*
 * Handles application-wide startup: on creation it restores settings, loads preference defaults,
 * migrates an old wake-lock flag, applies the language override and starts the scheduler service.
 * A separate init, started through myInit or myInit_ifNeeded, detects device data dirs and decides
 * PRO status from a cached market license, from a same-signature PRO package plus a license
 * broadcast, or from a license file. It then probes root, BusyBox, LZO, SQLite and system
 * settings. Results land in static MainActivity flags and in the public fields at the bottom,
 * which only hold real values once isInitDone() is true.
 */
package com.pridatia.TitaniumBackup;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.alternatives.Alternatives;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives;
import com.pridatia.TitaniumBackup.schedules.SchedulerService;
import com.pridatia.TitaniumBackup.settings.BackupRestore;
import com.pridatia.TitaniumBackup.tools.MyProgressDialog;
import com.pridatia.TitaniumBackup.tools.PackageInstaller;
import com.pridatia.TitaniumBackup.tools.RootInvoker;
import com.pridatia.TitaniumBackup.tools.SystemInfo;
import com.pridatia.TitaniumBackup.tools.XProperties;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class MainApplication extends Application
{
	/**
	 * Default locale as it was before any override; restored when the override language is empty.
	 */
	private Locale locale_orig;
	/**
	 * Locale currently forced on the JVM default and the resources; set by the public
	 * applyLocaleOverride and reapplied on configuration changes.
	 */
	private Locale locale_override;

	//-------------------------------------------------------------------------
	// LifeCycle
	//-------------------------------------------------------------------------

	// onCreate(): at first run for this Application
	@Override
	public void onCreate()
	{
		super.onCreate();

		Log.i(MainApplication.class.getName(), "onCreate()");

		// Runs before defaults are loaded; setDefaultValues only writes keys that are not yet set,
		// so restored values are kept.
		BackupRestore.restoreMySettings_ifNeeded(this);

		// Load the default values from "preferences.xml"
		PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

		// Migrate the old boolean WakeLocks pref to the WakeLockMode pref.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The old key is removed after conversion, so this migration runs at most once.
		if (prefs.contains("disableWakeLocks"))
		{
			SharedPreferences.Editor editor = prefs.edit();
			// true maps to PARTIAL_WAKE_LOCK and false to SCREEN_DIM_WAKE_LOCK, stored as the enum
			// constant's name.
			editor.putString("wakeLocksMode", (prefs.getBoolean("disableWakeLocks", false)
			  ? MyProgressDialog.WakeLockMode.PARTIAL_WAKE_LOCK.name()
			  : MyProgressDialog.WakeLockMode.SCREEN_DIM_WAKE_LOCK.name()));
			editor.remove("disableWakeLocks");
			editor.commit();
		}

		// Set Locale ...
		locale_orig = Locale.getDefault();
		// The override string must not be null, since applyLocaleOverride calls equals on it; an
		// empty value keeps the locale captured just above.
		String languageOverride = SettingsActivity.getPref_languageOverride(
		  PreferenceManager.getDefaultSharedPreferences(this));
		applyLocaleOverride(languageOverride);

		// Start the Scheduler Service
		Log.i(MainApplication.class.getName(), "Starting scheduler service ...");
		// Issued on every application start; startService on an already running service only
		// delivers the intent again.
		startService(new Intent(this, SchedulerService.class));
	}

    /**
     * Set only as the last step of myInit_part2, so an exception earlier in init leaves it false
     * and myInit_ifNeeded tries again.
     */
    private boolean initDone = false;

	public boolean isInitDone ()
	{
		return initDone;
	}

    /**
     * Guard for callers; calling myInit directly reruns the whole license and device probing even
     * after a successful init.
     */
    public void myInit_ifNeeded ()
    {
        if (!initDone)
            myInit();
    }

	/**
	 * PRO status is decided in order: a valid cached market license, else a PRO package with the
	 * same first signature that is not disabled, else the license file read in myInit_part2. Each
	 * path ends in one call to myInit_part2.
	 */
	public void myInit ()
	{
		// Detect the Samsung data dirs
		MainActivity.HAS_SAMSUNG_DBDATA      = new File (SystemInfo.getSamsungDatabaseDir()).exists();
		MainActivity.HAS_SAMSUNG_PREFSDATA   = new File (SystemInfo.getSamsungPrefsDir()).exists();
		// True only when the Samsung database dir exists and this app's shared_prefs dir is found
		// under it.
		MainActivity.HAS_SAMSUNG_PREFSDATA_JPU = MainActivity.HAS_SAMSUNG_DBDATA && new File (SystemInfo.getSamsungDatabaseDir()+getPackageName()+ "/shared_prefs").exists();

		// First of all: read from external app data dir !
		File extDataDir = SystemInfo.getExtTitaniumBackupDataDir_createIfNeeded(getApplicationContext());
		File localMarketLicenseCache = null;
		// Without an external data dir there is no cache file, so the cache check is skipped and a
		// newly granted license is not stored.
		if (extDataDir != null)
		{
			localMarketLicenseCache = new File(extDataDir, "licensing-cache.xml");

			// Check if a "cached" license is still valid.
			boolean isCachedLicenseValid = LicenseResponseReceiver.verifyCachedMarketLicense(localMarketLicenseCache, getApplicationContext());
			Log.i(MainApplication.class.getName(), "Cached license valid? = "+isCachedLicenseValid);
			// An invalid cache file is deleted before falling through to the package check.
			if (isCachedLicenseValid)
			{
				// Yes, continue w/ PRO version
                myInit_part2(true);
				return;
			}

			// No, some cleanup:
            localMarketLicenseCache.delete();
		}

		// See if the "paid" app exists ...
		boolean hasAuthenticProPackage = false;
		try
		{
			PackageManager packageManager = getPackageManager();
			PackageInfo xuxu1 = packageManager.getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
			// Throws NameNotFoundException when the PRO package is not installed; the empty catch
			// below then leaves hasAuthenticProPackage false.
			PackageInfo xuxu2 = packageManager.getPackageInfo("com.pridatia.TitaniumBackupPro", android.content.pm.PackageManager.GET_SIGNATURES);
			// Only the first signature of each package is compared.
			if (xuxu1.signatures[0].equals(xuxu2.signatures[0]))
			{
				// YES ! But is it enabled ?!
				if (packageManager.getApplicationEnabledSetting("com.pridatia.TitaniumBackupPro")
				  != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
				{
					// Any enabled state other than explicitly disabled counts, including the
					// default state.
					hasAuthenticProPackage = true;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {}

        // No authentic PRO package: fall back to the license file
        if (!hasAuthenticProPackage)
        {
            myInit_part2(false);
        }
        else
        {
			// A memory class of 16 or less, or a low-memory report, skips the broadcast round trip
			// and takes the PRO package's presence as the license.
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

            // On low-memory devices, skip the license request
            if (Alternatives.getMemoryClass(am) <= 16 || SystemInfo.isLowMemory(am))
            {
                // The paid app exists ... accept it as licensed
                myInit_part2(true);
            }
            else
            {
                Log.i(MainApplication.class.getName(), "Sending MARKET_LICENSE_REQUEST");
                Intent i1 = new Intent();
                i1.setAction("com.pridatia.intent.action.MARKET_LICENSE_REQUEST");
                sendBroadcast(i1);

                final int MAX_WAIT_FOR_LICENSE_RESPONSE_SECONDS = 30;
                // Waits, with a limit of 30 seconds passed in, for LicenseResponseReceiver to
                // report whether the license is allowed; this runs on whatever thread called
                // myInit.
                boolean isAllowed = LicenseResponseReceiver.waitForLicenseAllow(MAX_WAIT_FOR_LICENSE_RESPONSE_SECONDS);
                if (isAllowed && localMarketLicenseCache != null)
                {
                    // Cache the newly received license !
                    try
                    {
                        // The received response properties are written as XML to the cache file,
                        // which verifyCachedMarketLicense checks on the next init.
                        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream (localMarketLicenseCache));
                        LicenseResponseReceiver.prefsData.storeToXML(os, "");
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                // A response that is not allowed leads to the license-file check in myInit_part2.
                myInit_part2(isAllowed);
            }
        }
    }

    /**
     * With a market license this sets the PRO and market-paid flags and an empty XProperties;
     * otherwise PRO status comes from loadLicense. It then probes root and device features, picks
     * the archive dir, forces PRO-only prefs off when not PRO, and finally marks init done.
     */
    private void myInit_part2 (boolean foundMarketLicense)
    {
        if (foundMarketLicense)
        {
            MainActivity.IS_PRO_VERSION        = true;
            MainActivity.IS_MARKET_PAID_VERSION = true;
            MainActivity.PRO_properties        = new XProperties();
        }
        else
        {
            // Check for a license file
            MainActivity.IS_PRO_VERSION = MainActivity.loadLicense(getApplicationContext());

            // The && keeps getProperty from running unless loadLicense returned true; this flag is
            // only set on the license-file path.
            MainActivity.IS_MODACO_VERSION = (MainActivity.IS_PRO_VERSION &&
              "95116f196c3b".equals(MainActivity.PRO_properties.getProperty("keyId")));

        }

        // Calculate properties ...
        busyBoxVersion = SystemInfo.getRootAccessInfo(this);
        // A null result means no root or no BusyBox; every root-based step below is then skipped
        // and its fields keep their defaults.
        MainActivity.rootAccessAndBusyBoxOK = (busyBoxVersion != null);

        if (MainActivity.rootAccessAndBusyBoxOK)
        {
            // Records whether BusyBox whoami reports root in the rootElev_* fields; the outcome
            // does not stop the steps below.
            checkForRootElevation();

            // Fix problems w/ wrong rights for datadir and filesdir
            fixAccessRights();

            MainActivity.getMachineInfo();

            MainActivity.isLzoSupported = SystemInfo.testLzoCodec();

            // sqLiteInfo stays null when root or BusyBox is missing; checkSystemConfig reads the
            // settings database, so it runs only when a SQLite version was found.
            sqLiteInfo = MainActivity.detectSqLite(this);
            if (sqLiteInfo.sqLiteVersion != null)
            {
                // Check the system settings for disabled options ...
                checkSystemConfig();
            }
        }

        // Where to read/write archives to
        BackupArchives.archiveDir = BackupArchives.getArchiveDir_createIfNeeded(
          PreferenceManager.getDefaultSharedPreferences(this));

        // Non-PRO installs always get these two prefs forced off, even if they were on before, for
        // example through restored settings.
        if (!MainActivity.IS_PRO_VERSION)
        {
            // Disable all PRO-only prefs.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("dropboxEnabled",        false);
            editor.putBoolean("backupsCryptoEnabled",  false);
            editor.commit();
        }

		// Mark this.
		initDone = true;
	}

	/**
	 * Runs chmod 755 through BusyBox as root on the app's data dir and files dir, and waits for it
	 * to finish; failures are only printed.
	 */
	private void fixAccessRights ()
	{
		// Fix problems w/ wrong rights for datadir and filesdir
		try
        {
			RootInvoker rootInvoker = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE+
			  " chmod 755 \""+SystemInfo.getMyDataDir(getApplicationContext())+"\" \""+
			  getFilesDir().getAbsolutePath()+"\"");
			rootInvoker.waitFor();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	// Check the system settings for disabled options ...
	private void checkSystemConfig ()
	{
		// For example, when the Samsung database dir holds a com.android.providers.settings
		// folder, the path becomes that folder plus /settings.db; otherwise the usual db dir of
		// the settings provider is used.
		String samsungSettingsDbDir = SystemInfo.getSamsungDatabaseDir()+"com.android.providers.settings";
		String SYSTEM_SETTINGS_DB;
		// Samsung devices may keep the settings DB in their own database dir
		if (MainActivity.HAS_SAMSUNG_DBDATA && new File(samsungSettingsDbDir).exists())
			SYSTEM_SETTINGS_DB = samsungSettingsDbDir+"/settings.db";
		else // Normal behaviour
			SYSTEM_SETTINGS_DB = SystemInfo.getDbDirForPackage("com.android.providers.settings")+"settings.db";

		// Reset before reading, so a failed read leaves the warning off.
		showWarn_unknownSourcesNotEnabled = false;

		// Unknown Sources is only read when fast app install is unavailable; otherwise this
		// warning stays off.
		if (!PackageInstaller.HAS_FAST_APP_INSTALL(this))
		{
			// Read value/state of "Unknown Sources" from system settings ...
			try
			{
				String result = MainActivity.readSystemSetting(SYSTEM_SETTINGS_DB, "secure", "install_non_market_apps");
				// Only the exact value "0" turns the warning on; "1", null or any other value
				// leave it off.
				showWarn_unknownSourcesNotEnabled = "0".equals(result);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		showWarn_usbDebuggingNotEnabled = false;

		// Read value/state of "USB Debugging" from system settings ...
		try
		{
	        String result = MainActivity.readSystemSetting(SYSTEM_SETTINGS_DB, "secure", "adb_enabled");
	        // Same rule as above: only "0", meaning USB debugging is off, raises the warning.
	        showWarn_usbDebuggingNotEnabled = "0".equals(result);
		}
		catch (IOException e)
		{
            e.printStackTrace();
		}
		catch (InterruptedException e)
		{
            e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------
	// CheckForRootElevation
	// -------------------------------------------------------------------------

	// Result of the check whether root commands really run as root.
	public boolean rootElev_mustShowError;
	/**
	 * Raw first output line of whoami, or null when no line was read.
	 */
	public String  rootElev_theLine;

	/**
	 * Runs BusyBox whoami as root with stderr merged into stdout, reads one line, then waits for
	 * the process.
	 */
	private void checkForRootElevation ()
	{
		boolean mustShowError = false;
		String theLine = null;
		try
		{
			RootInvoker rootInvoker1 = new RootInvoker(
			  MainActivity.BUSYBOX_EXECUTABLE+" whoami 2>&1");
			theLine = rootInvoker1.getStdout().readLine();
			rootInvoker1.waitFor();

			// No error when the line is null, exactly root, or ends in uid 0; a line such as shell
			// shows the error.
			mustShowError = !(theLine==null || theLine.equals("root") || theLine.endsWith("uid 0"));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// Written even after an exception, so an IO failure yields no error plus whatever line was
		// read before it.
		rootElev_mustShowError = mustShowError;
		rootElev_theLine = theLine;
	}

	//-------------------------------------------------------------------------
	// Locale Override
	//-------------------------------------------------------------------------

	public void applyLocaleOverride (String languageOverride)
	{
		// For example "de" gives new Locale("de"), while "" returns to locale_orig, which onCreate
		// must have set first.
		locale_override = (languageOverride.equals("")
		  ? locale_orig : new Locale(languageOverride));

		applyLocaleOverride();
	}

	private void applyLocaleOverride ()
	{
		assert (locale_override!=null);

		// Locale.setDefault changes the default for every later Locale.getDefault() in the
		// process, not only this app's resources.
		if (!locale_override.equals(Locale.getDefault()))
			Locale.setDefault(locale_override);

		Configuration config = getBaseContext().getResources().getConfiguration();
		// The base context's resources are updated in place so later getString calls use the
		// override; nothing is written when the locale already matches.
		if (!locale_override.equals(config.locale))
		{
			config.locale = locale_override;
			getBaseContext().getResources().updateConfiguration(config,
			  getBaseContext().getResources().getDisplayMetrics());
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);

	    // A configuration change resets the locale, so apply the override again.
		applyLocaleOverride();
	}

	//-------------------------------------------------------------------------
	// Visibility ...
	//-------------------------------------------------------------------------

	// Some on-the-fly properties used in various places
	public String   busyBoxVersion;

	/**
	 * Set by checkSystemConfig; stays false when root, BusyBox or SQLite were not found, since
	 * that check never ran.
	 */
	public boolean  showWarn_unknownSourcesNotEnabled;
	public boolean  showWarn_usbDebuggingNotEnabled;

	/**
	 * Result of MainActivity.detectSqLite; null until init runs with root access.
	 */
	public MainActivity.SqLiteInfo sqLiteInfo;
}
