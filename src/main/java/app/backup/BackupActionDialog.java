/*
 * Builds and runs a per-app action menu. setupActions reads the app's package info, install
 * location, market database, profiles and data-link state to decide which numbered actions to
 * offer, groups them into four sections and hands them to a list. That list's listener routes a
 * chosen number into onActionSelected. onActionSelected switches on the number and either acts at
 * once (stopping the process, opening system settings, moving data) or opens a further dialog or
 * background task. Every number a menu item carries needs a matching case there, because an
 * unknown number throws. Sharing a backup goes from showSizeDialog, which lists ShareOption rows
 * with their sizes already computed, to shareBackup, which either zips the collected files into a
 * dated archive in a self-pruning download directory or sends them as separate streams.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Dialog that hosts the action list for one app entry. The constructor assigns both fields before
 * calling show(), so onCreate finds them set.
 */
public final class BackupActionDialog extends Dialog
{
	/**
	 * Log tag, used when the application-details screen fails to open.
	 */
	static final String TAG = BackupActionDialog.class.getName();

	private final AppEntry appInfo;
	private final Activity activity;

	/**
	 * One row of the share-size dialog. ArrayAdapter displays a row through its toString, and the
	 * click listener reads includeExternal and asArchive back from the chosen row.
	 */
	static final class ShareOption
	{
		private final Context context;
		public final boolean includeExternal;
		public final boolean asArchive;
		private final String sizeText;

		public ShareOption(boolean includeExternal, boolean asArchive, long totalSize, Context context)
		{
			this.context = context;
			this.includeExternal = includeExternal;
			this.asArchive = asArchive;
			// The size is formatted once here, and toString reuses the stored text.
			sizeText = FileSizeFormatter.formatSize(totalSize, true);
		}

		@Override
		public final String toString()
		{
			String type = context.getString(asArchive ? R.string.file_tar : R.string.file_tar_gz);
			String where = context.getString(includeExternal ? R.string.xdata_with_external_data : R.string.xdata_without_external_data);
			// The row reads as the data scope, then the file type in parentheses, then the size
			// after a bar.
			return where + " (" + type + ") | " + sizeText;
		}
	}

	public BackupActionDialog(AppEntry appInfo, Activity activity)
	{
		super(activity);

		this.appInfo = appInfo;
		this.activity = activity;

		// show() comes last because onCreate, which it triggers, reads appInfo and activity.
		show();
	}

	/**
	 * Adds up getLength() over the list. An empty list gives 0.
	 */
	private static long sumSizes(List<StorageFile> files)
	{
		long total = 0;
		for (StorageFile file : files) total += file.getLength();
		return total;
	}

	/**
	 * Makes sure the download directory exists and deletes anything in it last modified 24 hours
	 * ago or more (1000*60*60*24 = 86,400,000 ms) before returning it. For example, a 25-hour-old
	 * archive is removed and a 23-hour-old one is kept.
	 */
	public static File getDownloadDir()
	{
		File downloadDir = new File(StorageUtils.getExternalStorageFile(), "Android/data/" + AppContext.packageName + "/files/Download");
		downloadDir.mkdirs();
		long now = System.currentTimeMillis();
		// listFiles returns null when the directory can't be listed, and the pruning loop is then
		// skipped.
		File[] files = downloadDir.listFiles();
		if (files != null) for (File file : files)
		{
			if (now - file.lastModified() >= 1000 * 60 * 60 * 24)
				file.delete();
		}
		return downloadDir;
	}

	/**
	 * Lists the files that make up one backup, in order. The properties file comes first, and only
	 * if it is readable. The main backup file is always included. With includeExternalData, the
	 * apk and odex files follow when they are found. This order is the zip entry order and the
	 * stream order used by shareBackup. Example: readable properties, an apk and no odex, with
	 * external data, gives three entries.
	 */
	public static ArrayList<StorageFile> collectEntries(AppEntry appInfo, ArchiveCache.ArchiveEntry backupRecord, boolean includeExternalData)
	{
		ArrayList<StorageFile> entries = new ArrayList<StorageFile>();
		StorageFile propertiesFile = backupRecord.getPropertiesFile(false);
		if (propertiesFile.isReadable()) entries.add(propertiesFile);
		entries.add(backupRecord.getFile(false));
		if (includeExternalData)
		{
			StorageFile apkFile = ArchiveCache.getApkFile(appInfo.packageName, backupRecord);
			if (apkFile != null) entries.add(apkFile);
			StorageFile odexFile = ArchiveCache.getOdexFile(appInfo.packageName, backupRecord);
			if (odexFile != null) entries.add(odexFile);
		}
		return entries;
	}

	/**
	 * The action number comes from the second argument of each ActionItem built in setupActions.
	 * dismissWrapper closes the host dialog, and several cases call it before opening their
	 * follow-up UI. refresher is only passed on to the move installs.
	 */
	static void onActionSelected(AppEntry appInfo, int action, Runnable dismissWrapper, Activity activity, Handler handler, String extDirStr, File dataDir, File hardDataDir, Runnable refresher)
	{
		switch (action)
		{
			case 0:
			{
				int killResult = ProcessManager.killApp(appInfo);
				String message;
				// killResult is a ProcessManager.RunState value (1 to 3).
				switch (killResult)

				{
					case 1:
						message = activity.getString(2131165988, appInfo.label);
						break;
					case 2:
						message = activity.getString(2131165989, appInfo.label);
						break;
					case 3:
						message = activity.getString(2131165990, appInfo.label);
						break;
					default:
						// Any result outside the three RunState values ends in an exception rather
						// than a toast.
						throw new RuntimeException();
				}
				ToastHelper.showToast(message, 1);
				return;
			}
			case 1:
			{
				// Starts UninstallTask in the background service. If the service refuses to start
				// it, the failure toast is posted through the display's handler.
				DialogProgressDisplay toaster = new DialogProgressDisplay(activity.getApplicationContext());
				ProgressController progress = new ProgressController(handler, activity.getApplicationContext());
				if (!BackgroundTaskService.start(new UninstallTask(activity, appInfo), progress, progress.handler, progress.context, progress.cancelable))
				{
					String message = activity.getString(2131165318);
					toaster.handler.post(new ShowToastTask(toaster, message));
				}
				return;
			}
			case 2:
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				int stoppedState = ProcessManager.RunState.KILLED;
				DialogProgressDisplay toaster = new DialogProgressDisplay(activity.getApplicationContext());
				ProgressController progress = new ProgressController(handler, activity.getApplicationContext());
				// Same start-or-toast pattern as case 1, with a PrepareRunnable that carries the
				// default preferences, the dismiss runnable and the constant 2.
				if (!BackgroundTaskService.start(new PrepareRunnable(activity, appInfo, prefs, dismissWrapper, 2), progress, progress.handler, progress.context, progress.cancelable))
				{
					String message = activity.getString(2131165318);
					toaster.handler.post(new ShowToastTask(toaster, message));
				}
				return;
			}
			case 3:
				showLocationDialog(appInfo, activity);
				return;
			case 4:
			{
				// Licence gate, the same as refused(): without an initialized licence it vibrates
				// for 50 ms, shows a toast and does nothing else.
				if (!LicenseChecker.isInitialized())
				{
					((Vibrator) activity.getSystemService("vibrator")).vibrate(50L);
					ToastHelper.showToast(ToastHelper.appContext.getString(2131165600), 0);
					return;
				}
				SortedMap<Long, ArchiveCache.ArchiveEntry> backups = ArchiveCache.getArchives(appInfo.packageName);
				// This check must come first, because lastKey() throws NoSuchElementException on
				// an empty map.
				if (backups.isEmpty())
				{
					ToastHelper.showToast(ToastHelper.appContext.getString(2131165885), 0);
					return;
				}
				// Shares the entry under the largest key of the sorted map. For keys 100 and 250,
				// the entry for 250 is used.
				showSizeDialog(appInfo, backups.get(Long.valueOf(backups.lastKey().longValue())), activity);
				return;
			}
			case 5:
				// Closes this dialog before the add-backup dialog opens in its place.
				dismissWrapper.run();
				new AddBackupDialog(appInfo, activity);
				return;
			case 6:
				ApkActions.archive(appInfo, activity);
				return;
			case 7:
				ApkActions.saveApk(appInfo, activity);
				return;
			case 8:
			{
				int sdkVersion = AppContext.sdkVersion;
				Intent intent = new Intent();
				// API 9 and later use the settings action with a package: URI. Older versions name
				// the InstalledAppDetails activity directly and pass the package under an extra
				// whose key depends on the version: "pkg" on 8, and the long key below that (for
				// example on 7).
				if (sdkVersion >= 9)
				{
					intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
					intent.setData(Uri.fromParts("package", appInfo.packageName, null));
				}
				else
				{
					intent.setAction("android.intent.action.VIEW");
					intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
					intent.putExtra(sdkVersion == 8 ? "pkg" : "com.android.settings.ApplicationPkgName", appInfo.packageName);
				}
				// A missing target activity throws here. Any Throwable is caught, logged under TAG
				// and reported with a toast.
				try
				{
					activity.startActivity(intent);
					return;
				}
				catch (Throwable t)
				{
					Log.e(TAG, "Failed to start the application details activity.", t);
					ToastHelper.showToast(ToastHelper.appContext.getString(2131166033), 0);
					return;
				}
			}
			case 9:
				// Cases 9, 10, 15, 16 and 17 share this licence gate. Case 10 shows a different
				// message.
				if (!LicenseChecker.isInitialized())
				{
					((Vibrator) activity.getSystemService("vibrator")).vibrate(50L);
					ToastHelper.showToast(ToastHelper.appContext.getString(2131165600), 0);
					return;
				}
				dismissWrapper.run();
				AddonInstaller.scheduleTaskWithContext(appInfo, handler, activity);
				return;
			case 10:
				if (!LicenseChecker.isInitialized())
				{
					((Vibrator) activity.getSystemService("vibrator")).vibrate(50L);
					ToastHelper.showToast(ToastHelper.appContext.getString(2131165548), 0);
					return;
				}
				dismissWrapper.run();
				AddonInstaller.launchOptionTask(appInfo, handler, activity);
				return;
			case 11:
				dismissWrapper.run();
				AddonInstaller.installWithRetry(appInfo, false, refresher, handler, activity);
				return;
			case 12:
				// Before Marshmallow, the entries under /mnt/asec/ are counted. When there are
				// exactly 123, a toast reports that number and no move starts. A null listing
				// skips the check.
				if (!AppEntry.isMarshmallowOrLater())
				{
					File[] asecFiles = new File("/mnt/asec/").listFiles();
					if (asecFiles != null && asecFiles.length == 123)
					{
						ToastHelper.showToast(activity.getString(2131165557, Integer.toString(123)), 1);
						return;
					}
				}
				dismissWrapper.run();
				// Case 11 passes false and case 12 passes true to the same installer call.
				AddonInstaller.installWithRetry(appInfo, true, refresher, handler, activity);
				return;
			case 13:
				// setupActions only offers action 13 when a link target was found, so hardDataDir
				// is non-null here. On success the data is moved from that target back to dataDir.
				if (!moveBackupFile(appInfo, hardDataDir, dataDir))
				{
					ToastHelper.showToast(activity.getString(2131165843), 1);
					return;
				}
				ToastHelper.showToast(activity.getString(2131165847), 1);
				dismissWrapper.run();
				return;
			case 14:
			{
				// If a usable directory already exists, the callback runs at once with it.
				// Otherwise a confirmation dialog shows the proposed path, and its positive button
				// hands that path to the same callback.
				ResultCallback<String> callback = new VerifyCallback(appInfo, dataDir, extDirStr, activity, dismissWrapper);
				String writableDir = BackupOps.findData2SdDirectory(extDirStr);
				if (writableDir != null)
				{
					callback.onResult(writableDir);
					return;
				}
				String targetDir = BackupOps.getData2SdPath(extDirStr);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(2131165849);
				builder.setMessage(activity.getString(2131165850, targetDir));
				builder.setPositiveButton(2131165230, new ConfirmClickListener3(targetDir, callback));
				builder.setNegativeButton(2131165231, new CancelClickListener());
				builder.show();
				return;
			}
			case 15:
				if (!LicenseChecker.isInitialized())
				{
					((Vibrator) activity.getSystemService("vibrator")).vibrate(50L);
					ToastHelper.showToast(ToastHelper.appContext.getString(2131165600), 0);
					return;
				}
				dismissWrapper.run();
				AddonInstaller.runWithActivity(appInfo, handler, activity);
				return;
			case 16:
				if (!LicenseChecker.isInitialized())
				{
					((Vibrator) activity.getSystemService("vibrator")).vibrate(50L);
					ToastHelper.showToast(ToastHelper.appContext.getString(2131165600), 0);
					return;
				}
				dismissWrapper.run();
				AddonInstaller.launchUpdateTask(appInfo, handler, activity);
				return;
			case 17:
				if (!LicenseChecker.isInitialized())
				{
					((Vibrator) activity.getSystemService("vibrator")).vibrate(50L);
					ToastHelper.showToast(ToastHelper.appContext.getString(2131165600), 0);
					return;
				}
				dismissWrapper.run();
				AddonInstaller.launchSimpleTask(appInfo, handler, activity);

				return;
			case 18:
				// Save and reset are offered exclusively of each other, depending on whether
				// profiles exist for the package.
				ProfileManager.confirmSaveToProfile(appInfo, dismissWrapper, activity);
				return;
			case 19:
				ProfileManager.confirmResetProfiles(appInfo, dismissWrapper, activity);
				return;
			case 20:
			{
				// Uninstall confirmation whose message joins three strings with blank lines
				// between them. The negative button has no listener, so it only dismisses the
				// dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.app_uninstall);
				builder.setMessage(activity.getString(2131165660) + "\n\n"
						+ activity.getString(2131165661, "Jordan Sample") + "\n\n" + activity.getString(2131165446));
				builder.setPositiveButton(2131165336, new UninstallConfirmListener(appInfo, activity));
				builder.setNegativeButton(2131165473, null);
				builder.show();
				return;
			}
			case 21:
				dismissWrapper.run();
				// Closes this dialog, then opens the SQL executor for the app.
				new SqlExecutor(appInfo, activity);
				return;
			default:
				throw new RuntimeException();
		}
	}

	/**
	 * Marks each label item as selected when the app already has that label. The marking happens
	 * before the adapter and picker are built from the same list.
	 */
	static void showLocationDialog(AppEntry appInfo, Activity activity)
	{
		ArrayList<BackupItem> items = new ArrayList<BackupItem>();
		LabelStore.fillLabels(items, activity);
		for (BackupItem item : items) item.selected = LabelStore.hasLabel(item, appInfo.packageName, activity);

		BackupItemAdapter adapter = new BackupItemAdapter(activity, appInfo, items);
		ItemPickerDialog picker = new ItemPickerDialog(items, adapter, activity);
		picker.show();
	}

	/**
	 * Each allow flag decides whether one numbered action appears. Most flags require packageInfo,
	 * so an entry without it gets a much shorter menu.
	 */
	public static void setupActions(final AppEntry appInfo, final Runnable dismissWrapper, View linearView, final Activity activity)
	{
		Handler handler = new Handler();

		// Action 2 needs an installed, non-system app and an initialized licence.
		final boolean allowMarket = appInfo.packageInfo != null && !appInfo.isSystemApp() && LicenseChecker.isInitialized();

		final boolean allowInfo = appInfo.packageInfo != null;

		boolean allowRun = appInfo.packageInfo != null;

		boolean allowShare = appInfo.packageInfo != null;

		// Save-apk and archive are offered only when the entry is not restorable. Archive also
		// requires isEclairOrLater().
		boolean allowSaveApk = !appInfo.isRestorable();

		boolean allowArchive = !appInfo.isRestorable() && AppEntry.isEclairOrLater();

		// Enable/disable (action 15) needs the FLAG_UPDATED_SYSTEM_APP bit in the app's flags.
		boolean allowEnableDisable = appInfo.packageInfo != null && (appInfo.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;

		boolean allowUninstall = appInfo.packageInfo != null && appInfo.isSystemApp();

		// Add-backup is offered for installed apps, or for restorable entries that are not
		// selectable.
		boolean allowAddBackup = appInfo.installed || (appInfo.isRestorable() && !appInfo.isSelectable());

		boolean allowMarketUpdate = false;
		boolean allowMarketRemove = false;
		// Without a market database path, neither 9 nor 10 is offered. With one, an existing
		// record offers removal (10) and a missing record offers adding (9), the latter only if
		// installed.
		if (MarketDatabase.getDbPath() != null)
		{
			boolean isOnApk = MarketDatabase.getRecord(appInfo.packageName) != null;
			allowMarketUpdate = !isOnApk && appInfo.packageInfo != null;
			allowMarketRemove = isOnApk;
		}

		boolean allowOdexRemove = false;
		// Action 16 is for non-system apps whose first installed apk is present and not marked
		// selected.
		if (appInfo.packageInfo != null && !appInfo.isSystemApp())
		{
			ListMenu apkFile = appInfo.getInstalledApk(0);
			allowOdexRemove = apkFile != null && !apkFile.selected;
		}
		boolean oatDir = false;
		// Action 17 is for system apps whose installed apk has no odex file found beside it.
		if (appInfo.packageInfo != null && appInfo.isSystemApp())
		{
			ListMenu apkFile = appInfo.getInstalledApk(0);
			oatDir = apkFile != null && BackupOps.findOdexFile(apkFile.file.getAbsolutePath()) == null;
		}

		boolean allowMove = false;
		// Set when the apk already sits under /mnt/asec/ or on expanded storage. It also drives
		// the header's visibility below.
		final boolean[] moveToExternalStorageLocation = new boolean[] { false, };

		if (AppEntry.isMovableStorageApi() || StorageUtils.hasAdoptedStorage())
		{
			if (appInfo.packageInfo != null && !appInfo.isSystemApp())
			{
				ListMenu apkFile = appInfo.getInstalledApk(0);
				allowMove = apkFile != null && !apkFile.selected;
				if (allowMove)
				{
					String path = apkFile.file.getAbsolutePath();
					// Example: an apk path of /mnt/asec/pkg-1/pkg.apk sets this to true, so
					// allowMove becomes false and action 11 is offered instead of 12. The two move
					// actions never appear together.
					moveToExternalStorageLocation[0] = path.startsWith("/mnt/asec/") || AppEntry.isOnExpandStorage(path);
					allowMove = !moveToExternalStorageLocation[0];
				}
			}
		}
		boolean allowProfileClear = false;
		boolean allowProfileSave = false;
		if (appInfo.packageInfo != null)
		{
			boolean hasProfiles = ProfileUtils.hasProfiles(appInfo.packageName);
			allowProfileClear = hasProfiles;
			allowProfileSave = !hasProfiles;
		}
		boolean allowApp2Sd = false;
		boolean allowSd2App = false;
		String extDirStr = null;
		File hardDataDir = null;
		File dataDir = null;
		// dataDir is built by plain string concatenation, so any separator must come from
		// dataPath. A link target found for it offers action 13; no target offers action 14. These
		// two are also exclusive.
		if (appInfo.packageInfo != null)
		{
			extDirStr = StorageUtils.getApps2SdPath();
			if (extDirStr != null)
			{
				dataDir = new File(StoragePaths.dataPath + appInfo.packageName);
				String linkedTo = ShellUtils.getLinkTarget(dataDir.getAbsolutePath());
				hardDataDir = linkedTo != null ? new File(linkedTo) : null;

				allowApp2Sd = hardDataDir == null;
				allowSd2App = hardDataDir != null;
			}
		}

		// Passed on as the refresher that the move installs (11 and 12) receive.
		DataSetNotifier dataSetNotifier = new DataSetNotifier(handler);

		TextView header = (TextView) linearView.findViewById(R.id.view_items_header);
		header.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// The header shows only on the movable-storage API and only when one of the move actions
		// is listed.
		header.setVisibility(AppEntry.isMovableStorageApi() && (allowMove || moveToExternalStorageLocation[0]) ? View.VISIBLE : View.GONE);

		ListView listView = (ListView) linearView.findViewById(R.id.view_items);

		AcceptAllFilter itemFilter = new AcceptAllFilter();

		// Carries every argument onActionSelected needs, so a tapped item only has to supply its
		// action number.
		ResultListener menuViewListener = new ResultListener(appInfo, dismissWrapper, activity, handler, extDirStr, dataDir, hardDataDir, dataSetNotifier);

		ArrayList<ListMenu.MenuItem2> items = new ArrayList<ListMenu.MenuItem2>();

		// The four sections are added even when none of their conditional children apply.
		ListMenu.SectionItem section1 = new ListMenu.SectionItem(activity.getString(R.string.favourite_actions));
		items.add(section1);
		if (allowRun)
		{
			// allowRun gates action 0, which stops the app's process.
			ListMenu.ActionItem subaction1 = new ListMenu.ActionItem(activity.getString(R.string.market), 0, 0);
			section1.children.add(subaction1);
		}
		if (allowMarket)
		{
			ListMenu.ActionItem subaction1 = new ListMenu.ActionItem(activity.getString(R.string.app_uninstall), 2, 0);
			section1.children.add(subaction1);
		}
		ListMenu.ActionItem subaction2 = new ListMenu.ActionItem(activity.getString(R.string.menu_labels), 3, 0);
		section1.children.add(subaction2);
		ListMenu.ActionItem subaction3 = new ListMenu.ActionItem(activity.getString(R.string.view_files), 4, 0);
		section1.children.add(subaction3);
		// Labels (3), files (4) and data browsing (21) are offered unconditionally.
		ListMenu.ActionItem subaction21 = new ListMenu.ActionItem(activity.getString(R.string.browse_data), 21, 0);
		section1.children.add(subaction21);
		if (allowInfo)
		{
			ListMenu.ActionItem subaction8 = new ListMenu.ActionItem(activity.getString(R.string.application_info), 8, 0);
			section1.children.add(subaction8);
		}

		ListMenu.SectionItem section2 = new ListMenu.SectionItem(activity.getString(R.string.delete) + " / " + activity.getString(R.string.archive_only));
		items.add(section2);
		if (allowArchive)
		{
			ListMenu.ActionItem subaction6 = new ListMenu.ActionItem(activity.getString(R.string.archive), 6, 0);
			section2.children.add(subaction6);
		}
		if (allowSaveApk)
		{
			ListMenu.ActionItem subaction7 = new ListMenu.ActionItem(activity.getString(R.string.save_apk) + " ...", 7, 0);
			section2.children.add(subaction7);
		}
		if (allowMarketUpdate)
		{
			ListMenu.ActionItem subaction9 = new ListMenu.ActionItem(activity.getString(R.string.add), 9, 0);
			section2.children.add(subaction9);
		}
		if (allowMarketRemove)
		{
			ListMenu.ActionItem subaction10 = new ListMenu.ActionItem(activity.getString(R.string.market_delete), 10, 0);
			section2.children.add(subaction10);
		}

		ListMenu.SectionItem section3 = new ListMenu.SectionItem(activity.getString(R.string.external_rights));
		items.add(section3);
		if (allowShare)
		{
			ListMenu.ActionItem subaction4 = new ListMenu.ActionItem(activity.getString(R.string.uninstall), 1, 0);
			section3.children.add(subaction4);
		}
		if (allowAddBackup)
		{
			ListMenu.ActionItem subaction5 = new ListMenu.ActionItem(activity.getString(R.string.add_backup) + " ...", 5, 0);
			section3.children.add(subaction5);
		}
		if (moveToExternalStorageLocation[0])
		{
			ListMenu.ActionItem subaction11 = new ListMenu.ActionItem(activity.getString(R.string.move_to_external), 11, 0);
			section3.children.add(subaction11);
		}
		if (allowMove)
		{
			ListMenu.ActionItem subaction12 = new ListMenu.ActionItem(activity.getString(AppEntry.isMarshmallowOrLater() ? R.string.move_to_internal : R.string.move_to_location), 12, 0);
			section3.children.add(subaction12);
		}
		if (allowSd2App)
		{
			ListMenu.ActionItem subaction13 = new ListMenu.ActionItem(activity.getString(R.string.app_to_sd_link), 13, 0);
			section3.children.add(subaction13);
		}
		if (allowApp2Sd)
		{
			ListMenu.ActionItem subaction14 = new ListMenu.ActionItem(activity.getString(R.string.sd_to_app_link), 14, 0);
			section3.children.add(subaction14);
		}
		if (allowProfileSave)
		{
			ListMenu.ActionItem subaction18 = new ListMenu.ActionItem(activity.getString(R.string.profile_save), 18, 0);
			section3.children.add(subaction18);
		}
		if (allowProfileClear)
		{
			ListMenu.ActionItem subaction19 = new ListMenu.ActionItem(activity.getString(R.string.profile_reset), 19, 0);
			section3.children.add(subaction19);
		}

		ListMenu.SectionItem section4 = new ListMenu.SectionItem(activity.getString(R.string.advanced));
		items.add(section4);
		if (allowEnableDisable)
		{
			ListMenu.ActionItem subaction15 = new ListMenu.ActionItem(activity.getString(R.string.app_disable), 15, 0);
			section4.children.add(subaction15);
		}
		if (allowOdexRemove)
		{
			ListMenu.ActionItem subaction16 = new ListMenu.ActionItem(activity.getString(R.string.odex_to_dalvik), 16, 0);
			section4.children.add(subaction16);
		}
		if (oatDir)
		{
			ListMenu.ActionItem subaction17 = new ListMenu.ActionItem(activity.getString(R.string.oat_remove), 17, 0);
			section4.children.add(subaction17);
		}
		if (allowUninstall)
		{
			ListMenu.ActionItem subaction20 = new ListMenu.ActionItem(activity.getString(R.string.app_uninstall), 20, 0);
			section4.children.add(subaction20);
		}

		// Binds the sectioned items to the list view. Every item passes the accept-all filter.
		ListMenu.setupList(listView, items, itemFilter, menuViewListener, activity);
	}

	/**
	 * Shares one backup, behind the same licence check as the actions list's share (case 4).
	 */
	static void show(AppEntry appInfo, ArchiveCache.ArchiveEntry backupRecord, Context context)
	{
		// refused returns false only when the licence is initialized, so the size dialog opens
		// only in that case.
		if (!refused(context))
			showSizeDialog(appInfo, backupRecord, context);
	}

	/** The licence refusal of the actions list's licensed entries (vibration and toast); true when it refused. */
	static boolean refused(Context context)
	{
		// With an initialized licence, refused returns at once with no side effects.
		if (LicenseChecker.isInitialized())
			return false;
		((Vibrator) context.getSystemService("vibrator")).vibrate(50L);
		ToastHelper.showToast(ToastHelper.appContext.getString(2131165600), 0);
		return true;
	}

	/**
	 * Offers two rows, or four when the apk file is readable. The order is: with external data as
	 * archive, without as archive, with external data as plain files, without as plain files.
	 * Example: properties 1 KB, backup 10 MB and apk 5 MB give about 10 MB for the internal rows
	 * and about 15 MB for the external rows.
	 */
	public static void showSizeDialog(AppEntry appInfo, ArchiveCache.ArchiveEntry backupRecord, Context context)
	{
		StorageFile tarGzFile = ArchiveCache.getApkFile(appInfo.packageName, backupRecord);
		boolean tarGzExists = tarGzFile != null && tarGzFile.isReadable();

		long sizeInternal = sumSizes(collectEntries(appInfo, backupRecord, false));

		Long sizeExternal = null;
		// sizeExternal stays null when there is no apk, and it is only unboxed by the ShareOption
		// rows that are added under the same condition.
		if (tarGzExists) sizeExternal = sumSizes(collectEntries(appInfo, backupRecord, true));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.size);

		ArrayList<ShareOption> options = new ArrayList<ShareOption>();
		if (tarGzExists) options.add(new ShareOption(true, true, sizeExternal, context));
		options.add(new ShareOption(false, true, sizeInternal, context));
		if (tarGzExists) options.add(new ShareOption(true, false, sizeExternal, context));
		options.add(new ShareOption(false, false, sizeInternal, context));

		ArrayAdapter<ShareOption> adapter = new ArrayAdapter<ShareOption>(context, android.R.layout.simple_dropdown_item_1line, options);

		// The listener gets this same options list, so the clicked index maps to the row that was
		// shown.
		builder.setAdapter(adapter, new ChoiceClickListener2(appInfo, backupRecord, options, context));
		builder.show();
	}

	/**
	 * Collects the files for the chosen scope and shares them through a SEND_MULTIPLE intent. They
	 * go either as one zip archive or as separate content URIs, and the MIME type differs between
	 * the two.
	 */
	static void shareBackup(AppEntry appInfo, ArchiveCache.ArchiveEntry backupRecord, ShareOption option, Context context)
	{
		ArrayList<StorageFile> entries = collectEntries(appInfo, backupRecord, option.includeExternal);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
		File archiveFile;
		if (option.asArchive)
		{
			File downloadDir = getDownloadDir();
			// The archive name is the package name, a dash, the formatted backup timestamp and a
			// .TiBkp extension.
			archiveFile = new File(downloadDir, appInfo.packageName + "-" + Utils.formatDate(backupRecord.timestamp) + ".TiBkp");
			try
			{
				ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archiveFile));
				try
				{
					for (StorageFile entry : entries)
					{
						// Entries are named by their file names. A duplicate name makes
						// putNextEntry throw a ZipException, which is handled as an IOException
						// below.
						zip.putNextEntry(new ZipEntry(entry.getName()));
						InputStream in = entry.openInputStream();
						try
						{
							ShellUtils.copyStream(in, zip);
						}
						finally
						{
							// Each input is closed even if copying fails, and the zip is closed in
							// the outer finally.
							in.close();
						}
						zip.closeEntry();
					}
				}
				finally
				{
					zip.close();
				}
			}
			catch (IOException e)
			{
				// On any IO failure nothing is shared. A partly written archive stays in the
				// download directory until pruning after a day.
				ToastHelper.showToast(context.getString(2131165573, archiveFile.getAbsolutePath()), 1);
				return;
			}
			uris.add(Uri.fromFile(archiveFile));
			intent.setType("application/vnd.titaniumbackup.archive");
		}
		else
		{
			archiveFile = null;
			// Without an archive, each file is shared through its own content URI.
			for (StorageFile entry : entries) uris.add(entry.getContentUri());
			intent.setType("application/octet-stream");
		}
		String label = ActivityNavigator.getAppLabel(appInfo, ArchiveCache.getDescriptor(backupRecord));
		// The subject and text both start with the app label taken from the backup's descriptor.
		// The text adds the package name, the data scope and the formatted backup time.
		intent.putExtra("android.intent.extra.SUBJECT", label + " - " + context.getString(AppContext.getAppIconRes()));
		intent.putExtra("android.intent.extra.TEXT", label + "\n(" + appInfo.packageName + ")\n"
				+ context.getString(option.includeExternal ? R.string.xdata_with_external_data : R.string.xdata_without_external_data)
				+ "\n" + DateTimeFormatter.formatDateTime(backupRecord.timestamp));
		intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
		// Archives go through MainActivity.startChooser together with the archive's file name.
		// Plain files use the standard chooser.
		if (archiveFile != null)
		{
			MainActivity.startChooser(intent, context.getString(R.string.size), archiveFile.getName(), context);
			return;
		}
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.size)));
	}

	/**
	 * Fails without touching anything when the source is larger than the free space under the data
	 * path. Equal sizes pass, for example 150 MB of data with 150 MB free. Otherwise it stops the
	 * app, removes the destination path and moves the source there.
	 */
	public static boolean moveBackupFile(final AppEntry appInfo, File sf, File destinationFile)
	{
		String source = sf.getAbsolutePath();
		String destination = destinationFile.getAbsolutePath();
		long freeSpace = BackupOps.getFreeSpace(StoragePaths.dataPath);
		long sourceSize = ShellUtils.getFileSize(source);
		if (sourceSize > freeSpace) return false;
		ProcessManager.killApp(appInfo);
		ShellUtils.removePaths(Arrays.asList(new String[] { destination }));
		ShellUtils.moveFile(source, destination);
		return true;
	}

	/**
	 * Checks free space under dataPath the same way, then stops the app, deletes
	 * dataPath/packageName and moves the source there. It finishes by calling createLink with the
	 * new path and the old one.
	 */
	public static boolean copyBackupToStorage(final AppEntry appInfo, String dataPath, File sf, String rootDst)
	{
		String source = sf.getAbsolutePath();
		String destination = dataPath + "/" + appInfo.packageName;
		long freeSpace = BackupOps.getFreeSpace(dataPath);
		long sourceSize = ShellUtils.getFileSize(source);
		if (sourceSize > freeSpace) return false;
		ProcessManager.killApp(appInfo);
		ShellUtils.deleteTree(destination);
		ShellUtils.moveFile(source, destination);
		ShellUtils.createLink(destination, source, false);
		return true;
	}

	/**
	 * Inflates the layout, titles the dialog with the versioned label and makes the expandable
	 * menu visible. It then builds the actions with a dismiss runnable that wraps this dialog.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.backup_action_dialog);
		setTitle(appInfo.getVersionedLabel());

		View linearView = findViewById(R.id.backup_action_container);
		(linearView.findViewById(R.id.expandable_menu_view)).setVisibility(View.VISIBLE);

		DismissRunnable2 dismissWrapper = new DismissRunnable2(this);

		setupActions(appInfo, dismissWrapper, linearView, activity);
	}
}
