package com.pridatia.TitaniumBackup.backupRestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.MyPropertiesViewer;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.SettingsActivity;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.notification.NotifChannel_inApp;
import com.pridatia.TitaniumBackup.service.TaskRunnable;
import com.pridatia.TitaniumBackup.service.TestService;
import com.pridatia.TitaniumBackup.tools.MarketDB;
import com.pridatia.TitaniumBackup.tools.PackageInstaller;
import com.pridatia.TitaniumBackup.tools.RootInvoker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * High level backup and restore operations. In addition to actually backing up or restoring
 * an app or data, this class also takes care of a lot of side tasks, such as:
 * <li>
 *   <ul>launching confirmation popups asking the user if they want this or that,</ul>
 *   <ul>etc...</ul>
 * @see LowLevel
 */
public final class HighLevel {

	/** show the "properties" popup etc...
	 * @param appInfo
	 * @param app_codec
	 * @param data_codec
	 * @param onOperationComplete
	 * @param theActivity
	 */
	public static void showProperties(
				final MyAppInfo appInfo,
				final BackupArchives.CODEC app_codec,
				final BackupArchives.CODEC data_codec,
				final Runnable onOperationComplete,
				final Activity theActivity) {
		// Constructing the viewer is the whole operation; the new instance is not kept here.
		new MyPropertiesViewer(appInfo, app_codec, data_codec, onOperationComplete, theActivity);
	}

	
	
	
	/** get a runnable for launching a popup "What would you like to restore? 
	 * <li>(data only)
	 * <li>(app only)
	 * <li>(app + data)
	 * <li>Cancel
	 * 
	 * @param appInfo
	 * @param onOperationComplete
	 * @param theActivity
	 * @param runnable_doCancel
	 * @param archiveEntry
	 * @param notifChannel 
	 * @return
	 */
	public static Runnable getRunnable_doRestore(
			final MyAppInfo appInfo, 
			final Runnable onOperationComplete, 
			final Runnable runnable_doCancel,
			final Activity theActivity,
			final BackupArchives.ArchiveEntry archiveEntry, 
			final NotifChannel_inApp notifChannel) {
		// The dialog is built only when the runnable runs, so button availability reflects the app
		// and archive state at that moment. If neither condition below holds, the dialog has no
		// buttons and can only be cancelled.
		return new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
				builder.setTitle(R.string.question);
				builder.setMessage(R.string.what_would_you_like_to_restore);
				// Cancel covers dismissal without a button, so the caller's cancel path always
				// runs in that case.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {  // <-- user hit the Return key / Menu key / Back key / whatever
						runnable_doCancel.run();
					}
				});
				// Data only is offered only when there is an app, existing or virtual, to put the
				// data into.
				if (appInfo.appExistsOrIsVirtual()) {
					builder.setPositiveButton(R.string.data_only, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A Handler created here binds to the thread handling the click, so
							// the completion callback is posted back to that thread.
							final Handler mHandler = new Handler();
							final boolean started = startRestore_dataOnly(  // <-- "data only"
									appInfo, archiveEntry, onOperationComplete, theActivity, mHandler);
							// false means another task is already running; nothing was started, so
							// the user is only told to wait.
							if (!started) {
								notifChannel.notify_message(
										theActivity.getString(R.string.an_operation_is_already_in_progress));
							}
						}
					});
				}
				final File appBackupFile = BackupArchives.getAppBackupFile(appInfo.packageName, archiveEntry);
				// null means the archive has no app part; isFile also rejects a missing path or a
				// directory.
				final boolean appBackupFileExists = (appBackupFile != null) && (appBackupFile.isFile());
				// Both app only and app plus data need the APK archive, so both buttons depend on
				// it.
				if (appBackupFileExists) {
					// Read once here and shared by both button handlers.
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(theActivity);
					builder.setNeutralButton(R.string.app_only, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Handler mHandler = new Handler();
							final boolean started = startRestore_appOnly(  // <-- "app only"
									appInfo, archiveEntry, appBackupFile, 
									onOperationComplete, theActivity, prefs, mHandler);
							if (!started) {
								notifChannel.notify_message(
										theActivity.getString(R.string.an_operation_is_already_in_progress));
							}
						}
					});
					builder.setNegativeButton(R.string.app_plus_data, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Handler mHandler = new Handler();
							final boolean started = startRestore_appAndData(   // <-- "app plus data"
									appInfo, archiveEntry, appBackupFile, 
									onOperationComplete, theActivity, 
									prefs, mHandler);
							if (!started) {
								notifChannel.notify_message(
										theActivity.getString(R.string.an_operation_is_already_in_progress));
							}
						}
					});
				}
				builder.show();
			}
		};
	}
	
	
	
	
	
	
	/** get a runnable for backing up an app
	 * @param appInfo
	 * @param app_codec
	 * @param data_codec
	 * @param onOperationComplete
	 * @param theActivity
	 * @param notifChannel 
	 * @param mHandler 
	 * @return
	 */
	public static Runnable getRunnable_doBackup(
			final MyAppInfo appInfo, 
			final BackupArchives.CODEC app_codec, 
			final BackupArchives.CODEC data_codec, 
			final Runnable onOperationComplete,
			final Activity theActivity,
			final NotifChannel_inApp notifChannel,
			final Handler mHandler) {
		return new Runnable() {
			@Override
			public void run() {
				// runTask returns false without running the task if another task is in progress.
				final boolean success = (new TestService(mHandler)).runTask(new TaskRunnable() {
					@Override
					public void run() {
						notifChannel.notify_startProgress(theActivity.getString(R.string.backing_up_X, appInfo.appGuiLabel), -1, null, theActivity);
						LowLevel.doBackupAndCleanup(appInfo, app_codec,  data_codec, theActivity, PreferenceManager.getDefaultSharedPreferences(theActivity));
						notifChannel.notify_closeProgress();
						notifChannel.notify_finish(
								theActivity.getString(R.string.backup_complete_for_X, appInfo.appGuiLabel),
								null);
						// Posted through the handler so the caller's callback runs on the
						// handler's thread, not the task's.
						mHandler.post(onOperationComplete);
					}
					
				});
				if (!success) {
					notifChannel.notify_message(
							theActivity.getString(R.string.an_operation_is_already_in_progress));
				}
			}
		};
	}


	
	/** get a runnable for uninstalling an app
	 * @param appInfo
	 * @param onOperationComplete
	 * @param theActivity
	 * @param notifChannel
	 * @param mHandler 
	 * @return
	 */
	public static Runnable getRunnable_doUninstallUserApp(
			final MyAppInfo appInfo,
			final Runnable onOperationComplete,
			final Activity theActivity,
			final NotifChannel_inApp notifChannel, 
			final Handler mHandler) {
		return new Runnable() {
			@Override
			public void run() {
				final boolean success = (new TestService(mHandler)).runTask(new TaskRunnable() {
					@Override
					public void run() {
						notifChannel.notify_startProgress(theActivity.getString(R.string.uninstalling_X, appInfo.appGuiLabel), -1, null, theActivity);
						// Uninstall finishes asynchronously, so closing the progress and reporting
						// completion must happen in this callback, not after the call below.
						final Runnable onUninstallComplete = new Runnable() {
							@Override
							public void run() {
								notifChannel.notify_closeProgress();
								notifChannel.notify_finish(
										theActivity.getString(R.string.uninstall_complete_for_X, appInfo.appGuiLabel),
										null);
								mHandler.post(onOperationComplete);
							}
						};
						LowLevel.doUninstallUserApp(appInfo, false, onUninstallComplete, PreferenceManager.getDefaultSharedPreferences(theActivity));
					}
				});
				if (!success) {
					notifChannel.notify_message(
							theActivity.getString(R.string.an_operation_is_already_in_progress));
				}
			}
		};
	}
	

	
	
	
	
	
	/** restore an app and its data at the same time.
	 * @param appInfo
	 * @param archiveEntry
	 * @param appBackupFile
	 * @param onRestoreComplete
	 * @param theActivity
	 * @param prefs
	 * @param mHandler 
	 * @return   true if the operation has been launched.  False if another .runTask() operation
	 *           is already in progress. In such a case, you should notify the user and ask him to
	 *           wait.
	 */
	private static boolean startRestore_appAndData(
			final MyAppInfo appInfo, 
			final BackupArchives.ArchiveEntry archiveEntry, 
			final File appBackupFile, 
			final Runnable onRestoreComplete,
			final Activity theActivity,
			final SharedPreferences prefs, 
			final Handler mHandler) {
		return (new TestService(mHandler)).runTask(new TaskRunnable() {
			@Override
			public void run() {
				final String theAppLabel = MyPropertiesViewer.getGuiLabelForArchive(archiveEntry);
				notifChannel.notify_startProgress(theActivity.getString(R.string.restoring_app_plus_data_for_X, theAppLabel), -1, null, theActivity);
				// Data is restored only after the installer finishes, because it must go onto the
				// installed app.
				final Runnable onInstallComplete = new Runnable() {
					@Override
					public void run() {
						// The result message depends only on the data restore outcome.
						final boolean success = LowLevel.doRestoreData_direct(appInfo, archiveEntry, theActivity);
						notifChannel.notify_closeProgress();
						if (success) {
							notifChannel.notify_finish(
									theActivity.getString(R.string.app_plus_data_restore_complete_for_X, theAppLabel), 
									null);
						} else {
							notifChannel.notify_finish(
									theActivity.getString(R.string.app_plus_data_restore_failed_for_X, theAppLabel), 
									null);
						}
						mHandler.post(onRestoreComplete);
					}
				};
				// Returns once the installer is launched; the rest of the work continues in
				// onInstallComplete.
				doRestoreApp_direct(appInfo, archiveEntry, appBackupFile, theActivity, prefs, onInstallComplete);
			}
		});
	}


	
	
	
	/** Restore an app, but not its data.
	 * @param appInfo
	 * @param archiveEntry
	 * @param appBackupFile 
	 * @param theActivity
	 * @param onRestoreComplete
	 * @param mHandler 
	 * @return   true if the operation has been launched.  False if another .runTask() operation
	 *           is already in progress. In such a case, you should notify the user and ask him to
	 *           wait later.
	 */
	private static boolean startRestore_appOnly(
			final MyAppInfo appInfo, 
			final BackupArchives.ArchiveEntry archiveEntry,
			final File appBackupFile,
			final Runnable onRestoreComplete, 
			final Activity theActivity, 
			final SharedPreferences prefs, final Handler mHandler) {
		return (new TestService(mHandler)).runTask(new TaskRunnable() {
			@Override
			public void run() {
				final String theAppLabel = MyPropertiesViewer.getGuiLabelForArchive(archiveEntry);
				notifChannel.notify_startProgress(
						theActivity.getString(R.string.restoring_app_X, theAppLabel),
						-1, null, theActivity);
				final Runnable onInstallComplete = new Runnable() {
					@Override
					public void run() {
						notifChannel.notify_closeProgress();
						notifChannel.notify_finish(
								theActivity.getString(R.string.app_restore_complete_for_X, theAppLabel),
								null);
						mHandler.post(onRestoreComplete);
					}
				};
				doRestoreApp_direct(appInfo, archiveEntry, appBackupFile, theActivity, prefs, onInstallComplete);
			}
		});
	}
	
	
	
	

	/** Restore the "data" part of an app backup.
	 * It is assumed that the app is already installed, or at least its corresponding archive entry
	 * still exists.
	 * @param appInfo
	 * @param archiveEntry
	 * @param theActivity
	 * @param onRestoreComplete
	 * @param mHandler 
	 * @return   true if the operation has been launched.  False if another .runTask() operation
	 *           is already in progress. In such a case, you should notify the user and ask him to
	 *           wait later.
	 */
	private static boolean startRestore_dataOnly(
			final MyAppInfo appInfo, 
			final BackupArchives.ArchiveEntry archiveEntry, 
			final Runnable onRestoreComplete, 
			final Activity theActivity, 
			final Handler mHandler) {
		return (new TestService(mHandler)).runTask(new TaskRunnable() {
			@Override
			public void run() {
				// The label comes from the archive, so it is available even when the app is not
				// installed.
				final String theAppLabel = MyPropertiesViewer.getGuiLabelForArchive(archiveEntry);
				notifChannel.notify_startProgress(theActivity.getString(R.string.restoring_data_for_X, theAppLabel), -1, null, theActivity);
				final boolean success = LowLevel.doRestoreData_direct(appInfo, archiveEntry, theActivity);
				notifChannel.notify_closeProgress();
				if (success) {
					notifChannel.notify_finish(
							theActivity.getString(R.string.data_restore_complete_for_X, theAppLabel), 
							null);
				} else {
					notifChannel.notify_finish(
							theActivity.getString(R.string.data_restore_failed_for_X, theAppLabel), 
							null);
				}
				mHandler.post(onRestoreComplete);
			}
		});
	}

	
	
	
	
	/** Convert a properties (as retrieved from the properties.txt file when extracting an archive)
	 * to a market record. This is used when restoring an APK.
	 * @param props
	 * @return
	 */
	public static Map<String, String> properties_to_marketRecord(final Properties props) {
		// Example: "market.foo"="bar" becomes "foo"="bar". The plain "market" flag has no dot, so
		// it is not copied. Empty properties give an empty map.
		final Map<String, String> record = new HashMap<String, String>();
		for (final Object key: props.keySet()) {
			// Every key is cast to String; a non-String key throws ClassCastException.
			final String elem = (String)key;
			if (elem.startsWith("market.")) {
				final String colName = elem.substring("market.".length());
				record.put(colName, (String)props.get(elem));
			}
		}
		return record;
	}
	
	
	
	
	/** Restore an app without its data. Launch the system installer.
	 * @param appInfo
	 * @param archiveEntry
	 * @param appBackupFile 
	 * @param theActivity
	 * @param prefs
	 * @param onInstallComplete   A runnable that will be launched when the
	 *                          installer quits.
	 */
	public static void doRestoreApp_direct(final MyAppInfo appInfo, 
			final BackupArchives.ArchiveEntry archiveEntry, 
			final File appBackupFile, 
			final Activity theActivity, 
			final SharedPreferences prefs, 
			final Runnable onInstallComplete) {
		
		// Collects work for after installation, in this order: market record, temp file deletion,
		// info reload, caller's callback.
		final Vector<Runnable> runnablesToExecuteAfterAppInstall = new Vector<Runnable>();
		final Properties props = BackupArchives.getPropertiesForArchive(archiveEntry);
		
		// --- if this APK was bought from the market, restore its market link as well ---
		if (props != null && SettingsActivity.getPref_backupMarketEntry(prefs)) {
			// "1" marks an archive whose APK carried a market record.
			if ("1".equals(props.get("market"))) {
				final Map<String, String> record = properties_to_marketRecord(props);
				runnablesToExecuteAfterAppInstall.add(new Runnable() {
					@Override
					public void run() {
						MarketDB.writeRecord_and_killMarket(appInfo.packageName, record);
					}
				});
			}
		}
		
		// --- Extract the APK and store it in a temporary location
		final File targetTemp = BackupArchives.getTempApkFileName(theActivity.getApplicationContext());
		// Deletion is queued before extraction starts, so the temp file is removed after install.
		runnablesToExecuteAfterAppInstall.add(new Runnable() {
			@Override
			public void run() {
				assert targetTemp.isFile();
				targetTemp.delete();
			}
		});
		try {
			// The unpack codec is chosen from the app archive's file name.
			final BackupArchives.CODEC appCodec = BackupArchives.ArchiveEntry.getCodecForAppArchiveFile(appBackupFile.getName());
			assert (appCodec != null);
			// Streams the archive through the codec's unpack command into the temp APK. Paths are
			// quoted because they may contain spaces or quotes.
			RootInvoker rootInvoker = new RootInvoker(
                    MainActivity.BUSYBOX_EXECUTABLE+" cat "+shellQuote(appBackupFile.getAbsolutePath())+" | "+MainActivity.BUSYBOX_EXECUTABLE+" "+BackupArchives.PARAMS.get(appCodec).UNPACK()+" > "+shellQuote(targetTemp.getAbsolutePath())
            );
			// Wait for the pipeline to finish before checking whether the file exists.
			rootInvoker.waitFor();
			// No extracted APK means there is nothing to install, so the installer is not
			// launched.
			if (! targetTemp.isFile()) { onInstallComplete.run(); return; }
            // 755 gives read access to every user; the file was written by the shell started
            // above.
            rootInvoker = new RootInvoker(
                    MainActivity.BUSYBOX_EXECUTABLE+" chmod 755 "+shellQuote(targetTemp.getAbsolutePath())
            );
            rootInvoker.waitFor();
		
			// --- reload this apk's location, in case the app actually existed (or didn't) before:       
			runnablesToExecuteAfterAppInstall.add(new Runnable() {
				@Override
				public void run() {
					assert (appInfo != null);
					final PackageManager packageManager = theActivity.getPackageManager();
					HighLevel.reloadAppInfo(appInfo, packageManager, theActivity);
				}
			});
			// The caller's callback is queued after the reload, so it sees refreshed app info.
			runnablesToExecuteAfterAppInstall.add(onInstallComplete);

			// Both flags are false when the archive has no properties.
			final boolean isPrivateApp = ( (props != null) && ( "1".equals( props.get("app_is_forward_locked") ) ) );
			final boolean isOnSdcard = ( (props != null) && ("sdcard".equals(props.get("app_apk_location"))) );
			
			// --- Launch the system installer on the APK.
			PackageInstaller.launchApkInstaller(appInfo.packageName, targetTemp, isPrivateApp, isOnSdcard, theActivity, runnablesToExecuteAfterAppInstall);
	
		} catch (final IOException e) {
			// On failure the stack trace is printed, the temp file is removed and the callback runs; the installer is not launched.
			e.printStackTrace();
			PackageInstaller.eventHandler_install.RUNNABLES_TO_EXECUTE_AFTER_ACTION.removeAll(runnablesToExecuteAfterAppInstall);
			targetTemp.delete();
			onInstallComplete.run();
		} catch (InterruptedException e) {
			e.printStackTrace();
			PackageInstaller.eventHandler_install.RUNNABLES_TO_EXECUTE_AFTER_ACTION.removeAll(runnablesToExecuteAfterAppInstall);
			targetTemp.delete();
			onInstallComplete.run();
			Thread.currentThread().interrupt();
		}
	}



	
	/** Wrap a string in single quotes so that the shell takes it literally. */
	private static String shellQuote(final String s) {
		// Each quote closes the quoted run, adds an escaped quote and reopens. Example: a'b
		// becomes 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}


	/**
	 * Reloads package info first, then the extended info built from the same package manager.
	 */
	public static void reloadAppInfo(
			final MyAppInfo appInfo, 
			final PackageManager packageManager, 
			final Context context) {
		appInfo.loadPackageInfo(packageManager);
		appInfo.loadExtendedAppInfo(packageManager, null, context);
	}
	
}
