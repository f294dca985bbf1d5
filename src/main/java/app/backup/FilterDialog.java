/*
 * Shows and stores the app-list filter. The dialog maps a FilterSettings object onto radio
 * buttons, checkboxes, a search box, a label list and groups of device-property checkboxes, and
 * reads it back from them. bindFilter pushes settings into the views, and readFilterFromViews
 * builds a fresh FilterSettings from the same views; saveFilter and loadFilter persist settings
 * through ChannelMap in a FilterDatabaseHelper database. buildFilteredSet turns the selected
 * labels into a set of allowed package names, using an organizer app's database read through a
 * sqlite shell command plus LabelStore for the app's own labels. applyFilter publishes the filter
 * and its result in MainActivity's static fields, and matchesFilter and findLastMatchingKey test
 * archive entries against the checked device properties.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import app.backup.ArchiveCache.ArchiveEntry;
import app.backup.BackupItem.BackupKind;
import app.backup.ChannelMap.FilterType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public final class FilterDialog extends Dialog {
	
	private static final String TAG = FilterDialog.class.getName();
	
	/**
	 * Plain value holder for one filter; a new instance starts as a custom filter with no sort
	 * key, no search text, no selected labels and no checked properties.
	 */
	public static final class FilterSettings {
		Long sortKey = null;
		String filterType = FilterType._CUSTOM.name(); 
		boolean matchAppName = true;
		boolean matchPackage = true;
		boolean matchAppAndPackage = true;
		boolean sortByLabel = true;
		boolean sortByPackage = false;
		boolean sortByInstallDate = false;
		boolean showSystemApps = true;
		boolean showUserApps = false;
		boolean showEnabledApps = false;
		boolean showDisabledApps = true;
		boolean showWithBackup = false;
		boolean showWithoutBackup = false;
		boolean showUpdated = true;
		boolean showOutdated = false;
		boolean showHidden = false;
		String searchText = "";
		/**
		 * Labels are matched in bindFilter by kind plus the id kept in the item's size field, not
		 * by object identity.
		 */
		ArrayList<BackupItem> selectedLabels = new ArrayList<BackupItem>();
		/**
		 * Maps a system property name to the values accepted for it; a property that is absent
		 * here is not checked at all.
		 */
		HashMap<String, HashSet<String>> checkedProperties = new HashMap<String, HashSet<String>>();
		boolean useLabels = false;
		
		@Override
		public boolean equals(Object o) {
			// Two settings are equal when ChannelMap.filterKey gives equal keys for both, so only
			// what that key covers counts.
			return o instanceof FilterSettings && ChannelMap.filterKey(this).equals(ChannelMap.filterKey((FilterSettings) o));
		}
	}
	
	public enum SearchMode {
		APP_NAME,
		PACKAGE_NAME,
		APP_AND_PACKAGE_NAME
	}
	
	/**
	 * Sorted map from a property value to its checkbox; the checkbox is null for a value that was
	 * checked before any box existed for it.
	 */
	public static final class LabelGroup extends TreeMap<String, CheckBox> {
		final String propertyName;
		final int labelResId;
		/**
		 * Holds the checked values separately from the map, because a value can be checked while
		 * its map entry has no checkbox.
		 */
		final HashSet<String> checkedValues;
		
		public LabelGroup(String propertyName, int labelResId) {
			this.propertyName = propertyName;
			this.labelResId = labelResId;
			this.checkedValues = new HashSet<String>();
		}
		
		public final void uncheckAll() {
			// Takes one element at a time and removes it through setValueChecked, so the set is
			// never changed while an iterator over it is still in use.
			while (!checkedValues.isEmpty()) {
				setValueChecked(checkedValues.iterator().next(), false);
			}
		}
		
		public final void setValueChecked(String value, boolean checked) {
			if (checked) {
				checkedValues.add(value);
			} else {
				checkedValues.remove(value);
			}
			// An unknown value is added with a null checkbox, so it still gets a sorted key in the
			// group.
			if (this.containsKey(value)) {
				CheckBox cb = this.get(value);
				if (cb != null) {
					cb.setChecked(checked);
				}
			} else {
				this.put(value, null);
			}
		}
		
		public final boolean matchesSystemValue(String value) {
			// Compares against this device's own property, which MainActivity.systemProperties
			// keeps under the sys_ prefix.
			String sysValue = MainActivity.systemProperties.get(FilterDialog.SYS_PREFIX + propertyName);
			if (value == null) {
				// A null value matches only when the device has no such property.
				return sysValue == null;
			}
			return value.equals(sysValue);
		}
	}
	
	public interface Filterable extends Runnable {
		
		@Override
		void run();
		
		String getTag();
		
		ArrayList<AppEntry> filterItems(Iterable<AppEntry> apps);
	}
	
	/**
	 * Prefix under which property names are looked up, both in MainActivity.systemProperties and
	 * in archive descriptors.
	 */
	private static final String SYS_PREFIX = "sys_";
    
    final MainActivity activity;
    Button selectAllButton, clearButton;
	FilterSettings currentFilter;
	/**
	 * One group per device property, in the order the constructor adds them.
	 */
	final ArrayList<LabelGroup> labelGroups;
    
    public FilterDialog(MainActivity activity) {
    	super(activity, R.style.LeftLabelDialogStyle);
    	this.activity = activity;
    	// Each group pairs a system property name with the id of the view that labels it.
    	labelGroups = new ArrayList<LabelGroup>();
    	labelGroups.add(new LabelGroup("ro.product.model", R.id.labelModel));
    	labelGroups.add(new LabelGroup("ro.build.version.release", R.id.labelAndroidVer));
    	labelGroups.add(new LabelGroup("ro.serialno", R.id.labelSerial));
    	labelGroups.add(new LabelGroup("ro.build.description", R.id.labelBuildDesc));
    	labelGroups.add(new LabelGroup("ro.build.date.utc", R.id.labelBuildDate));
    }
    
    /**
     * Returns the largest key whose entry passes matchesFilter, or null when none does or the map
     * is empty. The key list is ascending, so the scan runs from its end; for keys 10, 20, 30
     * where only 10 and 20 match, it returns 20.
     */
    public static Long findLastMatchingKey(SortedMap<Long, ArchiveCache.ArchiveEntry> values, FilterSettings filter) {
    	ArrayList<Long> list = new ArrayList<Long>(values.keySet());
    	int i = list.size();
    	while (--i >= 0) {
    		long key = list.get(i).longValue();
    		if (matchesFilter(values.get(key), filter)) return key;
    	}
    	return null;
    }
    
    private static ArrayList<BackupItem> loadLabels() {
    	ArrayList<BackupItem> labels = new ArrayList<BackupItem>();
    	// Without either organizer flag there is no database to read, and an empty list is
    	// returned.
    	if ((!MainActivity.isGoogleOrganizer) && (!MainActivity.isAbcOrganizer)) return labels;
    	try {
			String query;
			// This query keeps only labels linked to at least one app and with toolbar 0, one row
			// per label.
			if (MainActivity.isAbcOrganizer) {
				query = "SELECT labels._id, labels.label FROM labels INNER JOIN apps_labels ON labels._id = apps_labels.id_label WHERE apps_labels.id_app IS NOT NULL AND labels.toolbar = " +
				"0 GROUP BY labels._id ORDER BY labels.label;";
			} else {
				query = "SELECT _id, label FROM labels ORDER BY label;";
			}
			ShellCommand cmd = SqlExecutor.sqliteQuery(getDatabasePath(), query);
			try {
			String line;
			// Each output line is expected as id|name; lines that split into any other number of
			// fields are skipped.
			while ((line = cmd.delegate.getReader().readLine()) != null) {
				ArrayList<String> items = ShellUtils.splitByChar(line, '|');
				if (items.size() == 2) {
					long id = Long.parseLong(items.get(0));
					String name = items.get(1);
					// buildFilteredSet and bindFilter later read this label id from the item's
					// size field.
					BackupItem bi = new BackupItem(BackupKind.APPS_FOLDER_ORGANIZER, id, name, 0);
					labels.add(bi);
				}
			}
			} finally {
				cmd.delegate.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return labels;
    }
    
	/**
	 * Every checked property must match (AND), and within one property any listed value will do
	 * (OR). With checked {ro.product.model: {A, B}}, an entry whose descriptor has
	 * sys_ro.product.model = B passes, and one with C or with no such value fails. No checked
	 * properties accepts every entry, and an entry without a descriptor fails.
	 */
	public static boolean matchesFilter(ArchiveCache.ArchiveEntry ae, FilterSettings filter) {
		HashMap<String, HashSet<String>> checkedProperties = filter.checkedProperties; 
		if (checkedProperties.isEmpty()) return true;
		PropertyCache map = ArchiveCache.getDescriptor(ae);
		if (map == null) return false;
		for (String key : checkedProperties.keySet()) {
			HashSet<String> set = checkedProperties.get(key);
			String value = map.getValue(SYS_PREFIX + key);
			if (!set.contains(value)) return false;
		}
		return true;
	}
    
	public static FilterSettings loadFilter(Context context) {
		SQLiteDatabase db = new FilterDatabaseHelper(context).getWritableDatabase();
		FilterSettings filter = ChannelMap.loadFilter(null, true, db);
		db.close();
		return filter;
	}
	
	/**
	 * Reads each field from the same view that bindFilter writes it to, so the two methods must
	 * keep the same view-to-field pairs. filterType and sortKey keep their defaults.
	 */
	static FilterSettings readFilterFromViews(FilterDialog dialog, AutoCompleteTextView txt, ArrayList<BackupItem> labels) {
		FilterSettings filter = new FilterSettings();
		filter.matchAppName = ((CheckBox) dialog.findViewById(R.id.chkLabels)).isChecked();
		filter.matchPackage = ((CheckBox) dialog.findViewById(R.id.chkWithApkFile)).isChecked();
		filter.matchAppAndPackage = ((CheckBox) dialog.findViewById(R.id.chkPackages)).isChecked();
		filter.sortByLabel = ((RadioButton) dialog.findViewById(R.id.radioSortLabel)).isChecked();
		filter.sortByPackage = ((RadioButton) dialog.findViewById(R.id.radioSortPackage)).isChecked();
		filter.sortByInstallDate = ((RadioButton) dialog.findViewById(R.id.radioSortInstallDate)).isChecked();
		filter.showSystemApps = ((RadioButton) dialog.findViewById(R.id.radioSystemApps)).isChecked();
		filter.showUserApps = ((RadioButton) dialog.findViewById(R.id.radioUserApps)).isChecked();
		filter.showEnabledApps = ((RadioButton) dialog.findViewById(R.id.radioEnabledApps)).isChecked();
		filter.showDisabledApps = ((RadioButton) dialog.findViewById(R.id.radioDisabledApps)).isChecked();
		filter.showWithBackup = ((RadioButton) dialog.findViewById(R.id.radioWithBackup)).isChecked();
		filter.showWithoutBackup = ((RadioButton) dialog.findViewById(R.id.radioNoBackupYet)).isChecked();
		filter.showUpdated = ((RadioButton) dialog.findViewById(R.id.radioUpdated)).isChecked();
		filter.showOutdated = ((RadioButton) dialog.findViewById(R.id.radioOutdated)).isChecked();
		filter.showHidden = ((RadioButton) dialog.findViewById(R.id.radioHiddenVisible)).isChecked();
		// Search text is stored trimmed and lowercased.
		filter.searchText = txt.getText().toString().trim().toLowerCase();
		filter.selectedLabels = new ArrayList<BackupItem>();
		for (BackupItem bi : labels) {
			if (bi.selected) {
				filter.selectedLabels.add(bi);
			}
		}
		// Only groups with at least one checked value are added, and the map holds each group's
		// live set rather than a copy.
		filter.checkedProperties = new HashMap<String, HashSet<String>>();
		for (LabelGroup lg : dialog.labelGroups) {
			HashSet<String> values = lg.checkedValues;
			if (!values.isEmpty()) {
				filter.checkedProperties.put(lg.propertyName, values);
			}
		}
		filter.useLabels = ((CheckBox) dialog.findViewById(R.id.chkFilterLabelsApps)).isChecked();
		return filter;
	}
    
	/**
	 * Returns the allowed package names together with the flags and label names that the
	 * FilterResult needs.
	 */
	public static FilterResult buildFilteredSet(FilterSettings filter, Context context) {
        ArrayList<BackupItem> selected = filter.selectedLabels;
        boolean selectedEmpty = selected.isEmpty();
        boolean useLabelsApps = filter.useLabels;
        if (useLabelsApps) {
        	// With "use labels" on and nothing selected, every organizer label and every own label
        	// counts as selected. loadLabels returns a new list, so adding to it leaves
        	// filter.selectedLabels untouched.
        	if (selectedEmpty) {
        		selected = loadLabels();
        		selected.addAll(LabelStore.getAllLabels(context));
        	}
        }
        // True only when "use labels" is off and no label is selected; then no packages are
        // collected.
        boolean labelsFilterEmpty = (!useLabelsApps && selectedEmpty);
        String labelIds = "";
        String labelNames = "";
        // Organizer label ids and all label names are joined with a leading separator that is cut
        // off below. For organizer ids 3 and 7 plus an own label Work, labelIds becomes "3,7" and
        // labelNames becomes "<name3>, <name7>, Work".
        for (BackupItem bi : selected) {
        	if (bi.type == BackupKind.APPS_FOLDER_ORGANIZER) {
        		labelIds += "," + bi.size;
        	}
        	labelNames += ", " + bi.name;
        }
        if (!labelIds.equals("")) labelIds = labelIds.substring(1);
        if (!labelNames.equals("")) labelNames = labelNames.substring(2);
        HashSet<String> allowedPackages = new HashSet<String>();
        if (!labelsFilterEmpty) {
        	String q = null;
        	// A query is built only when an organizer flag is set, which also keeps
        	// getDatabasePath from throwing.
        	if (MainActivity.isAbcOrganizer) {
        		q = "SELECT apps.package FROM apps INNER JOIN apps_labels ON apps._id = apps_labels.id_app WHERE apps_labels.id_label IN (" + labelIds + ");";
        	} else if (MainActivity.isGoogleOrganizer) {
        		q = "SELECT package FROM apps_labels WHERE id_label IN (" + labelIds + ");";
        	}
        	if (q != null) {
				try {
					ShellCommand cmd = SqlExecutor.sqliteQuery(getDatabasePath(), q);
					try {
					String line;
					while ((line = cmd.delegate.getReader().readLine()) != null) {
						ArrayList<String> items = ShellUtils.splitByChar(line, '|');
						// Only the first field of each line, the package name, is used.
						String packageName = items.get(0);
						allowedPackages.add(packageName);
					}
					} finally {
						cmd.delegate.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	for (BackupItem bi : selected) {
        		// Own labels are resolved through LabelStore instead of the organizer database.
        		if (bi.type == BackupKind.TITANIUM_BACKUP) {
        			allowedPackages.addAll(LabelStore.getPackageNames(bi, context));
        		}
        	}
        }
        return new FilterResult(context, filter, allowedPackages, useLabelsApps, labelsFilterEmpty, selectedEmpty, labelNames);
	}
	
	static void showEditLabelDialog(InflatingArrayAdapter<BackupItem> listAdapter, BackupItem bi, boolean disableText, boolean firstDialog, Context context) {
		// Always opens the label dialog with text disabled and not as a first dialog.
		showLabelDialog(listAdapter, bi, true, false, context);
	}
	
	/** The menu's label management: each own label opens its label dialog, and the button creates one. */
	public static void showLabels(final Context context) {
		// The view is cast to TextView because simple_list_item_1 is a single TextView.
		final InflatingArrayAdapter<BackupItem> labels = new InflatingArrayAdapter<BackupItem>(context, android.R.layout.simple_list_item_1, LabelStore.getAllLabels(context)) {
			@Override
			public void bindView(int position, View view, ViewGroup parent, boolean isNew) {
				((TextView) view).setText(getItem(position).name);
			}
		};
		new AlertDialog.Builder(context).setTitle(R.string.menu_labels).setAdapter(labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showEditLabelDialog(labels, labels.getItem(which), true, false, context);
			}
		}).setPositiveButton(context.getString(R.string.labelCreateLabel) + " ...", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A label created from here starts unselected, with its text disabled.
				createLabel(false, true, labels, context);
			}
		}).show();
	}

	/**
	 * The result is built before either static field is set, so MainActivity.currentFilter and
	 * MainActivity.filterResult are replaced together. Nothing is saved to the database here.
	 */
	public static void applyFilter(FilterSettings filter, MainActivity activity) {
		FilterResult result = FilterDialog.buildFilteredSet(filter, activity);
        MainActivity.currentFilter = filter;
        MainActivity.filterResult = result;
	}
    
    void bindFilter(FilterSettings filter, ArrayList<BackupItem> currentLabels) {
    	((RadioButton) findViewById(R.id.radioSortLabel)).setChecked(filter.sortByLabel);
    	((RadioButton) findViewById(R.id.radioSortPackage)).setChecked(filter.sortByPackage);
    	((RadioButton) findViewById(R.id.radioSortInstallDate)).setChecked(filter.sortByInstallDate);
        RadioButton rb1 = (RadioButton) findViewById(R.id.radioSearchAll);
        CheckBox chkWithApkFile = (CheckBox) findViewById(R.id.chkWithApkFile);
        CheckBox chkPackages = (CheckBox) findViewById(R.id.chkPackages);
        CheckBox chkLabels = (CheckBox) findViewById(R.id.chkLabels);
    	// Listeners are removed first so that setting the states in code does not fire
    	// checkbox_change_listener; one shared listener is attached again afterwards.
    	rb1.setOnCheckedChangeListener(null);
    	chkWithApkFile.setOnCheckedChangeListener(null);
    	chkPackages.setOnCheckedChangeListener(null);
    	chkLabels.setOnCheckedChangeListener(null);
        // The search-all radio button is checked only when all three match flags are true.
        rb1.setChecked(filter.matchPackage && filter.matchAppAndPackage && filter.matchAppName);
        chkLabels.setChecked(filter.matchAppName);
        chkWithApkFile.setChecked(filter.matchPackage);
        chkPackages.setChecked(filter.matchAppAndPackage);
        checkbox_change_listener ccl = new checkbox_change_listener(this, chkWithApkFile, chkPackages, chkLabels, rb1);
        rb1.setOnCheckedChangeListener(ccl);
        chkWithApkFile.setOnCheckedChangeListener(ccl);
        chkPackages.setOnCheckedChangeListener(ccl);
        chkLabels.setOnCheckedChangeListener(ccl);
    	((RadioButton) findViewById(R.id.radioSystemApps)).setChecked(filter.showSystemApps);
    	((RadioButton) findViewById(R.id.radioUserApps)).setChecked(filter.showUserApps);
    	((RadioButton) findViewById(R.id.radioEnabledApps)).setChecked(filter.showEnabledApps);
    	((RadioButton) findViewById(R.id.radioDisabledApps)).setChecked(filter.showDisabledApps);
    	((RadioButton) findViewById(R.id.radioWithBackup)).setChecked(filter.showWithBackup);
    	((RadioButton) findViewById(R.id.radioNoBackupYet)).setChecked(filter.showWithoutBackup);
    	((RadioButton) findViewById(R.id.radioUpdated)).setChecked(filter.showUpdated);
    	((RadioButton) findViewById(R.id.radioOutdated)).setChecked(filter.showOutdated);
    	((RadioButton) findViewById(R.id.radioHiddenVisible)).setChecked(filter.showHidden);
        ((AutoCompleteTextView) findViewById(R.id.txtSearch)).setText(filter.searchText);
        // Every kind gets a set up front, so the lookups below never return null.
        HashMap<BackupKind, HashSet<Long>> labelsDict = new HashMap<BackupKind, HashSet<Long>>();
        for (BackupKind kind : BackupKind.values()) {
        	labelsDict.put(kind, new HashSet<Long>());
        }
        for (BackupItem bi : filter.selectedLabels) {
        	labelsDict.get(bi.type).add(bi.size);
        }
        for (BackupItem bi : currentLabels) {
        	// Each label shown is marked selected when the filter holds a label of the same kind
        	// and id.
        	bi.selected = labelsDict.get(bi.type).contains(bi.size);
        }
        for (LabelGroup lg : labelGroups) {
        	// Each group is cleared before its saved values are checked, so values from an earlier
        	// filter do not stay checked.
        	lg.uncheckAll();
        	HashSet<String> values = filter.checkedProperties.get(lg.propertyName);
        	if (values != null) {
        		for (String value : values) {
            		lg.setValueChecked(value, true);
            	}
        	}
        }
        ((CheckBox) findViewById(R.id.chkFilterLabelsApps)).setChecked(filter.useLabels);
    }
    
    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the UI thread. ResultCheckThread receives the handler, the callback
     * and the progress dialog, which cannot be cancelled.
     */
    public static void saveFilterAsync(FilterSettings newFilter, FilterSettings previousFilter, Runnable callback, MainActivity activity) {
    	ProgressDialog pd = new NonCancelableProgressDialog(activity);
    	pd.setMessage(activity.getString(R.string.messagePleaseWait));
    	pd.show();
    	Handler handler = new Handler();
    	Thread t = new ResultCheckThread(newFilter, activity, previousFilter, handler, callback, pd);
    	t.start();
    }
    
    public static void createLabel(boolean selected, boolean disableText, InflatingArrayAdapter<BackupItem> listAdapter, Context context) {
    	// Inserts a row with the default name and colour 65535, adds the item at the top of the
    	// list, then opens its dialog as a first dialog so that cancelling it runs the callback.
    	// If the insert fails, db.insert returns -1 and that value becomes the item's id.
    	String newName = context.getString(R.string.labelNewLabel);
    	LabelDatabaseHelper dbHelper = new LabelDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cvs = new ContentValues();
		cvs.put("labelName", newName);
		cvs.put("labelColor", 65535);
		long newId = db.insert("labels", null, cvs);
		db.close();
		// These two calls run only after the row is written and the database is closed.
		LabelStore.reset();
		SettingsBackupHelper.backupOrDelete(context);
		BackupItem bi = new BackupItem(BackupKind.TITANIUM_BACKUP, newId, newName, 65535);
		bi.selected = selected;
		listAdapter.insert(bi, 0);
		showLabelDialog(listAdapter, bi, disableText, true, context);
    }
    
    // Path of the label database of the installed Apps/Folder Organizer app
    private static String getDatabasePath() {
    	String packageName;
    	if (MainActivity.isAbcOrganizer) {
    		packageName = "com.abcOrganizer";
    	} else {
    		// Throws when neither organizer flag is set; both callers in this class check a flag
    		// before calling.
    		if (!MainActivity.isGoogleOrganizer) {
    			throw new RuntimeException();
    		}
    		packageName = "com.google.code.appsorganizer";
    	}
    	return StoragePaths.dataPath + packageName + "/databases/data";
    }
    
    static void showLabelDialog(InflatingArrayAdapter<BackupItem> listAdapter, BackupItem bi, boolean disableText, boolean firstDialog, Context context) {
    	LabelDialogCallback callback = new LabelDialogCallback(listAdapter, bi, context);
    	Dialog dlg = new LabelDialog(context, bi, firstDialog, disableText, context, listAdapter, callback);
    	// Only a first dialog, one for a newly created label, runs the callback when cancelled.
    	if (firstDialog) {
    		dlg.setOnCancelListener(new CancelRunnableListener(callback));
    	}
    	dlg.show();
    }
    
    static void saveAsCustomFilter(FilterDialog dialog, FilterSettings filter) {
    	// The filter type is reset to custom and the sort key cleared before the filter is saved
    	// as a temporary filter.
    	filter.filterType = FilterType._CUSTOM.name();
    	filter.sortKey = null;
    	saveFilter(filter, true, true, dialog.activity);
    	// The tag is taken from whatever MainActivity.filterResult holds at this point, and the
    	// list is refreshed afterwards.
    	MainActivity.filterTag = MainActivity.filterResult.getTag();
    	dialog.activity.refreshList();
    }
    
    static boolean saveFilter(FilterSettings filter, boolean isTemp, boolean updateDb, Context context) {
    	SQLiteDatabase db = new FilterDatabaseHelper(context).getWritableDatabase();
        boolean result = ChannelMap.writeFilter(filter, isTemp, updateDb, db);
        // The database is closed whether or not the write succeeded, and failures are only logged.
        if (!result) {
        	Log.e(TAG, "Failed to save filter: " + filter.filterType); 
        }
        db.close();
        return result;
    }
    
    @Override
	public final void onAttachedToWindow() {
		Handler h = new Handler();
		// Posting defers the fixer to a later message on this thread, after attaching has
		// finished.
		h.post(new DropDownWidthFixer(this));
	}
	
	@Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.labelFilter);
        setContentView(R.layout.filter);
        selectAllButton = (Button) findViewById(R.id.btnSelectAll);
        clearButton = (Button) findViewById(R.id.btnSearchClear);
        // Both buttons are visible only before Honeycomb; from Honeycomb on, the options menu
        // items click them instead.
        int buttonsVisibility = AppEntry.isHoneycombOrLater() ? View.GONE : View.VISIBLE;
        selectAllButton.setVisibility(buttonsVisibility);
        clearButton.setVisibility(buttonsVisibility);
        AutoCompleteTextView txt = (AutoCompleteTextView) findViewById(R.id.txtSearch);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Vector<AppEntry> appList = MainActivity.getAppList();
        int n = appList.size();
        int nFields = 0;
        // The suggestions array holds n app names and then n package names, each block present
        // only if its preference is on. With n = 3 and both on, the names take 0–2 and the
        // packages 3–5; with only packages on, the packages start at 0.
        int appNamesPos = -1, packageNamesPos = -1;
        if (PrefUtils.getSuggestAppNames(prefs)) {
        	appNamesPos = nFields * n;
        	++nFields;
        }
        if (PrefUtils.getSuggestPackageNames(prefs)) {
        	packageNamesPos = nFields * n;
        	++nFields;
        }
        String[] suggestions = new String[nFields * n];
    	for (int i = 0; i < n; i++) {
    		AppEntry bi = appList.get(i);
        	if (appNamesPos != -1) {
        		suggestions[appNamesPos + i] = bi.name;
        	}
        	if (packageNamesPos != -1) {
        		suggestions[packageNamesPos + i] = bi.packageName;
        	}
        }
    	// Each block is sorted on its own, so names and packages are not mixed together.
    	for (int i = 0; i < nFields; i++) {
    		int offset = i * n;
    		Arrays.sort(suggestions, offset, offset + n); 
    	}
        txt.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, suggestions));
        txt.setOnItemClickListener(new SuggestionClickListener(this, txt));
        ArrayList<BackupItem> currentLabels = loadLabels();
        TextView txtErrorLoadingLabels = (TextView) findViewById(R.id.txtErrorLoadingLabels);
        Button btnCreateLabel = (Button) findViewById(R.id.btnCreateLabel);
        // This is decided before LabelStore.fillLabels runs, so the error reflects organizer
        // labels only, while the checkbox visibility below is decided after it.
        boolean noOrganizerLabels = currentLabels.isEmpty();
        txtErrorLoadingLabels.setVisibility(noOrganizerLabels ? View.VISIBLE : View.GONE);
        if (noOrganizerLabels) {
        	txtErrorLoadingLabels.setText(getContext().getString(R.string.errorLoadingLabels, "\"Apps/Folder Organizer\""));
        }
        LabelStore.fillLabels(currentLabels, getContext());
        findViewById(R.id.chkFilterLabelsApps).setVisibility(currentLabels.isEmpty() ? View.GONE : View.VISIBLE);
		AdapterLinearLayout list = (AdapterLinearLayout) findViewById(R.id.listLabels);
		FilterSettings currentFilter = MainActivity.currentFilter; 
		this.currentFilter = currentFilter;
    	// Runs after setContentView, because bindFilter looks views up by id, and before the
    	// adapter is built, so the adapter sees the selected flags it sets.
    	bindFilter(currentFilter, currentLabels);
    	LabelAdapter listAdapter = new LabelAdapter(FilterDialog.this, getContext(), R.layout.filterable_item, currentLabels);
		list.setAdapter(listAdapter);
		btnCreateLabel.setText(getContext().getString(R.string.labelCreateLabel) + " ...");
		btnCreateLabel.setOnClickListener(new ActionClickListener3(this, listAdapter));
		((Button) findViewById(R.id.btnSave)).setOnClickListener(new SaveClickListener(this, txt, currentLabels, currentFilter, prefs, listAdapter));
		final Button propertiesButton = (Button) findViewById(R.id.btnProperties);
		propertiesButton.setOnClickListener(new ScanButtonClickListener(this, propertiesButton));
        selectAllButton.setOnClickListener(new ClearListClickListener(this, currentLabels, listAdapter));
        clearButton.setOnClickListener(new FilterEditClickListener(this, txt, currentLabels, currentFilter));
        if (PrefUtils.getHideKeyboardInFiltersScreen(PreferenceManager.getDefaultSharedPreferences(getContext()))) {
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        if (DeviceInfo.sdkVersion < 5) {
        	Handler delayedInitHandler = new Handler();
        	Runnable initTask = new DelayedInitTask(this);
        	delayedInitHandler.post(initTask);
        }
    }
    
    @Override
	public final boolean onCreateOptionsMenu(Menu menu) {
    	ThemeUtils.enableHomeButtonDialog(this);
    	// Before Honeycomb, returning false keeps the menu from being shown, and the buttons act
    	// instead.
    	if (!AppEntry.isHoneycombOrLater()) return false;
    	MenuItem item0 = menu.add(0, 0, 0, R.string.labelSelectAll);
    	ActionBarCompat.MenuItem_setShowAsAction_always(item0);
    	MenuItem item1 = menu.add(0, 1, 0, R.string.labelClearSearch).setIcon(R.drawable.ic_menu_close_clear_cancel);
		ActionBarCompat.MenuItem_setShowAsAction_always(item1);
		return true;
	}
    
    @Override
	public final boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		// Item ids 0 and 1 are the ones given in onCreateOptionsMenu; each clicks the matching
		// hidden button.
		case 0:
			selectAllButton.performClick();
			return true;
		case 1:
			clearButton.performClick();
			return true;
		default:
			if (itemId == ThemeUtils.homeButtonId) {
				this.dismiss();
				return true;
			}
		}
		return false;
	}
}
