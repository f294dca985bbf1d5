/*
 * Lets the user pick a backup folder in a dialog that lists folders, and saves its path under this
 * preference's key. showDialog reads backupLocation before super.showDialog, which builds the view
 * in onCreateDialogView starting from that folder's nearest existing ancestor; only after that do
 * okButton exist and startScan run. On OK the path goes through the change listener and the old
 * folder is counted with scanFolder. Then either a yes/no prompt about moving that many backups is
 * shown, or the path is saved at once.
 */
package com.pridatia.TitaniumBackup;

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
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.backup.BackupConfig;
import com.pridatia.TitaniumBackup.backup.BackupFile;
import com.pridatia.TitaniumBackup.backup.BackupFormat;
import com.pridatia.TitaniumBackup.util.AppProgressDialog;
import com.pridatia.TitaniumBackup.util.ItemAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class DirectoryChooser_Pref extends DialogPreference {
    static final String logTag = DirectoryChooser_Pref.class.getName();

    /**
     * Entries whose names end with any of these suffixes are not descended
     * into while scanning.
     */
    public static final ArrayList excludedSuffixes;
    static {
        // Holds ".properties" plus both the main and the alternate suffix of every format in
        // BackupConfig.formats; isBackupFile rejects names ending in any of them.
        excludedSuffixes = new ArrayList();
        excludedSuffixes.add(".properties");
        for (BackupFormat extension: (Collection<BackupFormat>) BackupConfig.formats.values()) {
            excludedSuffixes.add(extension.getSuffix());
            excludedSuffixes.add(extension.getAltSuffix());
        }
    }
    
    /**
     * The backup folder from the preferences, read when the dialog is shown.
     */
    File backupLocation;
    
    /**
     * The folder that is currently selected in the dialog.
     */
    File selectedDir;

    private TextView selectionView;
    ListView folderList;
    Button okButton;
    
    /**
     * Fills the low 32 bits of each key that scanFolder adds, so folders with equal backup counts
     * still get distinct keys in discovery order. For example, two folders with 3 backups found
     * first and second get 3<<32 + 0 = 12884901888 and 12884901889.
     */
    private int entryCounter;
    
    /**
     * Directories that are never descended into while scanning.
     */
    private final Set skippedDirs;

    ItemAdapter folderAdapter;

    static void showFolder(DirectoryChooser_Pref pref, File folder) {
        pref.startScan(folder);
    }

    /**
     * Moves every file of {@code sourceDir} into {@code targetDir}, deletes
     * {@code sourceDir} and reports how many files were moved.
     */
    static void moveFiles(File sourceDir, File targetDir, Context context) {
        // listFiles gives null when sourceDir is not a readable directory; then nothing moves,
        // nothing is deleted and the toast reports 0 out of 0.
        File[] files = sourceDir.listFiles();
        int total;
        int moved;
        if (files != null) {
            total = files.length;
            moved = 0;
            for (File file : files) {
                File target = new File(targetDir, file.getName());
                // renameTo can fail, for example across file systems; a failed file is logged and
                // left in sourceDir.
                if (file.renameTo(target)) {
                    moved++;
                } else {
                    Log.d(logTag,
                            "Failed to move \"" + file.getAbsolutePath() + "\" to \"" + target.getAbsolutePath() + "\"");
                }
            }
            // Deleting a directory only succeeds when it is empty, so sourceDir remains if any
            // file failed to move.
            sourceDir.delete();
        } else {
            moved = 0;
            total = 0;
        }
        ToastUtil.showText(context.getString(R.string.successfully_moved_X_out_of_Y_files, Integer.valueOf(moved),
                Integer.valueOf(total)), 1);
    }

    static void showBackupFolderDialog(DirectoryChooser_Pref pref) {
        new BackupFolderDialog(pref, pref.getContext()).show();
    }

    static void startFolderSearch(DirectoryChooser_Pref pref, File root) {
        // Bound to the calling thread's looper and passed to the search thread along with the
        // progress dialog.
        Handler handler = new Handler();
        ProgressDialog dialog = pref.createScanDialog(true);
        // The message is kept to one line and shortened in the middle, so a long path still shows
        // its start and end.
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setSingleLine(true);
        messageView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        new FolderSearchThread(pref, root, dialog, handler).start();
    }
    
    public DirectoryChooser_Pref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(R.string.use_the_current_folder);
        
        // /proc, /sys and /dev are kernel pseudo-filesystems; scanFolder never enters them.
        skippedDirs = new HashSet();
        skippedDirs.add(new File("/proc"));
        skippedDirs.add(new File("/sys"));
        skippedDirs.add(new File("/dev"));
    }

    @Override
    protected final View onCreateDialogView() {
        final View masterView = super.onCreateDialogView();
        
        // backupLocation is set in showDialog before this runs; without it there is no starting
        // folder.
        if (backupLocation == null) {
            throw new RuntimeException();
        }
        selectedDir = backupLocation;
        // Walks up to the nearest existing directory; for example, a missing
        // /sdcard/TitaniumBackup gives /sdcard.
        while (!selectedDir.isDirectory()) {
            selectedDir = selectedDir.getParentFile();
        }
        
        final TextView  warningText      = (TextView) masterView.findViewById(R.id.textView_warning);
        final TextView  selectDirText    = (TextView) masterView.findViewById(R.id.textView_please_select_backup_target_folder);
        final Button    auto_detect      = (Button) masterView.findViewById(R.id.button_auto_detect_backup_folders);
        
        // The warning appears only when the configured folder itself is not a directory, although
        // the selection has already fallen back to an ancestor.
        if (!backupLocation.isDirectory()) {
            warningText.setText(getContext().getString(R.string.current_backup_location_X_cannot_be_accessed, backupLocation.getAbsolutePath()));
            warningText.setVisibility(View.VISIBLE);
        }
        
        selectionView  = (TextView) masterView.findViewById(R.id.textView_current_selection);
        folderList     = (ListView) masterView.findViewById(R.id.theListView);

        selectDirText.setText(getContext().getString(R.string.please_select_backup_target_folder) + " " + getContext().getString(R.string.key_X_goes_to_parent_directory, getContext().getString(R.string.back_key)));

        // Starts empty; startScan clears it before each listing.
        folderAdapter = new FolderListAdapter(this, getContext(), new ArrayList<String>());
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener(new FolderClickListener(this));
        
        auto_detect.setOnClickListener(new AutoDetectClickListener(this));
        
        return masterView;
    }

    @Override
    protected final void showDialog(Bundle state) {
        // Must be read before super.showDialog, which builds the view through onCreateDialogView,
        // where backupLocation is needed.
        backupLocation = BackupConfig.getBackupFolder(getSharedPreferences());
        
        super.showDialog(state);
        okButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

        // The dialog cannot be cancelled.
        getDialog().setCancelable(false);
        
        // With cancelling turned off, the back key no longer closes the dialog, so key presses are
        // left to DialogKeyListener.
        getDialog().setOnKeyListener(new DialogKeyListener(this));
        
        startScan(selectedDir);
    }

    
    /**
     * Recursively counts the backup files below a folder.
     *
     * @param dir
     *            the directory to be scanned recursively
     * @param namesMap
     *            receives one entry for every folder that holds backup files.<br>
     *            Key: <code>(number_of_titanium_files << 32) + entryCount++</code><br>
     *            Value: <code>dir</code>.
     *
     * @param teh_cb
     *            receives the entry count of each listed folder, each
     *            processed entry and the end of each listed folder
     */
    final void scanFolder(final File dir, final SortedMap namesMap, final ScanProgressCallback teh_cb) {
        int titaniumFiles = 0;
        // list gives null for a non-directory or an unreadable folder; such a folder reports
        // nothing to the callback and adds no key.
        final String[] inBackupDir = dir.list();
        if (inBackupDir != null) {
            // The total grows as each nested folder is listed, so it is not known until the scan
            // ends.
            teh_cb.addToTotal(inBackupDir.length);
            
            for (final String entry: inBackupDir) {
                // Names that parse as a backup file are counted; the others are followed only if
                // they end in no excluded suffix and are directories.
                if (BackupFile.parse(entry) != null) {
                    ++titaniumFiles;
                } else if (isBackupFile(entry)) {
                    final File maybeNestedDir = new File(dir, entry);
                    if (maybeNestedDir.isDirectory()) {
                        boolean isDirActuallyNotRedirected = true;
                        try {
                            final File canonicalMaybeNestedDir = maybeNestedDir.getCanonicalFile();
                            // A directory whose canonical path differs, such as a symbolic link,
                            // is not entered, which keeps links from causing loops or double
                            // counts. If the canonical path cannot be read, the entry is entered
                            // anyway.
                            isDirActuallyNotRedirected = canonicalMaybeNestedDir.equals(maybeNestedDir);
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                        if (isDirActuallyNotRedirected) {
                            if (!skippedDirs.contains(maybeNestedDir)) {
                                scanFolder(maybeNestedDir, namesMap, teh_cb);
                            }
                        }
                    }
                }
                // Called once per entry, after any recursion into that entry has finished.
                teh_cb.entryDone(dir);
            }
            teh_cb.folderDone();

            if (titaniumFiles != 0) {
                // The cast to long comes before the shift because Java leaves an int shifted by 32
                // unchanged. Only folders with at least one backup file get a key, and the largest
                // key belongs to a folder with the most of them.
                namesMap.put(((long)titaniumFiles << 32) + entryCounter++, dir);
            }
        }
    }

    /**
     * Shows a dialog with a localized "Scanning"/"please wait" message.
     *
     * @param showProgress
     *            whether the dialog shows a horizontal progress bar
     *
     * @return the generated user interface element
     */
    private ProgressDialog createScanDialog(boolean showProgress) {
        ProgressDialog ret = new AppProgressDialog(getContext());
        ret.setTitle(R.string.Scanning);
        ret.setMessage(getContext().getString(R.string.please_wait));
        if (showProgress) {
            ret.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            ret.setMax(1 << 24);
        }
        ret.show();
        return ret;
    }
    
    /**
     * Shows the given folder and lists its contents in the background.
     *
     * @param path
     *            the folder to be displayed
     */
    private void startScan(final File path) {
        // OK is disabled and the old entries removed before the new folder is listed.
        okButton.setEnabled(false);
        selectionView.setText(path.getAbsolutePath());
        folderAdapter.clear();
        
        final Handler handler = new Handler();
        final ProgressDialog theDialog = createScanDialog(false);
        new FolderListThread(this, path, handler, theDialog).start();
    }
    
    /**
     * Whether the file name ends with none of the excluded suffixes.
     *
     * @param fileName
     *            a filename to test
     *
     * @return false if the name ends with an excluded suffix
     */
    static boolean isBackupFile(final String fileName) {
        for (Object _excludedSuffix: excludedSuffixes) {
            String excludedSuffix = (String) _excludedSuffix;
            // The test is a case-sensitive suffix match, so "app.properties" fails but
            // "app.PROPERTIES" passes.
            if (fileName.endsWith(excludedSuffix)) return false;
        }
        
        return true;
    }
    
    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final PreferenceManager mgr = getPreferenceManager();
            final Preference.OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
            final String newPreference = selectedDir.getAbsolutePath();
            
            final boolean doSaveSelection;
            // Without a change listener the new path is always accepted; otherwise the listener
            // can veto it by returning false.
            if (listener == null) {
                doSaveSelection = true;
            } else {
                final Preference dummyPref = mgr.findPreference(getKey());
                doSaveSelection = listener.onPreferenceChange(dummyPref, newPreference);
            }
            
            if (doSaveSelection) {
                int titaniumFiles = 0;
                // Only a changed folder is scanned, and the scan runs synchronously on the calling
                // thread.
                if (!selectedDir.equals(backupLocation)) {
                    final SortedMap namesMap = new TreeMap();
                    final long start = System.currentTimeMillis();
                    scanFolder(backupLocation, namesMap, new ScanProgressCallback(null,null));
                    Log.d(logTag, "onDialogClosed(): Folder scan took " + (System.currentTimeMillis() - start) + " ms.");
                    // lastKey is the largest key, so the count taken from it belongs to one folder
                    // with the most files and is not a total. For example, keys (3<<32)+0 and
                    // (7<<32)+1 give 7.
                    if (!namesMap.isEmpty()) {
                        // Extract the most significant 32 bits
                        titaniumFiles = (int) ((Long) namesMap.lastKey() >>> 32);
                    }
                }
                
                // A count of zero, or an unchanged folder, saves the path directly without asking.
                if (titaniumFiles != 0) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getContext().getString(R.string.backup_location_changed_from_X_to_Y_do_you_want_the_Z_backups_to_be_moved_now, backupLocation.getAbsolutePath(), selectedDir.getAbsolutePath(), titaniumFiles));
                    builder.setPositiveButton(R.string.yes, new MoveBackupsYesListener(this, newPreference, mgr));
                    builder.setNegativeButton(R.string.no, new MoveBackupsNoListener(this, newPreference, mgr));
                    builder.show();
                } else {
                    saveLocation(newPreference, mgr);
                }
            }
        }
        
        super.onDialogClosed(positiveResult);
    }

    final void saveLocation(final String newPreference, final PreferenceManager mgr) {
        mgr.getSharedPreferences().edit().putString(getKey(), newPreference).commit();
    }

    @Override
    protected final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected final void onSetInitialValue(boolean restoreValue, Object _defaultValue) {
        // Only when there is no stored value is the XML default written to shared preferences.
        if (!restoreValue) {
            final String defaultValue = (String) _defaultValue;
            getSharedPreferences().edit().putString(getKey(), defaultValue).commit();
        }
    }
}
