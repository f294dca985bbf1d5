/*
 * Runs package operations (install, uninstall, enable/disable and move) either as root `pm` shell
 * commands or, when fast install is off, through the system package installer activity. Each
 * operation first loads one of three shared static PackageEventHandler instances with a package
 * name and follow-up runnables. In synchronous mode those runnables start on a new thread as soon
 * as the root command returns. In detached mode the command is backgrounded, and the handler waits
 * for handleEvent to receive a package broadcast naming the same package. Preferences pick the
 * mode, so one call may finish its follow-up work at once or only later.
 */
package com.pridatia.TitaniumBackup.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.PackageEventsReceiver;
import com.pridatia.TitaniumBackup.SettingsActivity;
import com.pridatia.TitaniumBackup.backupRestore.HighLevel;
import com.pridatia.TitaniumBackup.backupRestore.LowLevel;
import com.pridatia.TitaniumBackup.data.ApkPathInfo;
import com.pridatia.TitaniumBackup.data.MyAppInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public final class PackageInstaller {
    
    /**
     * Together with the activity name, this forms the explicit component
     * "com.android.packageinstaller.PackageInstallerActivity" built in launchApkInstaller.
     */
    private static final String packageInst_package = "com.android.packageinstaller";
    private static final String packageInst_activity = "PackageInstallerActivity";
    
    /**
     * MIME type that goes with the file URI so the installer activity accepts the intent as an
     * APK.
     */
    private static final String packageInst_apkType = "application/vnd.android.package-archive";
    
    /**
     * Appended to a root command to discard its stdout and stderr.
     */
    public static final String RUN_SILENT = " >/dev/null 2>/dev/null";
    public static final String RUN_DETACHED = " &";
    /**
     * Gives e.g. "... >/dev/null 2>/dev/null &", so the root shell returns before pm finishes and
     * completion must be detected from package broadcasts.
     */
    public static final String RUN_DETACHED_AND_SILENT = RUN_SILENT + RUN_DETACHED;
    
    /**
     * Read from the restore-mode preference: INTERACTIVE turns off fast install, and ASYNC selects
     * detached install, while uninstall, enable/disable and move treat anything but SYNC as
     * detached.
     */
    public enum InstallMode {
        SYNC, ASYNC, INTERACTIVE
    }
    
    /**
     * We could track the events to know when operation is complete...
     */
    public static final class PackageEventHandler {
    	
    	/**
    	 * Used only to label the log line written in doStuffAfterAction.
    	 */
    	public final String gagaString;
    	public PackageEventHandler(String theDescription) {
    		gagaString = theDescription;
    	}
    	
    	public final Vector<Runnable> RUNNABLES_TO_EXECUTE_AFTER_ACTION = new Vector<Runnable>();
        public String PACKAGE_NAME_IN_ACTION = null;
		private boolean packageEventsEnabled = false;
		
		/**
		 * Appends to the queue rather than replacing it, so runnables from an earlier prepare that
		 * was never completed stay queued and run together with the new ones; the package name is
		 * simply overwritten.
		 */
		public void prepare(String packageName, Vector<Runnable> runnablesToExecuteAfterAppInstall) {
			RUNNABLES_TO_EXECUTE_AFTER_ACTION.addAll(runnablesToExecuteAfterAppInstall);
			PACKAGE_NAME_IN_ACTION = packageName;
		}
		
		/**
		 * Only after this call does handleEvent react; the operations call it only in detached
		 * mode, before the command is started.
		 */
		public void enablePackageEvents() {
			packageEventsEnabled = true;
		}
		
		/**
		 * With nothing queued, handleEvent ignores even a matching package event.
		 */
		public boolean gotWorkToDo() {
			return !RUNNABLES_TO_EXECUTE_AFTER_ACTION.isEmpty();
		}
		
		/**
		 * Completes the action only when events are enabled, runnables are pending and the
		 * broadcast's package equals PACKAGE_NAME_IN_ACTION; any other event leaves the state
		 * untouched.
		 */
		public void handleEvent(Intent theIntent) {
			if (packageEventsEnabled) {
				String receivedPackageName = PackageEventsReceiver.extractPackageName(theIntent);
		        if (gotWorkToDo()) {
		            if (receivedPackageName.equals(PACKAGE_NAME_IN_ACTION)) {
		                doStuffAfterAction(0);
		            }
		        }
			}
		}

		/**
		 * Copies the queue, then clears it and resets the name and flag before starting the copy,
		 * so a second broadcast for the same package finds no work and runs nothing twice.
		 */
		public void doStuffAfterAction(int resultCode) {
	        Log.i(HighLevel.class.toString(),
	        		gagaString + " activity has finished ! (resultCode = " + resultCode + ")");
	        /* Run action after having assimilated the package... */
			Vector<Runnable> copyOfRunnables = new Vector<Runnable>(RUNNABLES_TO_EXECUTE_AFTER_ACTION);
			RUNNABLES_TO_EXECUTE_AFTER_ACTION.clear();
	        PACKAGE_NAME_IN_ACTION = null;
	        packageEventsEnabled = false;
	        execRunnablesInThread(copyOfRunnables);
		}
    }
    
    /**
     * Process-wide singletons; moveApp reuses the install handler, so a pending move and a pending
     * install share one queue and one package name.
     */
    public static final PackageEventHandler eventHandler_install = new PackageEventHandler("App installation");
    public static final PackageEventHandler eventHandler_uninstall = new PackageEventHandler("App un-installation");
    public static final PackageEventHandler eventHandler_enableDisable = new PackageEventHandler("App enable/disable");
    
    /**
     * Runs the runnables in list order on one new thread and returns at once; an exception thrown
     * by one runnable ends the thread, so the later ones do not run.
     */
    public static void execRunnablesInThread(final Vector<Runnable> copyOfRunnables) {
    	new Thread() {
    		@Override
    		public void run() {
    			for (Runnable r : copyOfRunnables) {
    				r.run();
    			}
    		}
    	}.start();
    }
    
	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), e.g. it's.apk becomes 'it'\''s.apk'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}
    
	/**
	 * True only when MainActivity.IS_PRO_VERSION is set and the restore-mode preference is not
	 * INTERACTIVE.
	 */
	public static boolean HAS_FAST_APP_INSTALL(Context theCtx) {
		return MainActivity.IS_PRO_VERSION &&
					SettingsActivity.getPref_restoreMode(
							PreferenceManager.getDefaultSharedPreferences(theCtx)) != InstallMode.INTERACTIVE;
	}
	
	/**
	 * Launches default Android Package Installer so that user can install supplied apk.
	 * For Titanium Backup PRO version, if enabled, uses a very fast method that doesn't require
	 * user interaction.
	 * @param runnablesToExecuteAfterAppInstall - If PRO method can be used, finish handling the 
	 *   package-installation and run these commands ASYNCHRONOUSLY ! If PRO fast-install is disabled, does nothing !
	 */
	public static void launchApkInstaller(String packageName,
										  File apkFile, boolean isPrivateApp, boolean wasAppOnSdCard,
										  final Activity theActivity,
										  Vector<Runnable> runnablesToExecuteAfterAppInstall)
		throws IOException, InterruptedException
	{
		final PackageEventHandler eventHandler = eventHandler_install;
		// Prepared before the mode check, so in the installer-activity branch the runnables stay
		// queued in the handler and this method never runs them.
		eventHandler.prepare(packageName, runnablesToExecuteAfterAppInstall);
		if (HAS_FAST_APP_INSTALL(theActivity)) {
			String forward_lock_param = isPrivateApp ? "-l " : "";
			String target_override_param = "";
			// -s or -f is added only when the override preference is on; it is chosen from where
			// the app was stored.
			if (SettingsActivity.getPref_overrideTargetOnRestore(
					PreferenceManager.getDefaultSharedPreferences(theActivity))) {
				target_override_param = wasAppOnSdCard ? "-s " : "-f ";
			}
			// Here only ASYNC detaches; the other operations detach for any mode other than SYNC.
			boolean USE_SAMSUNG_MODE = SettingsActivity.getPref_restoreMode(
					PreferenceManager.getDefaultSharedPreferences(theActivity))
					== PackageInstaller.InstallMode.ASYNC;

			// Example: private app, override on, app was on SD card, path /sdcard/a.apk gives "sh
			// /system/bin/pm install -l -s -r '/sdcard/a.apk'".
			String pm_install_command = 
				"sh /system/bin/pm install " + forward_lock_param + target_override_param + "-r " + shellQuote(apkFile.getAbsolutePath());
			
			if (USE_SAMSUNG_MODE) {
				pm_install_command += RUN_DETACHED_AND_SILENT;
				// Enabled before the command runs, because a broadcast arriving during waitFor
				// would otherwise be ignored.
				eventHandler.enablePackageEvents();
			}
			
			RootInvoker rootInvoker = new RootInvoker(pm_install_command);
			// In detached mode this returns while pm is still running in the background.
			rootInvoker.waitFor();
			
			if (!USE_SAMSUNG_MODE) {
				// The waitFor result is not inspected; the follow-up runnables start with
				// resultCode 0 whatever pm printed.
				eventHandler.doStuffAfterAction(0);
			}
		} else {
			// Without fast install, the user completes the install in the system installer,
			// started with request code 0.
			Intent theIntent = new Intent(Intent.ACTION_VIEW);
			theIntent.setDataAndType(Uri.fromFile(apkFile), packageInst_apkType);
			theIntent.setComponent(new ComponentName(packageInst_package, packageInst_package + "." + packageInst_activity));
			theActivity.startActivityForResult(theIntent, 0);
		}
	}

	/**
	 * Optionally removes the market record and optionally queues removal of the app's APK file,
	 * then runs pm uninstall as root under the uninstall handler.
	 */
	public static void launchApkUninstaller(MyAppInfo appInfo,
											boolean keepData,
											Vector<Runnable> runnablesToExecuteAfterAppUninstall,
											final SharedPreferences prefs) throws IOException, InterruptedException
	{
		final String packageName = appInfo.packageName;
		if (SettingsActivity.getPref_removeMarketEntryOnUninstall(prefs)) {
			MarketDB.deleteRecord_and_killMarket(packageName);
		}
		if (SettingsActivity.getPref_uninstallStickyApps(prefs)) {
			ApkPathInfo thePath_tmp = appInfo.getApkPath(LowLevel.Digest.MD5);
			if (thePath_tmp != null) {
				final String theApkPath = thePath_tmp.apk.getAbsolutePath();
				// Inserted at index 0 so that, once uninstall completes, the APK removal runs
				// before the caller's runnables.
				runnablesToExecuteAfterAppUninstall.add(0,
					new Runnable() {
						public void run() {
							Log.i(PackageInstaller.class.getName(), "Will remove apk (in case it's specially protected): " + theApkPath);
							ArrayList<String> filesToRemove = new ArrayList<String>();
							filesToRemove.add(theApkPath);
							Misc.removeFilesForRoot(filesToRemove);
						}
					});
			} else {
				// The uninstall still proceeds; only the extra APK removal is skipped.
				Log.w(PackageInstaller.class.getName(),
						"Can't remove specially protected apk because it couldn't be located: " + appInfo.packageName);
			}
		}
		final PackageEventHandler eventHandler = eventHandler_uninstall;
		eventHandler.prepare(packageName, runnablesToExecuteAfterAppUninstall);
		
		// INTERACTIVE also counts as detached here.
		boolean USE_SAMSUNG_MODE = SettingsActivity.getPref_restoreMode(prefs)
											!= InstallMode.SYNC;

		// -k asks pm to keep the app's data; e.g. keepData with package com.x gives "sh
		// /system/bin/pm uninstall -k 'com.x'".
		String pm_uninstall_command = 
								"sh /system/bin/pm uninstall " + (keepData ? "-k " : "") + shellQuote(packageName);
		
		if (USE_SAMSUNG_MODE) {
			pm_uninstall_command += RUN_DETACHED_AND_SILENT;
			eventHandler.enablePackageEvents();
		}
		
		RootInvoker rootInvoker = new RootInvoker(pm_uninstall_command);
		rootInvoker.waitFor();
		
		if (!USE_SAMSUNG_MODE) {
			eventHandler.doStuffAfterAction(0);
		}
	}
	
	public static void enableDisablePackage(String packageName, final boolean willEnable,
											Vector<Runnable> runnablesToExecuteAfter, final SharedPreferences prefs)
		throws IOException, InterruptedException
	{
		// The market record is removed only when disabling, never when enabling.
		if (!willEnable && SettingsActivity.getPref_removeMarketEntryOnFreeze(prefs)) {
			MarketDB.deleteRecord_and_killMarket(packageName);
		}
		final PackageEventHandler eventHandler = eventHandler_enableDisable;
		eventHandler.prepare(packageName, runnablesToExecuteAfter);
		
		boolean USE_SAMSUNG_MODE = SettingsActivity.getPref_restoreMode(prefs)
											!= InstallMode.SYNC;

		// Example: willEnable false, package com.x gives "sh /system/bin/pm disable 'com.x'".
		String pm_freeze_command = 
								"sh /system/bin/pm " + (willEnable ? "enable" : "disable") + " " + shellQuote(packageName);
		
		if (USE_SAMSUNG_MODE) {
			pm_freeze_command += RUN_DETACHED_AND_SILENT;
			eventHandler.enablePackageEvents();
		}
		
		RootInvoker rootInvoker = new RootInvoker(pm_freeze_command);
		rootInvoker.waitFor();
		
		if (!USE_SAMSUNG_MODE) {
			eventHandler.doStuffAfterAction(0);
		}
	}
	
	public static void moveApp(MyAppInfo appInfo,
						  	   boolean moveToSdCard,
							   Vector<Runnable> runnablesToExecuteAfter, final SharedPreferences prefs)
		throws IOException, InterruptedException
	{
		ApkPathInfo thePath_tmp = appInfo.getApkPath(LowLevel.Digest.MD5);
		// Throws before prepare, so the shared handler state is left unchanged when the APK can't
		// be found.
		if (thePath_tmp == null) {
			throw new IOException("Can't move app because its apk couldn't be located: " + appInfo.packageName);
		}
		String currentApkPath = thePath_tmp.apk.getAbsolutePath();

		final PackageEventHandler eventHandler = eventHandler_install;
		eventHandler.prepare(appInfo.packageName, runnablesToExecuteAfter);
		
		boolean USE_SAMSUNG_MODE = SettingsActivity.getPref_restoreMode(prefs)
											!= InstallMode.SYNC;


		// Reinstalls the app's current APK in place with -r, with -s targeting the SD card and -f
		// internal storage.
		String pm_move_command = 
			"sh /system/bin/pm install -r " + (moveToSdCard ? "-s" : "-f") + " " + shellQuote(currentApkPath);
		
		if (USE_SAMSUNG_MODE) {
			pm_move_command += RUN_DETACHED_AND_SILENT;
			eventHandler.enablePackageEvents();
		}
		
		RootInvoker rootInvoker = new RootInvoker(pm_move_command);
		rootInvoker.waitFor();
		
		if (!USE_SAMSUNG_MODE) {
			eventHandler.doStuffAfterAction(0);
		}
	}
}
