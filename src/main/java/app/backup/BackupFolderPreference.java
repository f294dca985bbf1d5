package app.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The <code>Preference</code> class that allows choosing a directory as a backup location. The
 * user may search for existing backups while selecting the location.
 */
public final class BackupFolderPreference extends DialogPreference {

    /** The tag for logging. */
    static final String TAG = BackupFolderPreference.class.getName();

    /** The file suffixes of names that are not scanned. */
    private static ArrayList<String> ignoredSuffixes;

    static {
        // Built once for all codecs, with both archive variants. A name ending in any of these is
        // never descended into.
        ignoredSuffixes = new ArrayList<String>();
        ignoredSuffixes.add(".properties");
        for (ArchiveCache.Codec codec: (java.util.Collection<ArchiveCache.Codec>) ArchiveCache.codecs.values()) {
            ignoredSuffixes.add(codec.getArchiveSuffix(false));
            ignoredSuffixes.add(codec.getArchiveSuffix(true));
            ignoredSuffixes.add(codec.getApkSuffix());
            ignoredSuffixes.add(codec.getOdexSuffix());
        }
    }

    /** The TextView showing the current path. */
    TextView pathLabel;

    /** The TextView showing some info about the displayed item. */
    private TextView infoLabel;

    /** The ListView showing the folder list. */
    ListView folderList;

    /** The OK button. */
    Button okButton;

    /** The chosen backup folder. */
    StorageFile backupFolder;

    /** The currently selected folder. */
    StorageFile currentFolder;

    /** Some folders not to scan. */
    private final HashSet skipDirs;

    /** Folder names not to scan. */
    private final HashSet skipNames;

    /** A counter that keeps the keys of the scan results unique. */
    private int entryCounter;

    /** The adapter to show the backup folder contents. */
    FolderAdapter folderAdapter;

    /** A row of the location menu: either a built-in option or a storage entry. */
    static final class ListRow {

        /** The built-in option, or <code>0</code> for a storage entry. */
        final int code;

        /** The storage entry, or <code>null</code> for a built-in option. */
        final StorageUsageView.StorageEntry option;

        /**
         * Creates a new <code>ListRow</code> for the specified built-in option.
         *
         * @param code the option code
         */
        public ListRow(int code) {
            this.code = code;
            this.option = null;
        }

        /**
         * Creates a new <code>ListRow</code> for the specified storage entry.
         *
         * @param option the displayed storage entry
         */
        public ListRow(StorageUsageView.StorageEntry option) {
            // Code 0 marks a storage entry. SelectionMode values start at 1, so they never clash
            // with it.
            this.code = 0;
            this.option = option;
        }
    }

    /**
     * Instantiates a new <code>BackupFolderPreference</code> with the specified
     * <code>Context</code> and <code>AttributeSet</code>.
     *
     * @param context the <code>Context</code> the preference is integrated in
     * @param attrs the attributes of the <code>Preference</code>
     */
    public BackupFolderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(R.string.view_save);
        skipDirs = new HashSet();
        skipDirs.add(new File("/proc"));
        skipDirs.add(new File("/sys"));
        skipDirs.add(new File("/dev"));
        if (StorageUtils.legacyStorageLayout) {
            // Ignore everything in /storage/emulated but /storage/emulated/legacy.
            RawFile fakeStorage = new RawFile(new File("/storage/emulated/"));
            // A null listing adds nothing, and then every emulated user folder is scanned.
            File[] storageContents = fakeStorage.listFiles();
            if (storageContents != null) {
                Collections.addAll(skipDirs, storageContents);
                // File drops the trailing slash, so this matches the listed legacy entry.
                skipDirs.remove(new File("/storage/emulated/legacy/"));
            }
        }
        // These paths only take effect for local files, where scanFolder compares subDir.toFile()
        // against the set.
        skipDirs.add(new File(StoragePaths.systemAppPath));
        skipDirs.add(new File(StoragePaths.systemLibPath));
        skipDirs.add(new File("/system/bin"));
        skipDirs.add(new File("/system/customize"));
        skipDirs.add(new File("/system/etc"));
        skipDirs.add(new File("/system/fonts"));
        skipDirs.add(new File("/system/framework"));
        skipDirs.add(new File("/system/media"));
        skipDirs.add(new File("/system/usr"));
        skipDirs.add(new File("/system/xbin"));

        skipNames = new HashSet();
        // Matched by exact, case-sensitive name, so "DCIM" is not skipped by this entry.
        skipNames.add(StoragePaths.cacheDirName);
        skipNames.add("dcim");
        skipNames.add(".thumbnails");
    }

    private NonCancelableProgressDialog createProgressDialog(boolean determinate) {
        NonCancelableProgressDialog dialog = new NonCancelableProgressDialog(getContext());
        dialog.setTitle(R.string.progress_title);
        dialog.setMessage(getContext().getString(R.string.filesystem_scan));
        if (determinate) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The scan progress is scaled to this maximum.
            dialog.setMax(1 << 24);
        }
        dialog.show();
        // Set after show() and only from API 11 on, the first level with a progress number format.
        if (determinate && AppEntry.isApiAtLeast(11)) {
            ActionBarCompat.ProgressDialog_setProgressNumberFormat(dialog, null);
        }
        return dialog;
    }

    /**
     * Shows the specified directory and starts scanning it in the background.
     *
     * @param dir the directory to check
     */
    void startScan(final StorageFile dir) {
        // OK is disabled as the scan starts. This scan uses an indeterminate dialog.
        okButton.setEnabled(false);
        String actualPath = dir.getDisplayPath();
        Spanned html = Html.fromHtml(getContext().getString(R.string.not_a_backup_dir, actualPath) +
                " <u>" + getContext().getString(R.string.scanning_for_backups) + "</u>");
        pathLabel.setText(html);
        infoLabel.setText(dir.getMimeType());
        folderAdapter.clear();
        Handler handler = new Handler();

        NonCancelableProgressDialog progressDialog = createProgressDialog(false);
        new FolderScanThread(this, dir, handler, progressDialog).start();
    }

    /**
     * Scans a directory recursively. Also uses the directory to compute values for the progress
     * bar. Results are put into a {@link java.util.SortedMap SortedMap}.
     *
     * @param dir the directory to scan
     * @param dirMap the map to store results in
     * @param state various properties describing the scan state
     */
    void scanFolder(StorageFile dir, SortedMap<Long, StorageFile> dirMap, ScanState state) {
        int count = 0;
        String[] children = dir.list2();
        // An unlistable folder adds nothing and pushes no segment, so the segment stack stays
        // balanced.
        if (children == null) {
            return;
        }
        int len = children.length;

        // Each level splits its parent's step into len parts: size multiplies by len, and the new
        // segment starts at the parent's progress. Example: a root with 4 entries gets size 4 and
        // scale 4194304. A child with 2 entries gets size 8 and scale 2097152, so its two entries
        // together advance one parent step.
        state.segments.add(new ScanSegment(
                len * state.segments.get(state.segments.size() - 1).size,
                state.segments.get(state.segments.size() - 1).progress));
        for (String name: children) {
            // Backup-named entries are counted for this folder and never descended into.
            if (ArchiveCache.ArchiveEntry.backupCodecOf(name) != null) {
                ++count;
            } else if (isScannable(name)) {
                StorageFile subDir = dir.resolveChild(name);
                boolean isCorrectFile = subDir.isDirectory2();
                if (isCorrectFile && !skipNames.contains(name)) {
                    try {
                        // The result decides whether to descend. On IOException, isCorrectFile
                        // keeps the isDirectory2 value, which is true.
                        isCorrectFile = subDir.createFile();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    if (isCorrectFile) {
                        // skipDirs holds plain Files, so it is consulted for local entries only.
                        if (subDir.isLocalFile()) {
                            File subFile = subDir.toFile();
                            isCorrectFile = !skipDirs.contains(subFile);
                        }
                        if (isCorrectFile) {
                            scanFolder(subDir, dirMap, state);
                        }
                    }
                }
            }

            // Re-read after the recursion, which pushed and popped its own segments.
            ScanSegment currentSegment = state.segments.get(state.segments.size() - 1);
            currentSegment.progress += currentSegment.scale;
            // Posts every 128 entries (low seven bits zero), and only when a dialog exists. The
            // synchronous scan in onDialogClosed has none and never posts.
            if (((state.processed += 1) & 0x7f) == 0 && state.progressDialog != null) {
                int progress = state.segments.get(state.segments.size() - 1).progress;
                state.handler.post(new ScanProgressUpdate(state, dir, progress));
            }
        }
        // Pops this level, so the parent's segment is current again for its next entry.
        state.segments.remove(state.segments.size() - 1);

        // The key orders the folders by their backup count, then by the order in which they were found.
        if (count != 0) {
            // Example: 3 backups with counter 5 give (3 << 32) + 5 = 12884901893. entryCounter is
            // never reset, so keys also stay distinct across scans.
            dirMap.put(((long) count << 32) + entryCounter++, dir);
        }
    }

    static void savePath(BackupFolderPreference pref, String value, PreferenceManager manager) {
        manager.getSharedPreferences().edit().putString(pref.getKey(), value).commit();
    }

    static void openFolder(BackupFolderPreference pref, StorageFile dir) {
        pref.startScan(dir);
    }

    static void moveBackups(BackupFolderPreference pref, StorageFile source, StorageFile target,
            Context context) {
        // Moves every child, not only backups, and counts the backups moved against the backups
        // there. An unlistable source reports 0 of 0.
        StorageFile[] children = source.listChildren();
        int total = 0;
        int moved = 0;
        if (children != null) {
            for (StorageFile child: children) {
                boolean isBackup = ArchiveCache.ArchiveEntry.backupCodecOf(child.getName()) != null;
                if (isBackup) {
                    total++;
                }
                StorageFile destination = target.resolveChild(child.getName());
                StorageFile result = child.moveTo(destination);
                if (result != null) {
                    if (child.isLocalFile()) {
                        MediaScanQueue.deleteFile(child.toFile());
                    }
                    if (result.isLocalFile()) {
                        MediaScanQueue.scanFile(result.toFile());
                    }
                    if (isBackup) {
                        moved++;
                    }
                } else {
                    Log.w(TAG, "Failed to move \"" + child.getMimeType() + "\" to \"" +
                            destination.getMimeType() + "\"");
                }
            }
            // Deletion is tried even after failed moves. Only a local folder is removed from the
            // media index.
            if (source.delete() && source.isLocalFile()) {
                MediaScanQueue.queueDelete(source.toFile());
            }
        }
        // Shown even when nothing was moved.
        ToastHelper.showToast(context.getString(R.string.backups_moved, moved, total), 1);
    }

    static void showFolderDialog(BackupFolderPreference pref) {
        new FolderDialog(pref, pref.getContext()).show();
    }

    static void startFullScan(BackupFolderPreference pref, StorageFile dir) {
        Handler handler = new Handler();
        ProgressDialog dialog = pref.createProgressDialog(true);
        // The dialog is already shown, so its message view exists. One line with a middle ellipsis
        // keeps long paths on one line, showing both ends.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        message.setSingleLine(true);
        message.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        new ScanThread2(pref, dir, dialog, handler).start();
    }

    static boolean isScannable(String name) {
        // A plain case-sensitive suffix test over the codec suffixes and ".properties".
        for (String suffix: ignoredSuffixes) {
            if (name.endsWith(suffix)) {
                return false;
            }
        }
        return true;
    }

    static void showLocationMenu(BackupFolderPreference pref) {
        AlertDialog.Builder builder = new AlertDialog.Builder(pref.getContext());
        builder.setTitle(R.string.choose_location);
        HashMap<StorageUsageView.StorageType, StorageUsageView.StorageEntry> entries =
                StorageUsageView.getAvailableStorages(true);
        ArrayList rows = new ArrayList();
        for (int mode: SelectionMode.values()) {
            boolean available;
            // Modes start at 1, so mode - 1 indexes the case table. Only case 1 depends on
            // the document tree picker of API 21.
            switch (SelectionModeSwitch.cases[mode - 1]) {
                case 1:
                    available = AppEntry.isApiAtLeast(21);
                    break;
                default:
                    available = true;
                    break;
            }
            if (available) {
                rows.add(new ListRow(mode));
            }
        }
        // Storage entries follow the built-in options, in HashMap iteration order, which is
        // unspecified.
        for (StorageUsageView.StorageEntry entry: entries.values()) {
            rows.add(new ListRow(entry));
        }
        builder.setAdapter(new VersionInfoAdapter(pref, pref.getContext(), R.layout.location_option, rows, rows),
                new StorageOptionListener(pref, rows));
        builder.show();
    }

    @Override
    protected final View onCreateDialogView() {
        View result = super.onCreateDialogView();

        // showDialog sets backupFolder before super.showDialog builds this view.
        if (backupFolder == null) {
            throw new RuntimeException();
        }

        currentFolder = backupFolder;

        // An unwritable folder falls back to the root directory as the starting point.
        if (!currentFolder.canWrite()) {
            Log.e(TAG, "We don't have access rights to the current backup folder => " +
                    "reverting to a default backup location.");
            currentFolder = new RawFile(new File("/"));
        }

        // Walks up until a directory is reached, so a missing folder opens at its nearest existing
        // parent.
        while (!currentFolder.isDirectory2()) {
            currentFolder = currentFolder.getParent();
        }

        TextView warningText = (TextView) result.findViewById(R.id.warning);
        TextView infoText = (TextView) result.findViewById(R.id.backup_folder_info);
        Button clearButton = (Button) result.findViewById(R.id.clear);

        // Judged on the saved folder, not on the fallback chosen above.
        if (!backupFolder.canWrite() || !backupFolder.isDirectory2()) {
            warningText.setText(getContext().getString(R.string.missing_backup_dir,
                    backupFolder.getMimeType()));
            warningText.setVisibility(View.VISIBLE);
        }

        pathLabel = (TextView) result.findViewById(R.id.path);
        infoLabel = (TextView) result.findViewById(R.id.type);
        folderList = (ListView) result.findViewById(R.id.folder_list);

        String hint = getContext().getString(R.string.help_backup_folder) + ' ' +
                getContext().getString(R.string.skip_folders_hint,
                        getContext().getString(R.string.skip_folders_hint_menu));
        infoText.setText(hint);

        folderAdapter = new FolderAdapter(this, getContext(), R.layout.backup_folder_entry,
                                          new ArrayList<FolderItem>());
        folderList.setAdapter(folderAdapter);

        folderList.setOnItemClickListener(new FolderClickListener(this));

        clearButton.setOnClickListener(new DialogClickListener(this));

        pathLabel.setOnClickListener(new PathClickListener(this));

        return result;
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int backupCount = 0;
            PreferenceManager prefManager = getPreferenceManager();
            Preference.OnPreferenceChangeListener changeListener = getOnPreferenceChangeListener();
            String currentValue = PackageLookup.toPath(currentFolder);
            // A change listener can veto the save. Without one, the save goes ahead.
            boolean continueSave =
                    (changeListener != null) ?
                            changeListener.onPreferenceChange(prefManager.findPreference(getKey()), currentValue) :
                            true;
            if (continueSave) {
                // The old folder is scanned only when the choice changed, synchronously here and
                // without a progress dialog. A SecurityException just means no move is offered.
                if (!currentFolder.equals(backupFolder)) {
                    try {
                        SortedMap<Long, StorageFile> dirMap = new TreeMap<Long, StorageFile>();
                        long startTime = System.currentTimeMillis();
                        scanFolder(backupFolder, dirMap, new ScanState(null, null));
                        Log.d(TAG, "onDialogClosed(): Folder scan took " +
                                (System.currentTimeMillis() - startTime) + " ms.");
                        if (!dirMap.isEmpty()) {
                            // TreeMap keys ascend, so this is the largest key. Its upper 32 bits
                            // hold that folder's backup count.
                            backupCount = (int) (dirMap.lastKey() >>> 32);
                        }
                    } catch (SecurityException seca) {
                        Log.e(TAG, "onDialogClosed(): Failed to scan the current backups folder " +
                              "=> will not offer to move backups to the new location.", seca);
                    }
                }
                // When backups are found, saving is left to the dialog's button listeners.
                // Otherwise the path is saved right away.
                if (backupCount != 0) {
                    AlertDialog.Builder moveBackupsDialog = new AlertDialog.Builder(getContext());
                    moveBackupsDialog.setMessage(getContext().getString(
                            R.string.move_backups, backupFolder.getMimeType(),
                            currentFolder.getMimeType(), backupCount));
                    moveBackupsDialog.setPositiveButton(R.string.yes,
                            new ConfirmClickListener2(this, currentValue, prefManager));
                    moveBackupsDialog.setNegativeButton(R.string.no,
                            new ApplyClickListener(this, currentValue, prefManager));
                    moveBackupsDialog.show();
                } else {
                    prefManager.getSharedPreferences().edit().putString(getKey(), currentValue).commit();
                }
            }
        }
        // Called whether or not the value was saved.
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (!restoreValue) {
            // When no stored value is restored, the default overwrites the preference at once.
            getSharedPreferences().edit().putString(getKey(), (String) defaultValue).commit();
        }
    }

    @Override
    protected final void showDialog(Bundle state) {
        // Loaded before super.showDialog, which builds the view through onCreateDialogView, and
        // that view needs backupFolder.
        backupFolder = ArchiveCache.openBackupFolderUnchecked(getSharedPreferences());
        super.showDialog(state);
        // The button exists only once the dialog is shown, and startScan below disables it, so
        // this order is required.
        okButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // Not cancelable. The back key goes to BackKeyListener instead.
        getDialog().setCancelable(false);
        getDialog().setOnKeyListener(new BackKeyListener(this));
        startScan(currentFolder);
    }

    static final class ScanState {

        final ArrayList<ScanSegment> segments = new ArrayList<ScanSegment>();
        final ProgressDialog progressDialog;
        final Handler handler;
        /**
         * Counts every entry visited across all levels, and sets the 128-entry posting interval.
         */
        int processed;

        public ScanState(ProgressDialog progressDialog, Handler handler) {
            this.progressDialog = progressDialog;
            this.handler = handler;
            this.processed = 0;
            // The root segment has size 1 and scale 1 << 24, so the whole scan spans 0 to
            // 16777216.
            segments.add(new ScanSegment(1, 0));
        }
    }

    static final class ScanSegment {

        final int size;
        final int scale;
        int progress;

        public ScanSegment(int size, int progress) {
            this.size = size;
            // Size 0 gives scale 0 instead of dividing by zero. Sizes above 1 << 24 also give 0,
            // so such deep levels no longer advance the bar.
            this.scale = (size != 0) ? ((1 << 24) / size) : 0;
            this.progress = progress;
        }
    }

    /** A folder of the folder list together with its number of backups. */
    final class FolderItem {

        public final StorageFile folder;
        public final int backupCount;

        public FolderItem(StorageFile folder, int backupCount) {
            this.folder = folder;
            this.backupCount = backupCount;
        }

        @Override
        public final String toString() {
            return folder.getMimeType() + " (" + getContext().getString(R.string.backup_count, backupCount) + ")";
        }
    }

    static final class DialogItem {

        final int type;
        final StorageFile folder;
        final String label;
        /**
         * Left at 0 except by the two-argument constructor.
         */
        int extra;

        /**
         * Creates a new <code>DialogItem</code> for the specified type code.
         *
         * @param type the type code
         */
        public DialogItem(int type) {
            this.type = type;
            this.folder = null;
            this.label = null;
        }

        /**
         * Creates a new <code>DialogItem</code> of the specified type and with an extra integer.
         *
         * @param type the type code
         * @param extra the extra integer
         */
        public DialogItem(int type, int extra) {
            this(type);
            this.extra = extra;
        }

        /**
         * Creates a new <code>DialogItem</code> of the specified type and with a displayed
         * <code>StorageFile</code> and <code>String</code>.
         *
         * @param type the type code
         * @param folder the displayed <code>StorageFile</code>
         * @param label the displayed <code>String</code>
         */
        public DialogItem(int type, StorageFile folder, String label) {
            this.type = type;
            this.folder = folder;
            this.label = label;
        }
    }

    /** The kinds of the folder list's rows. */
    static final class ItemKind {

        /** The number of backups in the shown folder (in <code>extra</code>). */
        public static final int BACKUPS = 1;

        /** A subfolder that holds backups. */
        public static final int SELECTED = 2;

        /** Any other subfolder. */
        public static final int OTHER = 3;
    }

    static final class ActionType {

        public static final int ACTION_1 = 1;

        public static final int ACTION_2 = 2;

        public static final int ACTION_3 = 3;

        public static final int ACTION_4 = 4;

        public static final int ACTION_5 = 5;

        public static final int ACTION_6 = 6;

        public static final int ACTION_7 = 7;

        public static final int ACTION_8 = 8;

        private static final int[] VALUES = {
                ACTION_1, ACTION_2, ACTION_3, ACTION_4, ACTION_5, ACTION_6, ACTION_7, ACTION_8
        };

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared table.
            return (int[]) VALUES.clone();
        }
    }

    /** The built-in options of the location menu. */
    static final class SelectionMode {

        public static final int KIND_A = 1;

        public static final int KIND_B = 2;

        public static final int KIND_C = 3;

        private static final int[] VALUES = {KIND_A, KIND_B, KIND_C};

        public static int[] values() {
            // Returns a copy, so the shared table stays unchanged.
            return (int[]) VALUES.clone();
        }
    }
}
