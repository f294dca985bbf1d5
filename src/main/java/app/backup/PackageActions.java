/*
 * Runs package-manager shell commands through MainActivity.binaryPath to install, uninstall, move,
 * enable or disable apps, then runs caller-supplied follow-up tasks. Each kind of operation has
 * one shared static PendingOperation holding its queued tasks and target package. In sync mode
 * finish is called right after the command. In async mode the command is backgrounded, and
 * onPackageEvent calls finish when an event arrives for the same package. Non-silent installs hand
 * the apk to the system installer instead.
 */
package app.backup;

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

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public final class PackageActions {
	
	public enum RestoreLocation { DEFAULT_CHOSEN_BY_ANDROID, ORIGINAL_LOCATION_FROM_BACKUP, ALWAYS_INTERNAL_STORAGE, ALWAYS_EXTERNAL_MEDIA };

	public enum InstallerSource { ANDROID_MARKET_ALWAYS, SIDELOADED_ALWAYS };

	public enum ExecutionMode { SYNC, ASYNC, INTERACTIVE };
	
	/**
	 * Tracks one operation in progress: its queued follow-up tasks, the package it targets, and
	 * whether a backgrounded command's package event is still awaited.
	 */
	public static final class PendingOperation {
		public final Vector<Runnable> pendingTasks = new Vector<Runnable>();
		public String packageName = null;
		public boolean awaitingResult = false;
		/** What the command answered (pm's "Success" or "Failure [...]", or its exit status); null when it ran in the background. */
		public String reply;
		private String title;
		
		public PendingOperation(String title) {
			this.title = title;
		}
		
		public final void finish(int resultCode) {
			Log.i(logTag, title + " activity has finished ! (resultCode = " + resultCode + ")");
			// The tasks run from a snapshot on their own thread via runQueued, so the shared
			// vector can be cleared and reused by the next operation at once.
			Vector<Runnable> pendingTasksSnapshot = new Vector<Runnable>(pendingTasks);
			pendingTasks.clear();
			packageName = null;
			awaitingResult = false;
			runQueued(pendingTasksSnapshot);
		}
		
		public final void onPackageEvent(Intent intent) {
			if (!awaitingResult) return;
			// check event source
			String packageName = PackageEventsReceiver.extractPackageName(intent);
			// Events are ignored unless a backgrounded command is pending. A matching package name
			// then finishes the operation, but only while tasks are still queued; with an empty
			// queue the event is ignored.
			final boolean isPendingInstallsSeenByReceiver = !pendingTasks.isEmpty();
			if (isPendingInstallsSeenByReceiver) {
				boolean justInstalledPackageReceived = packageName.equals(this.packageName);
				if (justInstalledPackageReceived) {
					finish(0);
				}
			}
		}
	}
	
	static final String logTag = PackageActions.class.getName();
	
	/**
	 * Each static is shared by every call of its kind, so tasks from overlapping calls pile up in
	 * the same queue until the next finish.
	 */
	public static final PendingOperation installOperation = new PendingOperation("App installation");
	
	public static final PendingOperation uninstallOperation = new PendingOperation("App un-installation");

	public static final PendingOperation toggleOperation = new PendingOperation("App enable/disable");
	
	/**
	 * Moving to SD needs adopted storage and uses its first location; otherwise the target is
	 * "internal". For example, ("com.x", false) gives "<binary> move-package com.x internal".
	 */
	private static String movePackageCommand(String appid, boolean moveToSd) {
		String toWhat = moveToSd && StorageUtils.hasAdoptedStorage() ? StorageUtils.getAdoptedStorageLocations()[0] : "internal";
		return MainActivity.binaryPath + " move-package " + appid + " " + toWhat;
	}

	/**
	 * Returns an -i installer option with a trailing space so it can be concatenated straight into
	 * an install command. The installer package name depends on whether the API level is at least
	 * 24. Sideloaded gives an empty string.
	 */
	private static String installerFlag(SharedPreferences prefs) {
		switch(PrefUtils.getMarkAsInstalledFrom(prefs)) {
		    case ANDROID_MARKET_ALWAYS:
				String installerPackageName = AppEntry.isApiAtLeast(24) ? "com.android.vending" : "com.google.android.feedback";
				return "-i " + installerPackageName + " ";			
			case SIDELOADED_ALWAYS:
				return "";
	    	default:
	    		throw new RuntimeException();
		}
	}
	
	public static void install(String packageName, File sourceApkPath, boolean forwardLock, boolean installOnExpandStorage, final Activity activity, final Vector<Runnable> pendingTasks) throws IOException , InterruptedException{
		// This is measured before installing, because the reinstall may change where the apk
		// lives.
		boolean currentlyInstalledOnExpand = false;
		if (StorageUtils.hasAdoptedStorage()) {
			String currentApkPath = AppEntry.getApkPath(packageName, activity);
			currentlyInstalledOnExpand = currentApkPath != null && AppEntry.isOnExpandStorage(currentApkPath);
		}
		// The caller's tasks are queued before anything runs, so whichever later finish completes
		// this install runs them.
		installOperation.pendingTasks.addAll(pendingTasks);
		installOperation.packageName = packageName;
		// This is the same test as isSilentInstallAllowed. When it fails, the install goes through
		// the system installer UI instead of a shell command.
		final boolean silentInstallRequired = (LicenseChecker.isInitialized() && PrefUtils.getRestoreMode(PreferenceManager.getDefaultSharedPreferences(activity)) != ExecutionMode.INTERACTIVE && MainActivity.enabledFlag);
		if (silentInstallRequired) {
			final String installLocationFlag = forwardLock ? "-l " : "";
			String installDestinationFlag;
			// where the app should end up after installing; null leaves it where Android put it
			Boolean targetOnExpand;
			switch(PrefUtils.getRestoreAppsTo(PreferenceManager.getDefaultSharedPreferences(activity))) {
			case DEFAULT_CHOSEN_BY_ANDROID:
				installDestinationFlag = "";
				targetOnExpand = null;
				break;
			case ORIGINAL_LOCATION_FROM_BACKUP:
				// -s is passed only where AppEntry.isMovableStorageApi allows it. targetOnExpand
				// still records the wanted location, so the move-package step below can correct it
				// on adopted storage.
				installDestinationFlag = installOnExpandStorage ? (AppEntry.isMovableStorageApi() ? "-s " : "") : "-f ";
				targetOnExpand = installOnExpandStorage;
				break;
			case ALWAYS_INTERNAL_STORAGE:
				installDestinationFlag = "-f ";
				targetOnExpand = false;
				break;
			case ALWAYS_EXTERNAL_MEDIA:
				installDestinationFlag = AppEntry.isMovableStorageApi() ? "-s " : "";
				targetOnExpand = true;
				break;
			default:
				throw new RuntimeException();
			}
			String replaceFlag = "-r ";
			// -r replaces an installed app; on API 17 and later, -d is added as well.
			if (AppEntry.isApiAtLeast(17)) replaceFlag += "-d ";
			boolean asyncRequired = (PrefUtils.getRestoreMode(PreferenceManager.getDefaultSharedPreferences(activity)) == ExecutionMode.ASYNC);
			// Example: sideloaded, no forward lock, always internal, API 17 or later gives
			// <binary> install -f -r -d "/path/app.apk". The quotes keep paths with spaces in one
			// argument.
			String command = MainActivity.binaryPath + " install " + installerFlag(PreferenceManager.getDefaultSharedPreferences(activity)) + installLocationFlag + installDestinationFlag + replaceFlag + "\"" + sourceApkPath.getAbsolutePath() + "\"";
			if (asyncRequired) {
				// Discarding output and appending & puts the command in the background. Completion
				// is then picked up by onPackageEvent rather than by finish below.
				command += " >/dev/null 2>/dev/null &";
				installOperation.awaitingResult = true;
			}
			new ShellCommand(SelinuxSupport.SelinuxAppType.PM, command).delegate.execute();
			// Moves run only in sync mode, after the install command has run. An app that was on
			// adopted storage is moved back there first, then moved again if its real location
			// differs from targetOnExpand.
			if (!asyncRequired && StorageUtils.hasAdoptedStorage()) {
				if (currentlyInstalledOnExpand) {
					new ShellCommand(movePackageCommand(packageName, true)).delegate.execute();
				}
				if (targetOnExpand != null) {
					String apkPath = AppEntry.getApkPath(packageName, activity);
					if (apkPath != null) {
						boolean reallyInstalledOnExpand = AppEntry.isOnExpandStorage(apkPath);
						if (targetOnExpand.booleanValue() != reallyInstalledOnExpand) {
							new ShellCommand(movePackageCommand(packageName, targetOnExpand.booleanValue())).delegate.execute();
						}
					}
				}
			}
			if (!asyncRequired) {
				installOperation.finish(0);			
			}
		} else {
			if (AppEntry.isApiAtLeast(29)) {
				PackageInstallerHelper.installApkWithPackageInstaller(sourceApkPath);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.fromFile(sourceApkPath),
						"application/vnd.android.package-archive"
				);
				// Below API 23 the intent is pinned to the platform installer activity. From 23
				// on, the system resolves the handler.
				boolean magicInstallActivityLikelyKnownToBeInternal = !AppEntry.isApiAtLeast(23);
				if (magicInstallActivityLikelyKnownToBeInternal) {
					ComponentName componentName = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
					intent.setComponent(componentName);
				}
				activity.startActivityForResult(intent, 0);
			}
		}
	}
	
	/**
	 * Each call starts a new thread that runs the tasks in vector order.
	 */
	public static void runQueued(final Vector<Runnable> pendingTasks) {
		(new RunnableQueueThread(pendingTasks)).start();
	}
	
	/**
	 * Unlike install, any mode other than SYNC, including INTERACTIVE, runs the command in the
	 * background.
	 */
	public static void uninstall(AppEntry backup, boolean keepData, boolean resyncImportantTrackers, final Vector<Runnable> pendingTasks, SharedPreferences prefs) throws java.io.IOException, InterruptedException {
		final String packageName = backup.packageName;
		if (PrefUtils.getRemoveMarketEntryOnUninstall(prefs)) MarketDatabase.deleteRecord(packageName);
		if (PrefUtils.getUninstallStickyApps(prefs)) {
			ListMenu apkFile = backup.getInstalledApk(0);
			if (apkFile != null) {
				String apkPath = apkFile.file.getAbsolutePath();
				// The remover is inserted at index 0 of the caller's vector, so the protected apk
				// is deleted before the other follow-up tasks run.
				pendingTasks.add(0, new ApkRemover(apkPath));
			} else {
				Log.w(logTag, "Can't remove specially protected apk because it couldn't be located: " + backup.packageName);
			}
		}
		uninstallOperation.pendingTasks.addAll(pendingTasks);
		uninstallOperation.packageName = packageName;
		boolean asyncRequired = (PrefUtils.getRestoreMode(prefs) != ExecutionMode.SYNC);
		String command = MainActivity.binaryPath + " uninstall " + (keepData ? "-k " : "") + packageName;
		if (asyncRequired) {
			command += " >/dev/null 2>/dev/null &";
			// With resyncImportantTrackers set, no package event is awaited. finish is called
			// right after launching the command, so the tasks run without waiting for the
			// uninstall.
			if (!resyncImportantTrackers) {
				uninstallOperation.awaitingResult = true;
			}
		}
		ShellCommand pm = new ShellCommand(SelinuxSupport.SelinuxAppType.PM, command);
		// In sync mode the first output line is read before execute. If there is no line, reply
		// falls back to the command text and exit status, such as "... uninstall com.x: exit
		// status 1".
		String answer = asyncRequired ? null : pm.delegate.getReader().readLine();
		int status = pm.delegate.execute();
		uninstallOperation.reply = asyncRequired ? null : answer != null ? answer : command + ": exit status " + status;
		if (resyncImportantTrackers || !asyncRequired) {
			uninstallOperation.finish(0);			
		}
	}
	
	/**
	 * Moves an installed app between internal storage and SD, where asUser true means SD.
	 * SystemFlagSetter is queued ahead of the caller's tasks so the app's package data is updated
	 * before they run.
	 */
	public static void restore(AppEntry backup, boolean asUser, final Vector<Runnable> pendingTasks, SharedPreferences prefs) throws java.io.IOException, InterruptedException {
		final Vector<Runnable> tasks = new Vector<Runnable>();
		tasks.add(new SystemFlagSetter(backup, asUser));
		tasks.addAll(pendingTasks);
		final String packageName = backup.packageName;
		installOperation.pendingTasks.addAll(tasks);
		installOperation.packageName = packageName;
		String command;
		boolean asyncRequired;
		// Marshmallow and later use move-package and always run synchronously. Older releases
		// reinstall the installed apk with -s or -f.
		if (AppEntry.isMarshmallowOrLater()) {
			asyncRequired = false;
			command = movePackageCommand(backup.packageName, asUser);
		} else {
			asyncRequired = (PrefUtils.getRestoreMode(prefs) != ExecutionMode.SYNC);
			ListMenu apkFile = backup.getInstalledApk(0);
			if (apkFile == null) {
				// Takes the tasks back out of the shared queue, so a later finish does not run
				// them for an app that was never moved.
				installOperation.pendingTasks.removeAll(tasks);
				throw new IOException("Can't restore because the installed apk couldn't be located: " + packageName);
			}
			String apkFileName = apkFile.file.getAbsolutePath();
			command = MainActivity.binaryPath + " install " + installerFlag(prefs) + "-r " + (asUser ? "-s" : "-f") + " \"" + apkFileName + "\"";			
		}
		if (asyncRequired) {
			command += " >/dev/null 2>/dev/null &";
			installOperation.awaitingResult = true;
		}
		new ShellCommand(SelinuxSupport.SelinuxAppType.PM, command).delegate.execute();
		if (!asyncRequired) {
			installOperation.finish(0);
		}
	}	
	
	public static void setEnabled(String packageName, boolean enabled, final Vector<Runnable> pendingTasks, SharedPreferences prefs) throws java.io.IOException, InterruptedException {
		if (!enabled && PrefUtils.getRemoveMarketEntryOnFreeze(prefs)) MarketDatabase.deleteRecord(packageName);
		toggleOperation.pendingTasks.addAll(pendingTasks);
		toggleOperation.packageName = packageName;
		boolean asyncRequired = (PrefUtils.getRestoreMode(prefs) != ExecutionMode.SYNC);
		// Freezing uses disable-user only on ICS or later with the matching preference on; any
		// other freeze uses plain disable. The market record is dropped only when freezing.
		String stateFlag = enabled ? "enable" : ((!AppEntry.isIcsOrLater() || !PrefUtils.getUseIcsFriendlyFreeze(prefs)) ? "disable" : "disable-user");
		String command =
			    MainActivity.binaryPath + " " + stateFlag + " \"" + packageName + "\"";
		if (asyncRequired) {
			command += " >/dev/null 2>/dev/null &";
			toggleOperation.awaitingResult = true;
		}
		new ShellCommand(SelinuxSupport.SelinuxAppType.PM, command).delegate.execute();
		if (!asyncRequired) {
			toggleOperation.finish(0);
		}
	}

	public static boolean isSilentInstallAllowed(Context context) {
		return LicenseChecker.isInitialized() && PrefUtils.getRestoreMode(PreferenceManager.getDefaultSharedPreferences(context)) != ExecutionMode.INTERACTIVE && MainActivity.enabledFlag;
	}
}
