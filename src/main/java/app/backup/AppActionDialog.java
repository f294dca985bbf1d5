/*
 * Shows one app's backup actions and backups in a dialog, and holds the static helpers that build
 * that screen. Creating the dialog displays it at once. onCreate then inflates the layout and
 * calls populateView with a runnable that dismisses the dialog. populateView reads the app's
 * archives from ArchiveCache and counts protected and regular backups against the per-app limit
 * from preferences. It wires the backup, activate and protected-backup buttons, and hands a header
 * row, one row per archive and one row per free slot to ItemAdapter.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.ArchiveCache.ArchiveEntry;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

public final class AppActionDialog extends Dialog {

	/**
	 * Package names for which showLatestBackupDialog shows the license error dialog instead of
	 * offering the latest backup.
	 */
	public static final HashSet<String> protectedPackages = new HashSet<String>();
	
	static {
		protectedPackages.add("com.wsandroid");
	}	
	
	public enum SkipPolicy {
		IF_NOT_EMPTY,
		NEVER
	}

	public enum BackupProtectionPolicy {
		ALWAYS,
		IF_BACKUP_PROTECTED,
		NEVER
	}

	public enum RunPolicy {
		ALWAYS, NEVER
	}

	public enum DiffPolicy {
		ALWAYS,
		IF_APP_OR_DATA_DIFFERS,
		IF_APP_DIFFERS,
		NEVER
	}

	private final AppEntry item;
	private final Runnable onDone;
	private final Activity activity;

	public AppActionDialog(AppEntry item, Runnable runnable, Activity activity) {
		super(activity);
		this.item = item;
		this.onDone = runnable;
		this.activity = activity;

		// Because show is called here, constructing the dialog opens it, and onCreate with its
		// list building runs during this first show.
		this.show();
	}
	
	/**
	 * Falls back to "?" both when the archive has no descriptor and when the descriptor has no
	 * label.
	 */
	public static String getAppLabel(ArchiveCache.ArchiveEntry properties) {
		String restoredAppName = "?";
		PropertyCache descriptor = ArchiveCache.getDescriptor(properties);
		if (descriptor != null) {
			restoredAppName = descriptor.getValue("app_gui_label");
		}
		if (restoredAppName == null) {
			restoredAppName = "?";
		}
		return restoredAppName;
	}

	public static void showInfoDialog(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.ErrorTitle);
		builder.setMessage(R.string.AppListInfoText);
		builder.setNeutralButton(R.string.ok, null);
		builder.show();
	}

	/**
	 * Uses one fixed background color for highlighted rows and another for all other rows.
	 */
	static void setRowHighlight(View view, boolean highlighted) {
		if (highlighted) {
			view.setBackgroundColor(-14409656);
			return;
		}
		view.setBackgroundColor(-16777216);
	}

	/**
	 * Shows the archive's personal note, or a fixed string resource when that property is missing.
	 */
	static void showPersonalNote(TextView view, PropertyCache props) {
		String note = props.getValue("personal_note");
		view.setText(note != null ? note : AppContext.appContext.getString(2131166193));
	}

	/**
	 * runnable becomes the backup listener's first step, run at the start of a click. onDone is
	 * handed unchanged to the button listeners and ItemAdapter.
	 */
	public static void populateView(AppEntry item, Runnable runnable, Runnable onDone, View containerView, Activity activity) {

		String appName = item.getVersionedLabel();

		ListView backupList = (ListView) containerView.findViewById(R.id.BackupsList);
		SortedMap<Long, ArchiveCache.ArchiveEntry> backups = ArchiveCache.getArchives(item.packageName);

		// Timestamps of protected archives. They do not count toward the regular limit and are
		// never pre-marked for deletion below.
		Set<Long> protectedBackups = new HashSet<Long>();
		for (Long timestamp : backups.keySet()) {
			if (backups.get(timestamp).isProtected()) {
				protectedBackups.add(timestamp);
			}
		}
		int protectedCount = protectedBackups.size();
		// Example: 5 archives with 1 protected give regularBackupCount 4.
		int regularBackupCount = backups.size() - protectedCount;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int maxRegularBackupsPerApp = PrefUtils.getMaxBackupsPerApp( prefs );
		List<ListItem> listItems = new ArrayList<ListItem>();
		// Adds one placeholder row per unused slot, and none once the limit is reached or
		// exceeded. Each row is inserted at index 0, so these rows end up below the archive rows
		// and the header that are added later.
		for(int i=0;i<maxRegularBackupsPerApp-regularBackupCount;++i) {
			listItems.add(0, new ListItem( null,  activity.getString( R.string.EmptySlotName ), "-",
					false, false, false, true, false, false));
		}
		
		// Counts the regular archives beyond what the next backup leaves room for. With limit 3,
		// four regular archives give 4 - 3 + 1 = 2, three give 1, and two or fewer give 0. The
		// archive loop below consumes this value, so the status text must be built first.
		int availableSlots = Math.max(0,  regularBackupCount - maxRegularBackupsPerApp + 1 );

		DialogProgressDisplay progressDisplay = new DialogProgressDisplay( activity.getApplicationContext() );
		ToastRunnable toaster = new ToastRunnable(activity, item);

		Button backupButton = (Button) containerView.findViewById(R.id.BackupButton);
		// Backup needs an installed package or an entry that isRestorable; the activate and
		// protected-backup buttons need an installed package.
		backupButton.setEnabled(item.packageInfo != null || item.isRestorable());
		final Typeface defaultBoldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
		backupButton.setTypeface( defaultBoldTypeface );
		backupButton.setOnClickListener(new BackupButtonListener2(runnable, activity, item, onDone, progressDisplay, toaster));

		Button restoreButton = (Button) containerView.findViewById(R.id.SyncButton);
		restoreButton.setEnabled(item.packageInfo != null);
		restoreButton.setTypeface( defaultBoldTypeface );
		boolean frozen = item.frozen;
		// The label and the listener both take the frozen flag as it was when the view was built.
		restoreButton.setText( frozen ?  R.string.deactivate : R.string.activate );
		restoreButton.setOnClickListener(new SyncClickListener2( item, frozen, activity, runnable, onDone ));

		Button backupProtectedButton = (Button) containerView.findViewById(R.id.BackupProtectedButton);
		backupProtectedButton.setEnabled(item.packageInfo != null);
		backupProtectedButton.setTypeface( defaultBoldTypeface );
		backupProtectedButton.setOnClickListener(new BackupClickListener2( item, runnable, activity, onDone, progressDisplay, backups  ));
		
		TextView statusText = (TextView) containerView.findViewById(R.id.BackupListStatusText);
		String msg = "";
		// The text variant with the protected count is used only when at least one protected
		// archive exists.
		if (protectedCount != 0) {
			msg += activity.getString( R.string.BackupStatusText2, maxRegularBackupsPerApp, protectedCount);
		} else {
			msg += activity.getString( R.string.BackupStatusText, maxRegularBackupsPerApp );
		}
		// availableSlots is an int compared with 0.0, so this is a plain positive check. The
		// status turns yellow when it is positive and green otherwise.
		if ( availableSlots > 0.0) {
			msg += " ";
			if (availableSlots == 1) {
				msg += activity.getString( R.string.RegularBackupCanBeDeleted );
			} else {
				msg += activity.getString( R.string.RegularBackupsCanBeDeleted, availableSlots );
			}
			msg += " " + activity.getString(R.string.DeleteInfoText);
		}
		statusText.setText( msg );
		statusText.setTextColor(availableSlots > 0.0 ? Color.YELLOW : Color.GREEN);
				
		// Walks the archives in the map's key order. Each is inserted at index 0, so the last one
		// visited is shown first under the header.
		for (Long timestamp : backups.keySet()) {
			ArchiveCache.ArchiveEntry properties = backups.get(timestamp);
			PropertyCache props = ArchiveCache.getDescriptor(properties);

			String restoredAppName = null;
			if (props != null) {
				restoredAppName = props.getValue("app_gui_label");
			}
			if (restoredAppName == null) {
				restoredAppName = "?";
			}
			String versionName = null;
			if (props != null) {
				versionName = props.getValue("app_version_code");
			}
			// The suffix comes from the app_version_code property, giving a detail like label
			// (code) when that property is present.
			if (versionName != null) {
				restoredAppName += " (" + versionName + ")";
			}
						
			boolean matchesFilter = FilterDialog.matchesFilter(properties, MainActivity.currentFilter);
			boolean sizeOk = canBackup(item, properties);
			// A row is selectable only if the archive passes the current filter and canBackup
			// accepts it. The filter result alone becomes the row's restorable flag.
			boolean selectable = matchesFilter && sizeOk;
			
			boolean protectedBackup = protectedBackups.contains( timestamp );

			// Each regular archive uses up one excess slot, in visiting order. Starting from 2,
			// the first regular archive leaves 1 and is marked, the second leaves 0 and is marked,
			// and the third leaves -1 and is not. Protected archives never decrement and are never
			// marked.
			boolean selected =  !protectedBackup;
			if (selected) {
				--availableSlots;
			}
			
			boolean deleteSelected =  selected && availableSlots >= 0;
			listItems.add(0, new ListItem( properties,  DateTimeFormatter.formatDateTime(timestamp.longValue()),
					restoredAppName, false,  selectable, matchesFilter, deleteSelected , false, false));
		}
		
		// Launch is offered only when the package is installed, not frozen, and the package
		// manager returns a launch intent for it.
		boolean canLaunch = item.packageInfo != null && !item.frozen &&
			activity.getPackageManager().getLaunchIntentForPackage(item.packageName) != null;
				
		// The header is inserted at index 0 last, so it is always the first row. Its hasData flag
		// means the package is installed.
		listItems.add(0, new ListItem(null, activity.getString(R.string.ActionsText), appName, true, false, false, false, canLaunch, item.packageInfo != null ));
		backupList.setAdapter(new ItemAdapter(activity, R.layout.app_action_list_row, listItems, protectedBackups, activity,
				item, containerView,
				runnable, onDone, toaster, progressDisplay));
	}

	static void showLatestBackupDialog(AppEntry item, Runnable runnable, DialogProgressDisplay progressDisplay, Context context) {
		// Protected packages are refused before any backup lookup.
		if (protectedPackages.contains(item.packageName)) {
			showErrorDialog(context);
			return;
		}
		// Index 0 is taken as the latest backup. Without one, only the info dialog is shown.
		ListMenu latestBackup = item.getBackupFile(0);
		if (latestBackup == null) {
			showInfoDialog(context);
			return;
		}
		String absolutePath = latestBackup.file.getAbsolutePath();
		StringBuilder message = new StringBuilder();
		message.append(context.getString(2131165448, absolutePath)).append("\n\n");
		// An extra paragraph is added only when BackupOps finds an odex file for the backup path.
		if (BackupOps.findOdexFile(absolutePath) != null) {

			message.append(context.getString(2131166313)).append("\n\n");
		}
		message.append(context.getString(2131165447)).append("\n\n");
		message.append(context.getString(2131165446));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(2131165233);
		builder.setMessage(message);
		// Confirming hands the path, item, runnable and progress display to
		// LatestBackupConfirmListener. The negative button only closes the dialog.
		builder.setPositiveButton(2131165230, new LatestBackupConfirmListener(context, item, absolutePath, runnable, progressDisplay));
		builder.setNegativeButton(2131165231, null);
		builder.show();
	}

	/**
	 * An installed or restorable app is always accepted. Otherwise the archive is accepted only
	 * when ArchiveCache returns its APK file and that file is readable.
	 */
	public static boolean canBackup(AppEntry item, ArchiveCache.ArchiveEntry properties) {

		boolean sizeOk =  item.packageInfo != null || item.isRestorable();
		if (!sizeOk) {
			StorageFile apkFile = ArchiveCache.getApkFile( item.packageName, properties);
			if (apkFile == null || !apkFile.isReadable()) {
				sizeOk = false;
			} else {
				sizeOk = true;
			}
		}
		return sizeOk;
	}

	public static void showErrorDialog(Context context) {
		
		final String appIconName = context.getString(AppContext.getAppIconRes());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.ErrorTitle);
		builder.setMessage(context.getString(R.string.BackupListLicenseErrorText, appIconName));
		builder.setNeutralButton(R.string.ok, null);
		builder.show();
	}
		
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_action_dialog);

		setTitle(item.getVersionedLabel());
		
		// Passing a runnable that dismisses this dialog lets each action close it.
		Runnable dismissRunnable =  new DismissRunnable2( this );
				
		View object = findViewById(R.id.MainListFrameLayout);
		populateView(item, dismissRunnable, onDone, object, activity);
	}

	/**
	 * Row data for ItemAdapter. Header, archive and empty-slot rows share this type, and header
	 * and empty-slot rows carry a null app.
	 */
	static final class ListItem {

		public final String label;

		public final ArchiveCache.ArchiveEntry app;
		public final String detail;
		public final boolean header;
		public final boolean restorable;
		public final boolean isSelectable;
		public final boolean hasLaunchIntent;
		public final boolean hasData;
		public final boolean isBackupSelected;

		/**
		 * dateString becomes label and restoredAppName becomes detail. Note that selectable comes
		 * before restorable in this parameter list.
		 */
		public ListItem(ArchiveCache.ArchiveEntry properties, String dateString, String restoredAppName, boolean header, boolean selectable, boolean restorable, boolean isSelected,
				boolean hasLaunchIntent, boolean hasData) {
			this.app = properties;
			this.label = dateString;
			this.detail = restoredAppName;
			this.header = header;
			this.restorable = restorable;
			this.isSelectable = selectable;
			this.isBackupSelected = isSelected;
			this.hasLaunchIntent = hasLaunchIntent;
			this.hasData = hasData;
		}
	}
}
