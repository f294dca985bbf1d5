/*
 * Shows a per-app dialog listing the installed version and every stored backup archive of one
 * package, with actions to back up, freeze or defrost, uninstall, restore, run the app, delete an
 * archive or wipe the app's data. Constructing the dialog shows it at once, and onCreate then
 * calls displayAll. displayAll reads the archives and the max-history preference, builds a list of
 * MyDataClass rows and binds the top buttons. Each row's flags are fixed when the list is built,
 * and the adapter turns them into visible buttons and click handlers. Most actions dismiss the
 * dialog, hand the work to HighLevel, PackageInstaller, LowLevel or a background task, and end by
 * calling the onOperationComplete callback so the caller can refresh.
 */
package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.backupRestore.BackupArchives;
import com.pridatia.TitaniumBackup.backupRestore.HighLevel;
import com.pridatia.TitaniumBackup.backupRestore.LowLevel;
import com.pridatia.TitaniumBackup.crypto.ArmoredFileHeader;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.notification.NotifChannel_inApp;
import com.pridatia.TitaniumBackup.service.TaskRunnable;
import com.pridatia.TitaniumBackup.service.TestService;
import com.pridatia.TitaniumBackup.tools.Misc;
import com.pridatia.TitaniumBackup.tools.MyArrayAdapter;
import com.pridatia.TitaniumBackup.tools.PackageInstaller;
import com.pridatia.TitaniumBackup.tools.PackageTools;
import com.pridatia.TitaniumBackup.tools.Processes;
import com.pridatia.TitaniumBackup.tools.SafeRunnable;
import com.pridatia.TitaniumBackup.tools.SystemInfo;
import com.pridatia.TitaniumBackup.tools.Vibrate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

public final class MyPropertiesViewer extends Dialog {
	/**
	 * Owner uid given to the app's lib directory after a data wipe; 1000 is Android's system user
	 * id.
	 */
	public static final int ANDROID_SYSTEM_UID = 1000;
	/**
	 * Package names this dialog refuses to freeze, and refuses to remove when they are system
	 * apps; checked by the freeze button and by uninstallSystemApp.
	 */
	public static final Set<String> forbiddenSystemPackages = new HashSet<String>();
	static {
		forbiddenSystemPackages.add("com.wsandroid");
	}

	private final MyAppInfo appInfo;
	/**
	 * Both codecs are only passed through to HighLevel when a backup is started from this dialog.
	 */
	private final BackupArchives.CODEC app_codec;
	private final BackupArchives.CODEC data_codec;

	/**
	 * Run by the completion paths below (and handed to HighLevel for backup and restore) so the
	 * owner can refresh after a change.
	 */
	private final Runnable onOperationComplete;
	private final Activity theActivity;

	/**
	 * One list row. archiveEntry is null for the Current row and for the empty placeholder rows.
	 * The flags decide which row buttons show and what they do, and they are fixed when displayAll
	 * builds the list.
	 */
	private static final class MyDataClass {
		public final BackupArchives.ArchiveEntry archiveEntry;
		public final String label_1;
		public final String label_2;
		public final boolean isCurrent;
		public final boolean canRestore;
		public final boolean canDelete;
		/**
		 * Greys out the row text; true for placeholders and for the oldest archives that the next
		 * backup would push out of the history.
		 */
		public final boolean willBeOverwrittenByBackup;
		public final boolean canRunApp;
		public final boolean canWipeData;

		public MyDataClass(final BackupArchives.ArchiveEntry archiveEntry,
				final String label_1, final String label_2,
				final boolean isCurrent, final boolean canRestore,
				final boolean canDelete, 
				final boolean willBeOverwrittenByBackup,
				final boolean canRunApp, final boolean canWipeData) {
			this.archiveEntry = archiveEntry;
			this.label_1 = label_1;
			this.label_2 = label_2;
			this.isCurrent = isCurrent;
			this.canRestore = canRestore;
			this.canDelete = canDelete;
			this.willBeOverwrittenByBackup = willBeOverwrittenByBackup;
			this.canRunApp = canRunApp;
			this.canWipeData = canWipeData;
		}
	}

	/**
	 * show() is the last step, so creating the object displays the dialog and triggers onCreate.
	 * Every field must be set before that call because displayAll reads them.
	 */
	public MyPropertiesViewer(final MyAppInfo appInfo,
			final BackupArchives.CODEC app_codec,
			final BackupArchives.CODEC data_codec,
			final Runnable onOperationComplete, Activity theActivity) {
		super(theActivity);
		this.appInfo = appInfo;
		this.app_codec = app_codec;
		this.data_codec = data_codec;
		this.onOperationComplete = onOperationComplete;
		this.theActivity = theActivity;
		
		show();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because displayAll looks up the list, the buttons and the
		// text by id.
		setContentView(R.layout.propertiesviewer);

		displayAll();
	}

	/**
	 * Rebuilds the whole view from the current state: title, top buttons, history text and list.
	 * It runs again after an archive is deleted, so every listener is recreated from fresh data.
	 * Every row is inserted at index 0, so the final order is Current, then the archives in
	 * reverse of the map's key order, then the "no backup" placeholders.
	 */
	private void displayAll() {
		setTitle(appInfo.appGuiLabel);

		final ListView list = (ListView) findViewById(R.id.mylist9);

		// Display list
		final SortedMap<Calendar, BackupArchives.ArchiveEntry> existingArchives = BackupArchives
				.getArchiveFilesForPackage(appInfo.packageName);

		final int maxBackupsPerApp = SettingsActivity.getPref_maxBackupsPerApp(PreferenceManager
				.getDefaultSharedPreferences(getContext()));

		final Vector<MyDataClass> listElems = new Vector<MyDataClass>();

		// Adds one placeholder per free history slot. When the number of archives reaches or
		// exceeds the maximum, the bound is zero or negative and none are added; e.g. max 5 with 2
		// archives gives 3 placeholders.
		for (int i = 0; i < maxBackupsPerApp - existingArchives.size(); i++) {
			// No backup available
			listElems.insertElementAt(new MyDataClass(null,
					getContext().getString(R.string.no_backup), "-", false,
					false, false, true, false, false), 0);
		}

		// Number of stored archives a new backup would push out: the archives plus the new one,
		// minus the maximum, never below zero. E.g. max 3 with 3 archives gives 1, with 5 archives
		// gives 3, and with 2 archives gives 0.
		final int nbrOverwrittenIfBackup = Math.max(0,
				existingArchives.size() - maxBackupsPerApp + 1);

		// One in-app notification channel, shared by the backup, uninstall and restore paths built
		// below.
		final NotifChannel_inApp notifChannel = new NotifChannel_inApp(theActivity.getApplicationContext());

		// Passed as the cancel path to checkIfProcessRunning for both backup and restore, and to
		// the restore runnable itself.
		final Runnable runnable_doCancel = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(
						theActivity.getApplicationContext(),
						getContext().getString(
								R.string.operation_cancelled_for_X,
								appInfo.appGuiLabel),
						Toast.LENGTH_SHORT).show();
			}
		};

		final Button button_backup = (Button) findViewById(R.id.button_backup);
		// Backing up needs an installed or virtual app; freeze and uninstall below need an
		// installed one.
		button_backup.setEnabled(appInfo.appExistsOrIsVirtual());
		button_backup.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		button_backup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Created on the UI thread inside the click, so it is bound to that thread's
				// looper for work posted back from the backup.
				final Handler mHandler = new Handler();

				// The dialog closes before the work starts; results come back through notifChannel
				// and onOperationComplete.
				dismiss();

				final Runnable runnable_doBackup = HighLevel
						.getRunnable_doBackup(appInfo, app_codec, data_codec,
								onOperationComplete, theActivity, notifChannel,
								mHandler);

				// Runs either runnable_doBackup or runnable_doCancel, depending on the given mode
				// and on whether the app's process is running.
				Processes.checkIfProcessRunning(appInfo, Processes.MyMode.IF_RUNNING_ASK_ELSE_PROCEED,
								runnable_doBackup, runnable_doCancel,
								theActivity);

			}
		});

		final Button button_enableDisable = (Button) findViewById(R.id.button_enableDisable);
		button_enableDisable.setEnabled(appInfo.appExists());
		button_enableDisable.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// Read once at display time; the button text, the click action and the final toast all use
		// this snapshot, not the state at click time.
		final boolean isAppDisabled = appInfo.isAppDisabled();
		button_enableDisable.setText(isAppDisabled ? R.string.defrost
				: R.string.freeze);
		button_enableDisable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				assert appInfo.appExists();
				
				// A disabled app gets defrosted (enabled), and an enabled app gets frozen.
				final boolean willEnable = isAppDisabled;
				
				// Only freezing is gated: it needs the pro build and a package outside
				// forbiddenSystemPackages. Defrosting has no such check.
				if (!willEnable) {
					if (!MainActivity.IS_PRO_VERSION) {
						Vibrate.vibrateShort(getContext());
						Toast.makeText(theActivity.getApplicationContext(), R.string.app_freezing_needs_donate, Toast.LENGTH_SHORT).show();
						return;
					}
					if (forbiddenSystemPackages.contains(appInfo.packageName)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(R.string.cannot_freeze_system_app);
						builder.setMessage(getContext().getString(R.string.for_security_reasons_app_X_will_not_freeze_this_package,
								getContext().getString(R.string.app_name)));
						builder.setPositiveButton(R.string.ok, null);
						builder.show();
						return;
					}
				}

				// Bound to the UI thread so the worker thread below can post its result back.
				final Handler mHandle = new Handler();

				final String msg = theActivity.getResources().getString(willEnable ?
						R.string.defrosting_app_X :
					R.string.freezing_app_X,
								appInfo.appGuiLabel);
				// The spinner is shown on the activity, not on this dialog, so it stays up after
				// the dismiss() that follows.
				final ProgressDialog myProgressDialog = ProgressDialog.show(
						theActivity, // context
						null, // title
						msg, // message
						true); // indeterminate

				dismiss();

				// The package state change runs off the UI thread. PackageInstaller gets
				// isAppDisabled as the enable flag, plus the list of runnables to run after its
				// command.
				new Thread() {
					@Override
					public void run() {
						final Vector<Runnable> runnablesToExecuteAfter = new Vector<Runnable>();

						// Reloads the package info on the worker thread, then posts the spinner
						// dismissal, the toast and the owner callback to the UI thread, because
						// views may only be touched there.
						runnablesToExecuteAfter.add(new Runnable() {
							@Override
							public void run() {
								// Refresh our app info after result of command
								appInfo.loadPackageInfo(theActivity
										.getPackageManager());

								mHandle.post(new SafeRunnable() {
									@Override
									public void safeRun() {
										myProgressDialog.dismiss();

										final String msg = theActivity.getResources()
												.getString(
														isAppDisabled ? 
															R.string.app_X_has_been_defrosted
														: R.string.app_X_has_been_frozen,
														appInfo.appGuiLabel);
										Toast.makeText(
												theActivity.getApplicationContext(),
												msg, Toast.LENGTH_LONG).show();

										onOperationComplete.run();
									}
								});
							}
						});

						// Exceptions are only printed to the stack trace; no message reaches the
						// user from this catch.
						try {
							PackageInstaller.enableDisablePackage(
									appInfo.packageName,
									isAppDisabled, runnablesToExecuteAfter,
									PreferenceManager
											.getDefaultSharedPreferences(theActivity));
						} catch (final IOException e) {
							e.printStackTrace();
						} catch (final InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});

		final Button button_uninstall = (Button) findViewById(R.id.button_uninstall);
		button_uninstall.setEnabled(appInfo.appExists());
		button_uninstall.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		button_uninstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Handler mHandler = new Handler();

				assert appInfo.appExists();

				dismiss();

				// Passed as the completion callback in place of onOperationComplete, so the app
				// info is reloaded before the owner refreshes.
				final Runnable my_afterUninstall = new Runnable() {
					@Override
					public void run() {
						// Refresh info (appExists=false)

						final PackageManager packageManager = theActivity
								.getPackageManager();

						appInfo.loadPackageInfo_justUninstalled();

						appInfo.loadExtendedAppInfo(packageManager, null,
								theActivity);

						onOperationComplete.run();
					}
				};
				// System apps go through uninstallSystemApp, which asks for confirmation and runs
				// as a background task. User apps use HighLevel's runnable, which is run right
				// here on the UI thread.
				if (appInfo.isSystemApp()) {
					uninstallSystemApp(appInfo, my_afterUninstall,
							notifChannel);
				} else {
					final Runnable runnable_doUninstall = HighLevel
							.getRunnable_doUninstallUserApp(appInfo,
									my_afterUninstall, theActivity,
									notifChannel, mHandler);

					runnable_doUninstall.run();
				}

			}
		});

		final TextView theText = (TextView) findViewById(R.id.propertiesviewer_text);
		{
			// Builds the history message. It always states the maximum, and adds a warning and a
			// settings hint when a new backup would drop archives. The text is then yellow in that
			// case and green otherwise.
			String xx = "";
			
			// Maximum backup history is X 
			xx += getContext().getString(R.string.maximum_backup_history_is_X, maxBackupsPerApp);

			if (nbrOverwrittenIfBackup > 0) {
				xx += " ";
				// Singular and plural use separate strings: 1 gives the "oldest backup" text,
				// while 3 gives the "X oldest backups" text with 3.
				if (nbrOverwrittenIfBackup == 1) {
					// Any new backup would remove your oldest backup.
					xx += getContext().getString(R.string.any_new_backup_would_remove_your_oldest_backup);
				} else {
					// Any new backup would remove your X oldest backups.
					xx += getContext().getString(R.string.any_new_backup_would_remove_your_X_oldest_backups,  nbrOverwrittenIfBackup);
				}
				xx += " ";
				xx += getContext().getString(R.string.see_preferences_max_backup_history);
			}
			theText.setText(xx);
		}
		theText.setTextColor(nbrOverwrittenIfBackup > 0 ? Color.YELLOW : Color.GREEN);

		// Counts down over the archives in map key order, so the first nbrOverwrittenIfBackup
		// archives seen get willBeOverwrittenByBackup true. E.g. with 1, --counterGAGA is 0 for
		// the first archive (true) and -1 for each archive after it (false).
		int counterGAGA = nbrOverwrittenIfBackup;
		for (final Calendar date : existingArchives.keySet()) {
			final BackupArchives.ArchiveEntry archive = existingArchives.get(date);

			final Properties archiveProps = BackupArchives.getPropertiesForArchive(archive);

			final String guiLabel = getGuiLabelForArchive(archiveProps);
			// Archives that fail the current platform filter can be neither restored nor deleted
			// from here.
			final boolean matchesPlatform = MyFilterDialog.archiveEntryMatchesPlatform(archive, MainActivity.currentFilterParams);
			// Restore needs the app on the phone (installed or virtual), or an archive whose
			// properties hold app_apk_md5. An archive without readable properties has null props,
			// so it then depends on the app being present.
			final boolean canRestore = (appInfo.appExistsOrIsVirtual()
					|| (archiveProps != null && archiveProps.containsKey("app_apk_md5")))
					&& matchesPlatform;
			final boolean canDelete = true && matchesPlatform;
			// Label 1 is the archive's date in the default locale format; label 2 is its saved app
			// label, or "?".
			listElems.insertElementAt(new MyDataClass(archive,
					new SimpleDateFormat().format(date.getTime()), guiLabel,
					false, canRestore, canDelete, --counterGAGA >= 0, false, false), 0);
		}

		// Run needs an installed, enabled app that has a launch intent; wipe needs only an
		// installed app.
		final boolean canRunApp = appInfo.appExists() && !appInfo.isAppDisabled() && (appInfo.getLaunchIntent(getContext()) != null);
		final boolean canWipeData = appInfo.appExists();
		// Current
		listElems.insertElementAt(new MyDataClass(null,
				getContext().getString(R.string.current), appInfo.appGuiLabel,
				true, false, false, false, canRunApp, canWipeData), 0);

		// myGetView gets a row view holding the propertiesviewer_row widgets. Every per-row
		// setting below is applied again on each call, because the flags differ from row to row.
		final ArrayAdapter<MyDataClass> theAdapter = new MyArrayAdapter<MyDataClass>(
				getContext(), R.layout.propertiesviewer_row, listElems) {
			@Override
			public View myGetView(final int position, final View v_updated,
					final ViewGroup parent) {
				final View v = v_updated;
				final MyDataClass data = getItem(position);
				View.OnTouchListener onTouchListener = null;
				View.OnClickListener onClickListener = null;
				// Only the Current row and real archives react to touch and click. Placeholders
				// get null listeners, which also clears any listener set on this view before.
				if (data.isCurrent || data.archiveEntry != null) {
					onTouchListener = new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							switch (motionEvent.getAction()) {
								case MotionEvent.ACTION_DOWN:
									view.setBackgroundColor(Color.GREEN);
									break;
								default:
									view.setBackgroundColor(Color.BLACK);
									break;
							}
							// Returns false so the touch still reaches the click listener; the
							// colour change is only a press highlight.
							return false;
						}
					};
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Detail dialog: the package name; for archives, the data and app
							// codecs; then the phone and ROM the row's data belongs to.
							final Dialog builder = new Dialog(MyPropertiesViewer.this.getContext());
							builder.setTitle(data.isCurrent ? R.string.current_version_info : R.string.backup_properties);

							final StringBuilder allProperties = new StringBuilder();

							allProperties.append("== ").append(getContext().getString(R.string.package_name)).append("\n");
							allProperties.append(appInfo.packageName).append("\n");
							allProperties.append("\n"); // empty line

							Properties props = null;
							if (!data.isCurrent) {
								allProperties.append(theActivity.getString(R.string.has_data)).append(" ");
								allProperties.append(theActivity.getString(R.string.yes_with_codec_X , data.archiveEntry.getDataCodec())).append("\n");

								props = BackupArchives.getPropertiesForArchive(
										data.archiveEntry);
								// A null result, from missing properties or from
								// getMd5sumAndAppCodec, is shown as NO.
								final BackupArchives.md5sum_and_app_codec result = props != null ? BackupArchives
										.getMd5sumAndAppCodec(props)
										: null;
								allProperties.append(theActivity.getString(R.string.has_app)).append(" ");
								if (result == null) {
									allProperties.append(theActivity.getString(R.string.NO));
								} else {
									allProperties.append(theActivity.getString(R.string.yes_with_codec_X , result.app_codec));
								}

								allProperties.append("\n");
								allProperties.append("\n"); // two empty lines
							}
							allProperties.append("== ");
							allProperties.append(
									theActivity.getString(data.isCurrent ?
											R.string.current_phone_rom
											:
											R.string.backup_made_on_phone_rom))
									.append("\n");

							final Map<String, String> sysProps = new HashMap<String, String>();
							// For each system property: the live value from MACHINE_INFO for
							// Current, or the value saved in the archive otherwise. Both are
							// looked up under "sys_" plus the property name, and the unknown text
							// is used when the value is missing.
							for (final String sysProp : MainActivity.ALL_SYS_PROPS) {
								final String key = "sys_".concat(sysProp);
								if (data.isCurrent
										&& MainActivity.MACHINE_INFO.containsKey(key)) {
									sysProps.put(sysProp, MainActivity.MACHINE_INFO.get(key));
								} else if (!data.isCurrent && props != null
										&& props.containsKey(key)) {
									sysProps.put(sysProp, (String)props.get(key));
								} else {
									sysProps.put(sysProp, getContext().getString(R.string.unknown));
								}
							}

							allProperties.append(sysProps.get("ro.product.model"))
									.append(" (")
									.append(sysProps.get("ro.serialno"))
									.append(")\n");
							allProperties.append("Android ")
									.append(sysProps.get("ro.build.version.release"))
									.append("\n");
							allProperties
									.append(sysProps.get("ro.build.description"))
									.append("\n");

							// Reuses a matching view found in this dialog; otherwise inflates a
							// new one with no parent.
							View advInfoView = MyPropertiesViewer.this.findViewById(R.layout.advanced_info_table);
							if (advInfoView == null) {
								final LayoutInflater factory = (LayoutInflater) getContext()
										.getSystemService(
												Context.LAYOUT_INFLATER_SERVICE);
								advInfoView = factory.inflate(R.layout.advanced_info_table, null);
							}
							final TextView tv = (TextView) advInfoView.findViewById(R.id.advanced_props);
							tv.setText(allProperties.toString());

							builder.setContentView(advInfoView);
							builder.show();
						}
					};
				}
				v.setOnTouchListener(onTouchListener);
				v.setOnClickListener(onClickListener);

				final TextView tt = (TextView) v.findViewById(R.id.properties_viewer_date);
				final TextView tt2 = (TextView) v.findViewById(R.id.properties_viewer_app_label);
				final ImageView img2 = (ImageView) v.findViewById(R.id.properties_statusIcon);
				final ImageView img3 = (ImageView) v.findViewById(R.id.properties_encryptionIcon);

				tt.setText(data.label_1);
				tt2.setText(data.label_2);

				final Button button_restore = (Button) v.findViewById(R.id.button_restore_backup);
				final Button button_delete = (Button) v.findViewById(R.id.button_delete_backup);

				// INVISIBLE keeps the button's space in the row layout, unlike GONE.
				button_restore.setVisibility((data.canRestore || data.canRunApp) ? View.VISIBLE : View.INVISIBLE);
				button_delete.setVisibility((data.canDelete || data.canWipeData) ? View.VISIBLE : View.INVISIBLE);

				button_restore.setText(R.string.Restore);

				// On the Current row the restore button turns into Run App. canRestore is checked
				// first, but the Current row never has it set.
				if (data.canRestore) {
					button_restore.setTextColor(Color.BLUE);

					button_restore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dismiss();

							final Runnable runnable_doRestore = 
								HighLevel.getRunnable_doRestore(appInfo,
									onOperationComplete, runnable_doCancel, theActivity,
									data.archiveEntry, notifChannel);

							Processes.checkIfProcessRunning(appInfo, Processes.MyMode.IF_RUNNING_ASK_ELSE_PROCEED, runnable_doRestore,
									runnable_doCancel, theActivity);
						}
					});
				} else if(data.canRunApp) {
					button_restore.setText(R.string.RunApp);
					button_restore.setTextColor(Color.BLACK);
					button_restore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// A launch failure becomes a toast, and the owner callback runs either
							// way.
							final Intent theIntent = appInfo.getLaunchIntent(getContext());
							try {
								getContext().startActivity(theIntent);
								
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								final String msg = getContext().getString(R.string.unable_to_launch_app_X, appInfo.appGuiLabel);
								Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
							}
							onOperationComplete.run();
						}
					});
					
				}
						
				button_delete.setText(R.string.Delete);

				// Delete removes the archive, rebuilds the list inside this still-open dialog,
				// then notifies the owner. On the Current row the same button becomes Wipe Data
				// instead.
				if (data.canDelete) {
					button_delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							BackupArchives.deleteArchive(appInfo,
									data.archiveEntry);

							displayAll();

							onOperationComplete.run();
						}
					});
				} else if (data.canWipeData) {
					button_delete.setText(R.string.WipeData);
					button_delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Kills the app's process first, if one is found. The whole wipe then
							// runs on the UI thread through the ForRoot helpers.
							killIfRunning(appInfo);
							try {
								final String libDirectory = appInfo.getDataDir() + "/lib";
								// Temporary path: the system data dir, followed by a dot and the
								// package name.
								final String libTempDirectory = SystemInfo.getDataDir() + "." + appInfo.packageName;
								final String databaseDir;
								if (MainActivity.HAS_SAMSUNG_DBDATA) {
									databaseDir = SystemInfo.getSamsungDatabaseDir() + appInfo.packageName;
								} else {
									databaseDir = null;
								}
								// Keep the lib directory aside while the data directory is wiped
								Misc.mvForRoot(libDirectory, libTempDirectory);
								LowLevel.wipeAppDataDir(appInfo);
								
								// Recreates the data dir and, on devices with Samsung dbdata, the
								// database dir; otherwise databaseDir is null.
								Misc.mkdirForRoot( new String[]{appInfo.getDataDir(), databaseDir});
								Misc.mvForRoot( libTempDirectory , libDirectory);
								Misc.mkdirForRoot( libDirectory );
								// Permissions and ownership: the data and database dirs get the
								// app's uid, while the lib dir gets the system uid.
								Misc.doChmodRecursiveForRoot("755", new String[]{appInfo.getDataDir(), databaseDir});

								Misc.doChownForRoot(appInfo.getUID(), appInfo.getUID(), new String[]{appInfo.getDataDir(), databaseDir});
								Misc.doChownForRoot(ANDROID_SYSTEM_UID, ANDROID_SYSTEM_UID, libDirectory);
								
								final String message = getContext().getString(R.string.data_wipe_complete_for_app_X, appInfo.appGuiLabel);
								Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
								
								
							} catch (final IOException e) {
								// Any failure is shown as a toast of the exception text, and the
								// owner callback below still runs.
								e.printStackTrace();
								Toast.makeText(getContext(), String.valueOf(e), Toast.LENGTH_LONG).show();
							} catch (final InterruptedException e) {
								e.printStackTrace();
								Toast.makeText(getContext(), String.valueOf(e), Toast.LENGTH_LONG).show();
							}
							onOperationComplete.run();
						}
					});
				}

				// Bold for Current. The text is grey for placeholders and for rows a new backup
				// would drop, yellow for Current, and white for other archives.
				tt.setTypeface(Typeface.defaultFromStyle(data.isCurrent ? Typeface.BOLD
						: Typeface.NORMAL));
				tt2.setTypeface(Typeface.defaultFromStyle(data.isCurrent ? Typeface.BOLD
						: Typeface.NORMAL));
				
				final int color_2 = data.willBeOverwrittenByBackup ? 
						Color.GRAY 
						:
							(data.isCurrent ? Color.YELLOW : Color.WHITE)
						;
				tt.setTextColor(color_2);
				tt2.setTextColor(color_2);
				
				{
					// Strikes through the Current label when the app is neither installed nor
					// virtual. The flag is cleared otherwise so it does not stay on a view reused
					// for another row.
					int flags = tt2.getPaintFlags();
					if (data.isCurrent && !appInfo.appExistsOrIsVirtual()) {
						flags |= Paint.STRIKE_THRU_TEXT_FLAG;
					} else {
						flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
					}
					tt2.setPaintFlags(flags);
				}
				
				// The status icon is only set for real archives; the Current row and placeholders
				// get none.
				if (data.archiveEntry != null) {
					img2.setImageResource(MainActivity.getIconForArchiveEntry(appInfo, data.archiveEntry));
				} else {
					img2.setImageDrawable(null);					
				}

				// Shows the lock drawable when a header can be read from the data archive file;
				// rows without an archive show nothing.
				if (data.archiveEntry == null || ArmoredFileHeader.read(data.archiveEntry.getDataArchiveFile()) == null) {
					img3.setImageDrawable(null);
				} else {
					img3.setImageResource(R.drawable.lock);					
				}

				return v;
			}
		};

		list.setAdapter(theAdapter);

	}

	/**
	 * Reads the archive's properties, then applies the same fallback as the overload below.
	 */
	public static String getGuiLabelForArchive(
			final BackupArchives.ArchiveEntry archiveEntry) {
		final Properties archiveProps = BackupArchives
				.getPropertiesForArchive(archiveEntry);
		return getGuiLabelForArchive(archiveProps);
	}

	/**
	 * Returns the saved app_gui_label, or "?" when the properties or that key are missing.
	 */
	public static String getGuiLabelForArchive(final Properties archiveProps) {
		String guiLabel = null;
		if (archiveProps != null) {
			guiLabel = (String) archiveProps.get("app_gui_label");
		}
		if (guiLabel == null) {
			guiLabel = "?";
		}
		return guiLabel;
	}


	/**
	 * Shown when PackageTools cannot locate the system app's APK.
	 */
	public static void show_cannot_remove_system_app_error(final Context context) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.cannot_remove_system_app);
		builder.setMessage(R.string.failed_to_locate_apk_file);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
	
	/**
	 * Shown for packages in forbiddenSystemPackages; the message includes this app's name.
	 */
	public static void show_cannot_remove_system_app_for_security_reasons_error(final Context context) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.cannot_remove_system_app);
		builder.setMessage(context.getString(R.string.for_security_reasons_app_X_will_not_remove_this_package,
				context.getString(R.string.app_name)));
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	/**
	 * Steps: refuse forbidden packages, locate the APK (error dialog if none is found), then ask
	 * for confirmation, showing the APK path. Only Yes starts the background task. The
	 * onOperationComplete parameter hides the field of the same name; displayAll passes the
	 * uninstall refresh here.
	 */
	private void uninstallSystemApp(final MyAppInfo appInfo,
			final Runnable onOperationComplete, final NotifChannel_inApp notifChannel) {
		if (forbiddenSystemPackages.contains(appInfo.packageName)) {
			show_cannot_remove_system_app_for_security_reasons_error(getContext());
			return;
		}
		final String apkFile = PackageTools.locate(appInfo);
		if (apkFile == null) {
			show_cannot_remove_system_app_error(getContext());
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.warning);
		builder.setMessage(
				getContext().getString(R.string.this_will_remove_the_system_package_X,
						apkFile)
			+ "\n\n" + getContext().getString(R.string.some_system_packages_are_needed) + "\n\n" 
			+ getContext().getString(R.string.do_you_want_to_remove_it));
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						final Handler mHandler = new Handler();

						// runTask returns false when it does not start the task, and the user then
						// gets a notification message instead.
						final boolean started = new TestService(mHandler).runTask(new TaskRunnable() {
							@Override
							public void run() {
								// Inside the TaskRunnable, this.notifChannel and this.mHandler are
								// that object's own fields, not the parameter and the local of the
								// same names.
								this.notifChannel.notify_startProgress(
										getContext().getString(R.string.uninstalling_X, appInfo.appGuiLabel), -1, null, getContext());

								LowLevel.doUninstallSystemApp(appInfo, apkFile);

								this.notifChannel.notify_closeProgress();

								this.notifChannel.notify_finish(getContext().getString(R.string.uninstall_complete_for_X,
										appInfo.appGuiLabel), null);

								// Posts the completion callback through the task's own handler
								// once the uninstall and notifications are done.
								this.mHandler.post(onOperationComplete);
							}
						});
						if (!started) {
							notifChannel.notify_message(getContext().getString(R.string.an_operation_is_already_in_progress));
						}
					}
				});
		builder.setNegativeButton(R.string.no, null);
		builder.show();

	}

	/**
	 * Errors while listing processes are logged and runningProcs stays null, and that null is
	 * passed to getRunningPid_forApp as is. Nothing is killed when no pid comes back.
	 */
	private static void killIfRunning(final MyAppInfo appInfo) {
		Map<String, Integer> runningProcs = null ;
		try {
			runningProcs = Processes.listRunningProcesses();
		} catch (Throwable e) {
			Log.e(Processes.class.toString(),
					"Exception while enumerating processes", e);
		}

		final Integer pid = Processes.getRunningPid_forApp(
				runningProcs,
				appInfo);
		if (pid != null) {
			Processes.killProc(pid);
		}
	}

}
