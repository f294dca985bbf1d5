/*
 * Lets the user pick a recovery backup found on the device's storage, then the apps to restore
 * from it. onCreate closes the screen unless MainActivity is initialized; otherwise loadBackups
 * scans the CWM and TWRP folders, sorts what it finds newest first and lists it, passing item
 * clicks to RestoreItemClickListener. access$2200 swaps in the app-selection screen and sets
 * restoreButton. While restoreButton is non-null, the back key and menu handlers return to the
 * backup list through loadBackups. The static helpers mount and unmount images through su, expand
 * split TWRP archives and start the restore task in the background.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class AppLabelResolver extends Activity {
	static final String TAG = AppLabelResolver.class.getName();

	/**
	 * Non-null only while the app-selection screen is shown: access$2200 sets it and loadBackups
	 * clears it. The back key, up arrow and menu check it to choose between returning to the
	 * backup list and leaving.
	 */
	Button restoreButton;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!MainActivity.isInitialized()) {
			finish();
		} else {
			loadBackups();
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the app screen, a first back press (not a key repeat) rebuilds the backup list
		// instead of closing the activity; anywhere else the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0 && restoreButton != null) {
			loadBackups();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		ThemeUtils.enableHomeButton(this);
		// Before Honeycomb no menu is shown, and access$2200 keeps the on-screen restore button
		// visible instead.
		if (!AppEntry.isHoneycombOrLater()) return false;

		// The up arrow and the restore item appear only on the app screen, so item 0 can't be
		// picked while restoreButton is null.
		ActionBarCompat.setDisplayHomeAsUpEnabled(restoreButton != null, this);

		MenuItem item0 = menu.add(0, 0, 0, R.string.menu_restore_backup_title)
				.setIcon(R.drawable.ic_media_play);

		item0.setVisible(restoreButton != null);

		ActionBarCompat.MenuItem_setShowAsAction_always(item0);

		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case 0:
				// Reuses the restore button's click listener, so the menu item and the button run
				// the same restore.
				restoreButton.performClick();
				return true;
		}

		if (itemId == ThemeUtils.homeButtonId) {
			// From the backup list, home closes this activity and brings the main one back; from
			// the app list it rebuilds the backup list.
			if (restoreButton == null) {
				finish();
				ActivityNavigator.restartMainActivity(this);
			} else {
				loadBackups();
			}

			return true;
		}
		return false;
	}

	enum RecoveryType { CWM, TWRP }

	private void loadBackups() {
		// Clearing this first and refreshing the menu hides the restore item and up arrow before
		// the list is rebuilt.
		restoreButton = null;
		if (AppEntry.isHoneycombOrLater()) {
			ActionBarCompat.invalidateOptionsMenu(this);
		}

		ArrayList<File> cwmDirs = findBackupDirs("clockworkmod/backup");
		ArrayList<File> twrpDirs = findBackupDirs("TWRP/BACKUPS");

		// Neither folder exists on any storage root: the dialog names both paths and its button
		// closes the activity.
		if (cwmDirs.isEmpty() && twrpDirs.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error_title);
			builder.setMessage(getString(R.string.cwm_no_backups_found_1, "clockworkmod/backup")
					+ "\n\n"
					+ getString(R.string.twrp_no_backups_found_1, "TWRP/BACKUPS"));
			builder.setNeutralButton(R.string.ok, new FinishActivityClickListener(this));
			builder.show();
			return;
		}

		final ArrayList<BackupItem> backups = new ArrayList<BackupItem>();

		for (File dir : cwmDirs) {
			// CWM keeps each backup as a direct entry of its backup folder.
			for (String name : ShellUtils.listFiles(dir, false)) {
				backups.add(new BackupItem(RecoveryType.CWM, dir, name));
			}
		}

		// TWRP nests one more level, so each name is the first-level folder plus the entry: folder
		// abc holding backup x gives name abc/x under dir.
		for (File dir : twrpDirs) {
			for (String name : ShellUtils.listFiles(dir, false)) {
				final File dir2 = new File(dir, name);
				for (String name2 : ShellUtils.listFiles(dir2, false)) {
					backups.add(new BackupItem(RecoveryType.TWRP, dir, dir2.getName() + '/' + name2));
				}
			}
		}

		// The folders exist but hold no entries.
		if (backups.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error_title);
			builder.setMessage(getString(R.string.cwm_no_backups_found_3) + '\n' + '\n'
					+ getString(R.string.twrp_no_backups_found_3));
			builder.setNeutralButton(R.string.ok, new FinishOnClickListener(this));
			builder.show();
			return;
		}

		setContentView(R.layout.restore_select);

		final ListView listView = (ListView) findViewById(R.id.restore_list_view);
		// The newest backup comes first. Backups with equal modification times keep the order in
		// which they were found.
		final Map<BackupItem, Long> times = new HashMap<BackupItem, Long>();
		for (BackupItem backup : backups) {
			times.put(backup, new File(backup.dir, backup.name).lastModified());
		}
		final ArrayList<BackupItem> sortedBackups = new ArrayList<BackupItem>(backups);
		Collections.sort(sortedBackups, new Comparator<BackupItem>() {
			@Override
			public int compare(BackupItem a, BackupItem b) {
				// Comparing b to a reverses the order: times 200 and 100 put the 200 item first.
				return times.get(b).compareTo(times.get(a));
			}
		});

		final RecoveryBackupAdapter adapter = new RecoveryBackupAdapter(this, this,
				R.layout.restore_select_item, new ArrayList<BackupItem>(sortedBackups));

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new RestoreItemClickListener(this, adapter));
	}

	final File mountImage(File tmpRoot, String tmpName, File image) {
		// The mount point is tmpName under tmpRoot and the image is loop-mounted read-only through
		// su. It returns the mount point when the command exits with 0 and null otherwise;
		// access$2000 unmounts it later.
		final File dir = new File(tmpRoot, tmpName);
		ShellUtils.makeDirectory(dir.getAbsolutePath());

		{
			final ShellCommand cmd = new ShellCommand(
					MainActivity.suPath + " mount -o loop,ro "
							+ shellQuote(image.getAbsolutePath())
							+ ' ' + shellQuote(dir.getAbsolutePath()));
			if (cmd.delegate.execute() == 0) {
				return dir;
			}
		}
		return null;
	}

	// Wraps a path in single quotes so the shell takes it literally.
	private static String shellQuote(String path) {
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens the run:
		// a'b becomes 'a'\''b'.
		return "'" + path.replace("'", "'\\''") + "'";
	}

	/**
	 * Gives the shell text to append after a read: nothing for UNCOMPRESSED, and a pipe through
	 * gunzip for COMPRESSED. Any other mode throws.
	 */
	static String access$700(int mode) {
		switch (mode) {
			case GzipMode.UNCOMPRESSED:
				return "";
			case GzipMode.COMPRESSED:
				return " | " + MainActivity.suPath + " gunzip";
			default:
				throw new RuntimeException();
		}
	}

	// A TWRP archive split into parts (.win000, .win001, ...) yields all its parts in order.
	static ArrayList<File> access$1200(File file) {
		final String name = file.getName();
		final ArrayList<File> files = new ArrayList<File>();
		if (!name.endsWith(".win000")) {
			files.add(file);
			return files;
		}

		// The prefix drops the three digits. i + 1000 with its first digit cut gives a zero-padded
		// counter, so i = 0 gives 000 and i = 7 gives 007.
		final String prefix = name.substring(0, name.length() - 3);
		int i = 0;
		while (true) {
			final String suffix = Integer.toString(i + 1000).substring(1);
			final File part = new File(file.getParentFile(), prefix + suffix);
			// Stops at the first missing part: with .win000 and .win001 present and .win002
			// absent, two files come back. If .win000 itself is not a file, the list is empty.
			if (!part.isFile()) {
				return files;
			}
			files.add(part);
			i++;
		}
	}

	public static AppEntry getOrCreateAppInfo(String packageName, Context context) {
		AppEntry appInfo = AppEntry.findByPackage(packageName);
		if (appInfo == null) {
			// A package with no known entry gets a fresh one whose name and label are the package
			// name, so it can still be sorted and shown.
			appInfo = new AppEntry(packageName, false, context.getPackageManager());
			appInfo.name = appInfo.label = appInfo.packageName;
		}

		return appInfo;
	}

	public static void ensureDirectory(String dir) {
		// After one direct attempt, walks up from dir and collects each missing path with
		// addFirst, until a path exists or no slash remains. It then creates them outermost first:
		// for /a/b/c with only /a present, that is /a/b, then /a/b/c.
		ShellUtils.makeDirectory(dir);
		final LinkedList<String> list = new LinkedList<String>();
		while (!ShellUtils.pathExists(dir)) {
			list.addFirst(dir);
			final int i = dir.lastIndexOf('/');
			if (i == -1) break;
			dir = dir.substring(0, i);
		}

		for (String dir2 : list) {
			ShellUtils.makeDirectory(dir2);
		}
	}

	static void access$2000(AppLabelResolver activity, File mountPoint) {
		// A null mount point means nothing was mounted; the umount exit code is not checked.
		if (mountPoint != null) {
			{
				new ShellCommand(MainActivity.suPath + " umount " + shellQuote(mountPoint.getAbsolutePath()))
						.delegate.execute();
			}
		}
	}

	static void access$2100(AppLabelResolver activity, ArrayList packages, Map appFiles,
			boolean withData, boolean withApk, BackupTarget target) {
		// new Handler() binds to the calling thread's Looper, such as the UI thread's, and posts
		// run there.
		final Handler handler = new Handler();
		final DialogProgressDisplay messenger = new DialogProgressDisplay(activity);
		final ProgressController progress = new ProgressController(handler, activity.getApplication());
		// When start returns false the restore does not run, and an operation-in-progress toast is
		// posted instead.
		if (!BackgroundTaskService.start(new RestoreTask2(activity, packages, target, withData, withApk, appFiles),
				progress, progress.handler, progress.context, progress.cancelable)) {
			final String message = activity.getString(R.string.operation_in_progress);
			messenger.handler.post(new ShowToastTask(messenger, message));
		}
	}

	static void access$2200(AppLabelResolver activity, BackupTarget target, ArrayList<String> packages, Map appFiles) {
		activity.setContentView(R.layout.restore_apps);

		final ListView listView = (ListView) activity.findViewById(R.id.restore_apps_list);
		final Button selectMissingButton = (Button) activity.findViewById(R.id.select_missing_button);
		final Button selectAllButton = (Button) activity.findViewById(R.id.select_all_button);
		final Button selectNoneButton = (Button) activity.findViewById(R.id.select_none_button);
		activity.restoreButton = (Button) activity.findViewById(R.id.restore_button);
		final RadioButton appOnlyRadio = (RadioButton) activity.findViewById(R.id.restore_app_only_radio);
		final RadioButton dataOnlyRadio = (RadioButton) activity.findViewById(R.id.restore_data_only_radio);
		final RadioButton appAndDataRadio = (RadioButton) activity.findViewById(R.id.restore_app_and_data_radio);

		// 8 and 0 are View.GONE and View.VISIBLE. From Honeycomb on, the action-bar item stands in
		// for the button, and the menu is refreshed so that item shows now that restoreButton is
		// set.
		activity.restoreButton.setVisibility(AppEntry.isHoneycombOrLater() ? 8 : 0);
		if (AppEntry.isHoneycombOrLater()) {
			ActionBarCompat.invalidateOptionsMenu(activity);
		}

		final ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
		for (String packageName : packages) {
			apps.add(getOrCreateAppInfo(packageName, activity));
		}
		Collections.sort(apps, new NameComparator());

		// The adapter, the three select buttons and the restore listener all share this one
		// selection set; they change it and the adapter redraws from it.
		final HashSet selected = new HashSet();
		final ItemListAdapter adapter = new ItemListAdapter(activity, activity,
				R.layout.restore_apps_item, apps, appFiles, selected);

		listView.setAdapter(adapter);
		selectMissingButton.setOnClickListener(new SelectAllClickListener(activity, selected, apps, appFiles, adapter));
		selectAllButton.setOnClickListener(new SelectAllListener(activity, apps, selected, adapter));
		selectNoneButton.setOnClickListener(new DeselectAllListener(activity, selected, adapter));
		activity.restoreButton.setOnClickListener(new RestoreSelectedClickListener(activity, appOnlyRadio, dataOnlyRadio,
				appAndDataRadio, apps, selected, appFiles, target));
	}

	static boolean access$2400(String name) {
		// True only for the first part of a split TWRP archive, the case access$1200 expands.
		return name.endsWith(".win000");
	}

	/**
	 * slot and the files are fixed at creation; sizeBytes, compressed and encrypted are left for
	 * later assignment.
	 */
	static final class BackupTarget {
		public final int slot;
		private File parentDir, outputFile;
		public final File imageFile;
		public int sizeBytes;
		public boolean compressed, encrypted;

		public BackupTarget(int slot, File parentDir, File imageFile, File outputFile) {
			super();
			this.slot = slot;
			this.parentDir = parentDir;
			this.imageFile = imageFile;
			this.outputFile = outputFile;
		}
	}

	/**
	 * One found backup: dir is the root backup folder and name is the path below it, so new
	 * File(dir, name) is the backup itself.
	 */
	static final class BackupItem {
		public final RecoveryType type;
		public final File dir;
		public final String name;

		public BackupItem(RecoveryType type, File dir, String name) {
			this.type = type;
			this.dir = dir;
			this.name = name;
		}
	}

	/**
	 * Field positions within a CWM dedup record, by format version. Version 2 inserts three fields
	 * at 4 to 6 and shifts path, blob and data start from 4, 5 and 6 to 7, 8 and 9. linkIndex
	 * equals blobIndex in both versions, and any other version throws.
	 */
	static final class DedupFormat {
		public final int pathIndex, blobIndex, linkIndex;
		private int offsetA = -1, offsetB = -1, offsetC = -1,
				headerA = 0, headerB = 1, headerC = 2, headerD = 3,
				dataOffset;

		public DedupFormat() {
			// With no version given, format 1 is assumed.
			this(1);
		}

		public DedupFormat(int version) {
			switch (version) {
				case 1:
					pathIndex = 4;
					blobIndex = 5;
					dataOffset = 6;
					break;
				case 2:
					offsetA = 4;
					offsetB = 5;
					offsetC = 6;
					pathIndex = 7;
					blobIndex = 8;
					dataOffset = 9;
					break;
				default:
					throw new RuntimeException("CWM6 dedup file version " + version + " is not supported yet.");
			}

			linkIndex = blobIndex;
		}
	}

	/**
	 * Int constants for read modes; access$700 turns each one into its shell suffix.
	 */
	static final class GzipMode {
		public static final int UNCOMPRESSED = 1, COMPRESSED = 2;

		private static final int[] MODES = {
				UNCOMPRESSED, COMPRESSED
		};

		public static int[] values() {
			// Returns a copy so callers can't change the shared array.
			return MODES.clone();
		}

		protected GzipMode() {/**/}
	}


	static final class ProgressStage {
		// How the data of a backup is read: from the mounted image, from a yaffs2 image, from a
		// CWM dedup list, from a CWM tar archive, or from a TWRP archive.
		public static final int
				FIND = 1,
				SELECTED = 2,
				LIST_FILE = 3,
				ARCHIVE = 4,
				ARCHIVE_COMPRESSED = 5;

		private static final int[] STAGES = {
				FIND, SELECTED, LIST_FILE,
				ARCHIVE, ARCHIVE_COMPRESSED
		};

		protected ProgressStage() {/**/}
	}

	static final String CWM_DIR = StoragePaths.dataDirectoryRelative, TWRP_DIR = StoragePaths.dataPathRelative,
			CWM_LABEL = StoragePaths.appRootRelative, TWRP_LABEL = StoragePaths.dbDataDatabasesRelative,
			DEFAULT_DIR = StoragePaths.dbDataSharedPrefsRelative;

	public static void sortByName(ArrayList<AppEntry> apps) {
		Collections.sort(apps, new NameComparator());
	}

	/**
	 * Tries the SD card, external storage, eMMC and media root in that order. It skips null roots
	 * and keeps those where prefix exists, so the result can be empty.
	 */
	private static ArrayList<File> findBackupDirs(String prefix) {
		final ArrayList<File> dirs = new ArrayList<File>();
		for (File f : new File[] { StorageUtils.findSdCardMount(), StorageUtils.getMountedExternalStorage(),
                StorageUtils.getEmmcMount(),
                new File(StoragePaths.mediaRoot) }) {
			f = f != null ? new File(f, prefix) : null;
			if (f != null && ShellUtils.fileExists(f)) dirs.add(f);
		}
		return dirs;
	}

}
