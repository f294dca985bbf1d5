package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import app.backup.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

/**
 * The launcher: overview, app list and schedules tabs, the sectioned menu, and the static state
 * (root tools, device flags, the app list and its filter) the rest of the app reads.
 */
public class MainActivity extends Activity {
    static final String TAG = MainActivity.class.getName();
    /** Root tools work: menu entries flagged 1 need it. */
    public static boolean DEBUG;

    /** Tools found at start; every name below carries the busybox path once detection ran. */
    public static String busyboxPath, busybox, suPath, SU_PATH, suBinary, TOOL_PREFIX, toolPrefix, shellToolPath, busyboxBinary, tarCommand;
    public static String sqliteBinaryPath;
    public static final String binaryPath = "pm", pmCommand = binaryPath, pmPrefix = binaryPath;
    public static boolean busyboxFound, shellWorking, extendedFeatures, enabledFlag, needsRootCopy;
    /** Samsung /dbdata layout, probed by AppContext.loadEnvironment and spread by detectCompatibility. */
    public static boolean hasDbdataSettings, hasDbdataSharedPrefs, hasDbdataAppDatabase, hasUserDeRoot;
    public static boolean hasDbData, useDbdata, backupDatabases, dbdataDatabases, hasDbdataPartition, useDataExternal;
    public static boolean hasPrefsData, backupSharedPrefs, dbdataSharedPrefs, hasPrefsDataJpu, prefsJpu, useTelephonyPath;
    public static boolean isGoogleOrganizer, isAbcOrganizer, switchingBlocked, switchingDisabled, mmsFixEnabled = true, busy;
    /** Set by the licence check: licensed once it ran, isPro when a licence was accepted. */
    public static boolean licensed, isPro;
    public static int nativeBinarySize, nativeLibrarySize, nativeHelperSize, nativeStubSize;
    /** Build properties: systemProperties keyed "sys_<name>", also written into every backup. */
    public static final Map<String, String> systemProperties = new HashMap<String, String>(), defaultProperties = systemProperties;
    public static FilterDialog.FilterSettings currentFilter;
    public static FilterResult filterResult;
    public static String filterTag;
    public static AppEntry.SortOrder sortOrder = AppEntry.SortOrder.BY_APP_NAME;
    /** Run by ToastActionListener; reloads the app list of the running screen. */
    public static final Runnable actionRunnable = new Runnable() {
        public void run() { if (instance != null) instance.refreshAppList(new Handler(), false); }
    };
    public static final ArchKind binaryResources = ArchKind.CURRENT;

    private static MainActivity instance;
    private static Vector<AppEntry> apps;
    private static ProgressDialog progressDialog;
    private static boolean loading;

    public EditText searchField;
    private final ArrayList<AppEntry> shown = new ArrayList<AppEntry>();
    private AppListAdapter2 adapter;
    private ArrayAdapter<SyncType> syncAdapter;
    private ArrayList<StorageUsageView> storageViews;
    private ViewTaskRunner taskRunner;
    private TabHost tabHost;
    private LastEventTabFactory schedulesTab;
    private View listTab, searchRow;
    private TextView sortText;
    private final Loader<Boolean[]> featureStatus = new Loader<Boolean[]>();
    private final Loader<Object> rootStatus = new Loader<Object>();

    public enum SyncType { SCHEDULE, DROPBOX_SYNC, BOX_SYNC, GDRIVE_SYNC }

    /** Native binaries in assets/<arch>/; CURRENT is the device's architecture. */
    public enum ArchKind { CURRENT }

    /** Receives actions to run on the UI (e.g. a "continue" step of the start-up check). */
    public interface MessageHandler { void post(Runnable action); }

    public interface Poster extends MessageHandler {}

    /** Gets the result the backup service reports on connection. */
    public interface ServiceListener { void onResult(long result); }

    /** A found tool: its path or version label (null if none), and whether the system copy is used. */
    public static final class ToolInfo {
        public final String path, label;
        public final boolean isBundled, flag;
        public ToolInfo(String path, boolean isBundled) {
            this.path = this.label = path;
            this.isBundled = this.flag = isBundled;
        }
    }

    /** A sort order with its display name. */
    public static final class ListItem {
        public final AppEntry.SortOrder sortOrder;
        private final String name;
        public ListItem(AppEntry.SortOrder sortOrder, Context context) {
            this.sortOrder = sortOrder;
            this.name = context.getResources().getStringArray(R.array.sort_orders)[sortOrder.ordinal()];
        }
        @Override public String toString() { return name; }
    }

    /** Child views of one app list row. */
    public static final class ItemHolder {
        public TextView nameView, summaryView, dateView;
        public LinearLayout layout;
        public AppInfoView appInfoView;
        public View visibilityView;
        public android.widget.ImageView iconView, overlayIcon, statusIcon;
        public String packageName;
    }

    /** Hands loaded data to the callback a tab registered. */
    public static final class Loader<T> {
        ResultCallback<T> callback;
        public void load(T data) { if (callback != null) callback.onResult(data); }
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prepare(this);
        super.onCreate(savedInstanceState);
        instance = this;
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        AppContext app = (AppContext) getApplicationContext();
        if (app.initDone) {
            refreshViews();
            return;
        }
        // Start-up checks (licence, su, busybox, sqlite) run on a thread; the progress shows here.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final TextView status = new TextView(this);
        Button button = new Button(this);
        button.setText(R.string.continue_button_label);
        button.setVisibility(View.GONE);
        root.addView(status);
        root.addView(button);
        setContentView(root);
        final Handler handler = new Handler();
        new IntegrateThread(this, handler, button, new TextUpdater(this, status, handler), app).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        finishStorageSetup(this);
        // Back from a batch or scheduled run: the schedules tab, once built, shows its last runs.
        if (syncAdapter != null) schedulesTab.refresh();
        // Back from the Dropbox sign-in: stores its token and starts the sync.
        DropboxBackend.finishAuthorization(this);
    }

    @Override
    protected void onDestroy() {
        if (taskRunner != null) taskRunner.finish();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Builds the three tabs; called once the start-up checks are done. */
    public final void refreshViews() {
        setContentView(R.layout.tabs);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("overview").setIndicator(getString(R.string.tab_overview)).setContent(new MainTabFactory(this)));
        tabHost.addTab(tabHost.newTabSpec("apps").setIndicator(getString(R.string.tab_backup_restore)).setContent(new MainTabContentFactory(this)));
        tabHost.addTab(tabHost.newTabSpec("schedules").setIndicator(getString(R.string.menu_schedules)).setContent(schedulesTab = new LastEventTabFactory(this)));
        if (PrefUtils.getShowAppListOnStartup(PreferenceManager.getDefaultSharedPreferences(this))) tabHost.setCurrentTab(1);
        if (apps == null) refreshAppList(new Handler(), true);
        else refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarCompat.MenuItem_setShowAsAction_always(menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_word));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        new BackupMenuDialog(this, ThemeUtils.getDefaultThemeId(), this).show();
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        new FilterDialog(this).show();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3: settings; its result 5 asks for a reload of the app.
        if (requestCode == 3 && resultCode == 5) restartApp(true, true, this);
        else if (requestCode >= 9 && requestCode <= 12 && resultCode == RESULT_OK && data != null)
            shareData(ExtraInfo.DataType.values()[new int[] {0, 2, 1, 3}[requestCode - 9]], data);
        // 6: Box sign-in started by BoxProvider.handleConfirm.
        else if (requestCode == 6) BoxProvider.handleAuthResult(resultCode, data, this);
        // 13/14: the default SMS or phone app picked for an import, as on the batch screen.
        else if (requestCode == 13) DefaultSmsSwitcher.onPickedDefaultSmsApp();
        else if (requestCode == 14) DefaultDialerHelper.onPickedDefaultPhoneApp();
        // 20 + type: the XML file picked for an import.
        else if (requestCode >= 20 && requestCode < 20 + ExtraInfo.DataType.values().length && resultCode == RESULT_OK && data != null)
            ExtraInfo.runTransfer(ExtraInfo.DataType.values()[requestCode - 20], false, null, data.getData(), this, null);
    }

    // ---------------------------------------------------------------- the app list

    /** Lists installed packages, backed-up packages and the virtual items. */
    public static Vector<AppEntry> loadAppEntries(Context context, PackageManager pm) {
        Log.i(TAG, "Listing apps ...");
        Vector<AppEntry> list = new Vector<AppEntry>();
        Set<String> names = new HashSet<String>();
        Set<String> system = new HashSet<String>();
        for (PackageInfo pi : pm.getInstalledPackages(0)) {
            names.add(pi.packageName);
            if (pi.applicationInfo != null && (pi.applicationInfo.flags & 1) != 0) system.add(pi.packageName);
        }
        isGoogleOrganizer = names.contains("com.google.code.appsorganizer");
        isAbcOrganizer = names.contains("com.abcOrganizer");
        names.addAll(ArchiveCache.getArchiveNames());
        names.remove(context.getPackageName());
        for (VirtualBackupItem.VirtualItemType t : VirtualBackupItem.VirtualItemType.values()) {
            names.remove(VirtualBackupItem.getVirtualPackageName(t));
            if (VirtualBackupItem.isAvailable(t)) list.add(new VirtualBackupItem(t, context));
        }
        for (String name : names) {
            AppEntry e = new AppEntry(name, system.contains(name), pm);
            e.updateLabel(pm, null, context);
            list.add(e);
        }
        return list;
    }

    /** Reloads the list on a thread; sizes or data dates are read first when the sort order needs them. */
    public final void refreshAppList(final Handler handler, boolean showProgress) {
        if (loading) {
            ToastHelper.showToast(getString(R.string.apps_list_already_loading), Toast.LENGTH_SHORT);
            return;
        }
        loading = busy = true;
        if (showProgress) progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
        setLoading(true);
        new Thread() {
            public void run() {
                Vector<AppEntry> list = loadAppEntries(MainActivity.this, getPackageManager());
                AppEntry.SortOrder order = PrefUtils.getAppListSorting(PreferenceManager.getDefaultSharedPreferences(MainActivity.this));
                if (progressDialog != null) handler.post(new ProgressMessageTask(MainActivity.this, order));
                readSortData(list, order);
                FilterDialog.applyFilter(FilterDialog.loadFilter(MainActivity.this), MainActivity.this);
                sortOrder = order;
                AppEntry.sortEntries(list, order, currentFilter);
                apps = list;
                handler.post(new Runnable() {
                    public void run() {
                        if (progressDialog != null) progressDialog.dismiss();
                        progressDialog = null;
                        loading = busy = false;
                        setLoading(false);
                        refreshList();
                        ToastHelper.showToast(getString(R.string.number_of_app_data_elements_is_X, apps.size()), Toast.LENGTH_SHORT);
                    }
                });
            }
        }.start();
    }

    private static void readSortData(List<AppEntry> list, AppEntry.SortOrder order) {
        for (AppEntry e : list) {
            if (order == AppEntry.SortOrder.BY_APP_PLUS_DATA_SIZE) e.computeSizes(false);
            else if (order == AppEntry.SortOrder.BY_DATA_LAST_MODIFIED && e.backupDate == null && (e.packageInfo != null || e.isRestorable()))
                e.backupDate = ShellUtils.getLatestModificationTime(AppFiles.getPaths(e));
        }
    }

    /** Shows the loaded apps that pass the current filter and search text. */
    public final void refreshList() {
        shown.clear();
        shown.addAll(getFilteredApps());
        if (adapter != null) adapter.notifyDataSetChanged();
        if (sortText != null) sortText.setText(getString(R.string.ordered_by_X, new ListItem(sortOrder, this)) + (filterResult != null && filterResult.getTag().length() > 0 ? " - " + filterResult.getTag() : ""));
    }

    public static Vector<AppEntry> getAllApps() { return apps; }
    public static Vector<AppEntry> getApps() { return apps; }
    public static Vector<AppEntry> getAppList() { return apps; }
    public static Vector<AppEntry> getAppEntries() { return apps; }
    public static Vector<AppEntry> getBackups() { return apps; }
    public static Vector<AppEntry> getBackupApps() { return apps; }
    public static Vector<AppEntry> getEntries() { return apps; }

    public static Vector<AppEntry> getFilteredApps() {
        Vector<AppEntry> r = new Vector<AppEntry>();
        if (apps != null) for (AppEntry e : apps) if (filterResult == null || filterResult.accepts(e)) r.add(e);
        return r;
    }

    public static boolean isReady() { return apps != null; }
    public static boolean isInitialized() { return apps != null; }
    public static boolean isAppReady() { return apps != null; }

    public static ArrayAdapter<AppEntry> getAdapter() { return instance != null ? instance.adapter : null; }
    public static ArrayAdapter<AppEntry> getAdapter(MainActivity a) { return a.adapter; }
    public static ArrayAdapter<AppEntry> getListAdapter() { return getAdapter(); }
    public static ArrayAdapter<AppEntry> getAppListAdapter() { return getAdapter(); }
    public static ViewTaskRunner getTaskRunner(MainActivity a) { return a.taskRunner; }
    public static FilterDialog.FilterSettings getCurrentFilter() { return currentFilter; }

    public static ProgressDialog getProgressDialog() { return progressDialog; }
    public static Activity getActivity() { return instance; }
    public static void setLoading(boolean on) { if (instance != null) instance.setProgressBarIndeterminateVisibility(on); }
    public static void onListUpdate() { setLoading(false); }

    /** Builds the app list tab (header, search row, list) once per screen. */
    public static void prepareTabs(final MainActivity a) {
        if (a.listTab != null) return;
        a.listTab = a.getLayoutInflater().inflate(R.layout.app_list_tab, null);
        a.sortText = (TextView) a.listTab.findViewById(R.id.sort_text);
        a.sortText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { a.showSortDialog(); }
        });
        a.listTab.findViewById(R.id.filter_button).setOnClickListener(new OpenDialogListener(a));
        a.listTab.findViewById(R.id.search_button).setOnClickListener(new ActivityClickListener(a));
        a.searchRow = a.listTab.findViewById(R.id.search_row);
        a.searchField = (EditText) a.listTab.findViewById(R.id.search_text);
        a.searchField.setOnEditorActionListener(new SearchEditorActionListener(a));
        a.searchField.setOnTouchListener(new ClearButtonTouchListener(a));
        ListView list = (ListView) a.listTab.findViewById(R.id.app_list);
        a.taskRunner = new ViewTaskRunner(a);
        a.adapter = new AppListAdapter2(a, a, 0, a.shown);
        list.setAdapter(a.adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) { openAppDetails(a.shown.get(pos), a); }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) { showAppMenu(a.shown.get(pos), a); return true; }
        });
        a.refreshList();
    }

    public static void prepareTabs() { if (instance != null) prepareTabs(instance); }

    public static View buildTabView(MainActivity a) { return a.listTab; }

    public static EditText getSearchEditText(MainActivity a) { return a.searchField; }

    public static void toggleSearchRow(MainActivity a) {
        boolean show = a.searchRow.getVisibility() != View.VISIBLE;
        a.searchRow.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) a.searchField.requestFocus();
    }

    private void showSortDialog() {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (AppEntry.SortOrder o : AppEntry.SortOrder.values()) items.add(new ListItem(o, this));
        new AlertDialog.Builder(this).setTitle(R.string.sort_order)
            .setAdapter(new TypefaceArrayAdapter(this, this, 0, 0, items, items, sortOrder), new ListItemClickListener2(this, items)).show();
    }

    /** Stores the chosen order and re-sorts the list, reading sizes or dates first when needed. */
    public static void applySortOrder(final MainActivity a, final AppEntry.SortOrder order, final Handler handler) {
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("appListSorting", order.name()).commit();
        if (apps == null) return;
        progressDialog = ProgressDialog.show(a, null, a.getString(R.string.sorting_apps), true);
        new Thread() {
            public void run() {
                handler.post(new ProgressMessageTask(a, order));
                readSortData(apps, order);
                AppEntry.sortEntries(apps, order, currentFilter);
                sortOrder = order;
                handler.post(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        progressDialog = null;
                        a.refreshList();
                    }
                });
            }
        }.start();
    }

    public static void openAppDetails(AppEntry app, Activity a) { DialogLauncher.openMultiPurposeDialog(app, 0, new RefreshAdapterAction(instance), a); }

    public static void showAppMenu(AppEntry app, Activity a) { new BackupActionDialog(app, a).show(); }

    // ---------------------------------------------------------------- overview tab

    public static ArrayList<StorageUsageView> storageList(MainActivity a) { return a.storageViews; }

    public static void setStorageList(MainActivity a, ArrayList<StorageUsageView> list) { a.storageViews = list; }

    /** Reads the sizes of every storage row. */
    public static void finishStorageSetup(MainActivity a) {
        if (a.storageViews != null) for (StorageUsageView v : a.storageViews) v.refresh();
    }

    /** Opens the storage usage chart from the storage rows. */
    public static void bindStorageViews(final MainActivity a, View mainView) {
        View.OnClickListener chart = new View.OnClickListener() {
            public void onClick(View view) { a.performAction(9, null); }
        };
        for (int id : new int[] {R.id.systemStorageGroup, R.id.internalStorageGroup, R.id.dbDataStorageGroup, R.id.mmcExtStorageGroup,
                R.id.sdCardStorageGroup, R.id.sdCardExtStorageGroup, R.id.samsungExtStorageGroup, R.id.adoptedStorageGroup})
            mainView.findViewById(id).setOnClickListener(chart);
    }

    public static void refreshStorageInfo(final MainActivity a, Handler handler) {
        handler.post(new Runnable() { public void run() { finishStorageSetup(a); } });
    }

    public static void loadFeatureStatus(MainActivity a, ResultCallback<Boolean[]> callback) { a.featureStatus.callback = callback; }

    public static Loader<Boolean[]> getFeatureStatusTask(MainActivity a) { return a.featureStatus; }

    public static void loadSuStatus(MainActivity a, ResultCallback<Object> callback) { a.rootStatus.callback = callback; }

    public static Loader<Object> getRootStatusTask(MainActivity a) { return a.rootStatus; }

    /** Shows a warning unless its "don't show again" preference was turned off. */
    public static void postWarning(MainActivity a, int titleRes, String message, String prefKey) {
        if (PreferenceManager.getDefaultSharedPreferences(a).getBoolean(prefKey, true))
            new DontShowAgainDialog(a, a, titleRes, message, prefKey).show();
    }

    public static void postWarning(final MainActivity a, Handler handler, final int titleRes, final String message, final String prefKey) {
        handler.post(new Runnable() { public void run() { postWarning(a, titleRes, message, prefKey); } });
    }

    public static void postWarning(MainActivity a, Handler handler, int titleRes, CharSequence message) {
        handler.post(new ShowMessageAction(a, titleRes, message));
    }

    public static void showMessage(MainActivity a, int titleRes, CharSequence message) {
        new AlertDialog.Builder(a).setTitle(titleRes).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
    }

    /** Cloud destinations changed (a null flag means "as stored"): refresh the overview row and the sync list. */
    public static void updateBackupDestinations(final Boolean ticloud, final Boolean dropbox, final Boolean box, final Boolean gdrive, Context context) {
        final MainActivity a = instance;
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            public void run() {
                a.featureStatus.load(new Boolean[] {ticloud, dropbox, box, gdrive});
                if (a.syncAdapter != null) {
                    int schedules = 0;
                    for (int i = 0; i < a.syncAdapter.getCount(); i++) if (a.syncAdapter.getItem(i) == SyncType.SCHEDULE) schedules++;
                    a.syncAdapter.clear();
                    while (schedules-- > 0) a.syncAdapter.add(SyncType.SCHEDULE);
                    populateSyncList(ticloud, dropbox, box, gdrive, a.syncAdapter, a);
                }
            }
        });
    }

    public static void setCryptoEnabled(boolean on) { updateCryptoState(on); }

    /** Backup encryption switched: rows redraw their backup state. */
    public static void updateCryptoState(boolean on) {
        if (instance != null) instance.runOnUiThread(new RefreshAdapterAction(instance));
    }

    public static boolean hasCustomerOverride() { return isCustomerInfoEnabled(); }

    /** Buyers may replace the licence's name and e-mail with their own. */
    public static boolean isCustomerInfoEnabled() { return LicenseChecker.isInitialized(); }

    public static String getVersionName(Context context) {
        try {
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            int i = v.indexOf(" ::");
            return i != -1 ? v.substring(0, i) : v;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getVersionLabel(Context context) {
        return context.getString(AppContext.getAppIconRes()) + " " + getVersionName(context);
    }

    // ---------------------------------------------------------------- schedules tab

    public static ArrayAdapter<SyncType> getSyncAdapter(MainActivity a) { return a.syncAdapter; }

    public static void setSyncAdapter(MainActivity a, ArrayAdapter<SyncType> adapter) { a.syncAdapter = adapter; }

    /** Adds a row for each enabled cloud sync (a null flag reads the preference). */
    public static void populateSyncList(Boolean ticloud, Boolean dropbox, Boolean box, Boolean gdrive, ArrayAdapter<SyncType> adapter, MainActivity a) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        if (dropbox != null ? dropbox : PrefUtils.getDropboxEnabled(p)) adapter.add(SyncType.DROPBOX_SYNC);
        if (box != null ? box : PrefUtils.getBoxEnabled(p)) adapter.add(SyncType.BOX_SYNC);
        if (gdrive != null ? gdrive : PrefUtils.getGdriveEnabled(p)) adapter.add(SyncType.GDRIVE_SYNC);
    }

    public static void postToActivity(MainActivity a, Runnable r) { a.runOnUiThread(r); }

    /** The overview's sync row: runs every enabled cloud sync, each with its progress shown unless quiet. */
    public final void startSync(Handler handler, boolean quiet) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        Context c = getApplicationContext();
        for (CloudSync sync : new CloudSync[] {PrefUtils.getDropboxEnabled(p) ? new DropboxBackend(c) : null,
                PrefUtils.getBoxEnabled(p) ? new BoxProvider(c, null) : null, PrefUtils.getGdriveEnabled(p) ? new GoogleDriveStorage(c) : null})
            if (sync != null) sync.runSync(quiet ? null : new DialogProgressDisplay(this, handler), handler, this);
    }

    // ---------------------------------------------------------------- menu actions

    /** Runs a BackupMenuDialog entry. */
    public final void performAction(int actionId, Handler handler) {
        if (handler == null) handler = new Handler();
        switch (actionId) {
            case 0: case 6: case 32: startActivity(new Intent(this, ActivityNavigator.class)); break;
            case 1: startActivityForResult(new Intent(this, PrefUtils.class), 3); break;
            case 2: new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(getVersionLabel(this)).setNeutralButton(android.R.string.ok, null).show(); break;
            case 3: FilterDialog.showLabels(this); break;
            case 4: new MyLegendViewer(this).show(); break;
            case 7: new AlertDialog.Builder(this).setTitle(R.string.menu_export_xml).setItems(new CharSequence[] {getString(R.string.export_to_file), getString(R.string.share_via)}, new ChoiceClickListener(this)).show(); break;
            case 8: tabHost.setCurrentTab(2); break;
            case 9: new BackgroundUpdateThread(this, false, handler, ProgressDialog.show(this, null, getString(R.string.computing_app_and_data_sizes), true)).start(); break;
            case 10: startActivity(new Intent(this, ChangeLogActivity.class)); break;
            // 39: the same scan, whose rule drops the cache (OAT) files that no app uses any more.
            case 11: case 39: PathUtils.startUnneededScan(this); break;
            case 12: DebugUtils.dumpHeap(getApplication()); break;
            case 13: new AlertDialog.Builder(this).setTitle(R.string.menu_store_link_recovery).setMessage(R.string.store_link_recovery_message)
                .setPositiveButton(R.string.user_apps, new MainActivityOkListener(this)).setNeutralButton(R.string.user_and_system_apps, new StartBackupClickListener(this)).setNegativeButton(android.R.string.cancel, null).show(); break;
            case 16: showRootSetupSteps(this); break;
            case 17: restartApp(true, true, this); break;
            case 18: startActivity(new Intent(this, AppLabelResolver.class)); break;
            case 19: PathUtils.startIntegrableScan(this); break;
            case 20: PathUtils.showRemoveOverriddenDialog(this); break;
            case 21: new MarketUpdateClickListener(this).onClick(null, 0); break;
            case 22: refreshAppList(handler, true); break;
            case 24: case 31: MenuBatchActions.convertApps(actionId == 24, this); break;
            case 29: showDataProfiles(handler); break;
            case 23: new FilterDialog(this).show(); break;
            // The server's service shows its info screen once the server runs.
            case 25: startService(new Intent(this, HttpServerService.class)); break;
            case 26: startActivity(new Intent(this, AutoUpdateActivity.class)); break;
            case 27: AddonInstaller.startInstallSequence(this); break;
            case 28: toggleStoreCheck(); break;
            case 30: MenuBatchActions.sendBackups(this); break;
            case 34: startActivity(new Intent(this, BackupImportActivity.class)); break;
            case 35: pickImport(); break;
            // The settings' backup folder chooser; a new folder restarts the app (result 5).
            case 37: startActivityForResult(new Intent(this, PrefUtils.class).putExtra("com.example.intent.extra.SCREEN_NAME", "backupLocation"), 3); break;
            default: handler.post(new InfoDialogListener(this));
        }
    }

    /** State of the store's app verification: null when the device has no such setting. */
    public final Boolean getOptionalFlag() {
        String v = Settings.Global.getString(getContentResolver(), "package_verifier_enable");
        return v == null ? null : !"0".equals(v);
    }

    private void toggleStoreCheck() {
        try {
            new ShellCommand("settings put global package_verifier_enable " + (Boolean.TRUE.equals(getOptionalFlag()) ? "0" : "1")).delegate.getLength();
        } catch (Exception e) {
            Log.e(TAG, "Cannot change the store check.", e);
        }
    }

    /** The export choice: 0 writes a file, 1 shares; then the data type is picked. */
    public static void applyChoice(MainActivity a, boolean share) {
        ArrayList<ExtraInfo.DataType> types = new ArrayList<ExtraInfo.DataType>();
        for (ExtraInfo.DataType t : ExtraInfo.DataType.values()) if (t.isAvailable(a)) types.add(t);
        BackupTypeAdapter typeAdapter = new BackupTypeAdapter(a, a, 0, types);
        new AlertDialog.Builder(a).setTitle(R.string.menu_export_xml).setAdapter(typeAdapter, new ExportClickListener2(a, !share, typeAdapter)).show();
    }

    /** The data profiles: a profile to switch to, or the refresh and new-profile rows. */
    private void showDataProfiles(final Handler handler) {
        ProfileManager manager = new ProfileManager();
        ArrayList<Object> rows = new ArrayList<Object>();
        Runnable onChanged = new Runnable() {
            public void run() { refreshAppList(handler, true); }
        };
        manager.adapter = new ProfileListAdapter(manager, this, R.layout.data_profile_item, rows, rows, this, onChanged);
        manager.refreshAdapter(onChanged, this);
        manager.dialog = new AlertDialog.Builder(this).setTitle(R.string.menu_data_profiles).setAdapter(manager.adapter, null).show();
    }

    /** The import: the data type is picked, then its XML file (request 20 + type). */
    private void pickImport() {
        ArrayList<ExtraInfo.DataType> types = new ArrayList<ExtraInfo.DataType>();
        for (ExtraInfo.DataType t : ExtraInfo.DataType.values()) if (t.isAvailable(this)) types.add(t);
        final BackupTypeAdapter typeAdapter = new BackupTypeAdapter(this, this, 0, types);
        new AlertDialog.Builder(this).setTitle(R.string.menu_import_data).setAdapter(typeAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("text/xml"), 20 + ((ExtraInfo.DataType) typeAdapter.getItem(which)).ordinal());
            }
        }).show();
    }

    /** Lets the user pick where a data export goes; the result (request 9-12) sends it. */
    public static void shareFile(MainActivity a, String title, String mimeType, int requestCode) {
        Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pick.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_SEND).setType(mimeType));
        pick.putExtra(Intent.EXTRA_TITLE, title);
        a.startActivityForResult(pick, requestCode);
    }

    private void shareData(final ExtraInfo.DataType type, final Intent target) {
        final File f = new File(getExternalCacheDir(), type.name().toLowerCase() + ".xml");
        try {
            ExtraInfo.runTransfer(type, true, new FileOutputStream(f), null, this, new Runnable() {
                public void run() {
                    startActivity(new Intent(target).setAction(Intent.ACTION_SEND).setType("text/xml").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
                }
            });
        } catch (IOException e) {
            ToastHelper.showToast(getString(R.string.file_write_failed, f.getAbsolutePath()), Toast.LENGTH_LONG);
        }
    }

    public static void startChooser(Intent intent, String title, String fileName, Context context) {
        context.startActivity(Intent.createChooser(intent, title + " " + fileName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void showShareChooser(Intent intent, String title, String fileName, Context context) {
        startChooser(intent, title, fileName, context);
    }

    /** Starts a helper app by package name. */
    public static void startHelper(String packageName, MainActivity a) {
        Intent i = a.getPackageManager().getLaunchIntentForPackage(packageName);
        if (i != null) a.startActivity(i);
        else {
            // Not installed yet: install it as a background task.
            ProgressController c = new ProgressController(new Handler(), a.getApplicationContext());
            BackgroundTaskService.start(new StartupTask(a), c, c.handler, c.context, c.cancelable);
        }
    }

    public static PackageManager packageManagerOf(MainActivity a) { return a.getPackageManager(); }

    public static void showRootSetupSteps(MainActivity a) {
        new AlertDialog.Builder(a).setTitle(R.string.root_setup_steps).setMessage(R.string.root_setup_steps_text).setNeutralButton(android.R.string.ok, null).show();
    }

    /** The buy button: the store page of the licence key app. */
    public static void openRootHelp(Context context) {
        String key = LicenseIntent.withTargetPackage(new Intent()).getPackage();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + key)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (android.content.ActivityNotFoundException e) {
            ToastHelper.showToast(context.getString(R.string.feature_needs_license), Toast.LENGTH_LONG);
        }
    }

    public static String getAppTitle() { return AppContext.appContext.getString(AppContext.getAppIconRes()); }

    /** The screen's theme; other screens share it. */
    public static void prepare(Activity a) { a.setTheme(ThemeUtils.getDefaultThemeId()); }

    public static void launch(Activity a) { a.startActivity(new Intent(a, MainActivity.class)); }

    /** Drops the loaded state and starts over: the start-up checks run again. */
    public static void restartApp(boolean relaunch, boolean recheck, Context context) {
        ArchiveCache.invalidateCache();
        apps = null;
        if (recheck) ((AppContext) context.getApplicationContext()).initDone = false;
        if (instance != null) instance.finish();
        if (relaunch) context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // ---------------------------------------------------------------- start-up checks and device facts

    /** After busybox was found: spreads the tool path and the /dbdata layout to the names the code reads. */
    public static void detectCompatibility() {
        busybox = suPath = SU_PATH = suBinary = TOOL_PREFIX = toolPrefix = shellToolPath = busyboxBinary = tarCommand = busyboxPath;
        hasDbData = useDbdata = backupDatabases = dbdataDatabases = hasDbdataPartition = useDataExternal = hasDbdataSettings;
        hasPrefsData = backupSharedPrefs = dbdataSharedPrefs = hasDbdataSharedPrefs;
        hasPrefsDataJpu = prefsJpu = hasDbdataAppDatabase;
        useTelephonyPath = hasUserDeRoot;
        needsRootCopy = AppEntry.isLollipopOrLater();
        extendedFeatures = enabledFlag = DEBUG = busyboxFound;
        for (String key : new String[] {"ro.product.model", "ro.build.version.release", "ro.build.description", "ro.build.date.utc", "ro.serialno"}) {
            String v = BackupOps.getSystemProperty(key);
            if (v != null) systemProperties.put("sys_" + key, v);
        }
    }

    /** Reads one value of a settings table through sqlite3. */
    public static String readSetting(String dbPath, String table, String name) {
        try {
            ShellCommand c = SqlExecutor.sqliteQuery(dbPath, "SELECT value FROM " + table + " WHERE name = '" + name.replace("'", "''") + "';");
            String v = c.delegate.getReader().readLine();
            c.delegate.getLength();
            return v;
        } catch (Exception e) {
            return null;
        }
    }

    /** LZO goes through busybox, which is tested at start; the other codecs always work. */
    public static boolean isCompressionAvailable(ArchiveCache.Compression c) {
        return c != ArchiveCache.Compression.LZO || shellWorking;
    }

    public static boolean supportsCompression(ArchiveCache.Compression c) { return isCompressionAvailable(c); }

    /** The data was not changed since the newest backup. */
    public static boolean isDataIdentical(AppEntry app, SortedMap<Long, ?> backups) {
        return !backups.isEmpty() && app.backupDate != null && app.backupDate <= backups.lastKey();
    }

    public static boolean isLatestBackup(AppEntry app, SortedMap<Long, ArchiveCache.ArchiveEntry> backups) {
        return isDataIdentical(app, backups);
    }

    /** Icon of a backup: with its APK, or data only. */
    public static int backupIconFor(AppEntry app, ArchiveCache.ArchiveEntry entry) {
        PropertyCache p = ArchiveCache.getDescriptor(entry);
        StorageFile apk = p == null ? null : ArchiveCache.getApkFile(app.packageName, p);
        return apk != null && apk.isReadable() ? R.drawable.backup_full : R.drawable.backup_data;
    }

    public static int getAppIcon(AppEntry app, ArchiveCache.ArchiveEntry entry) { return backupIconFor(app, entry); }

    public static String getLogTag() { return TAG; }
    public static String logTag() { return TAG; }
    public static String getTag() { return TAG; }

    public static File getDexoptDir(Context context) { return new File(StoragePaths.dataDirectory, "dalvik-cache"); }

    public static File getInstallBusyboxFile(Context context) { return getBinary("busybox", binaryResources, context); }

    public static File getInstallSqlite3File(Context context) { return getBinary("sqlite3", binaryResources, context); }

    public static String assetName(String name, ArchKind kind) {
        return AppContext.cpuArch.name().toLowerCase() + "/" + name;
    }

    /** A bundled binary, copied from the assets into the files directory when missing. */
    public static File getBinary(String name, ArchKind kind, Context context) {
        File f = new File(context.getFilesDir(), name);
        if (!f.isFile()) {
            try {
                copy(context.getAssets().open(assetName(name, kind)), f);
                f.setExecutable(true, false);
            } catch (IOException e) {
                Log.w(TAG, "No bundled \"" + name + "\" for this device.");
            }
        }
        return f;
    }

    /** Fetches an add-on APK named by URL. */
    public static void downloadApk(String url, File target, Activity a) throws IOException {
        copy(new URL(url).openStream(), target);
    }

    /** Copies an add-on APK shipped in the assets. */
    public static void downloadApkDirect(String apkName, File target, Activity a) throws IOException {
        copy(a.getAssets().open(apkName), target);
    }

    public static void showMissingFilePickerDialog(String message, Runnable onDismiss, Activity a) {
        new AlertDialog.Builder(a).setMessage(message).setNeutralButton(android.R.string.ok, null)
            .setOnDismissListener(d -> onDismiss.run()).show();
    }

    // ---------------------------------------------------------------- licence

    public static void checkLicense(boolean showResult, boolean recheck, Context context) {
        LicenseChecker.checkLicense(null, null);
    }

    public static File getLicenseFile(Context context) { return new File(context.getFilesDir(), "license.txt"); }

    /** Where a user may put the licence file. */
    public static File[] getLicenseFileCandidates() {
        File ext = StorageUtils.getExternalStorageFile();
        return new File[] {new File(ext, "license.txt"), new File(ext, "Download/license.txt")};
    }

    public static void copyFile(File target, File source) throws IOException {
        copy(new java.io.FileInputStream(source), target);
    }

    private static void copy(InputStream in, File target) throws IOException {
        try (InputStream i = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }
}
