/*
 * Runs on its own thread to list the entries of a backup source and sort them into two results:
 * the names directly under AppLabelResolver.TWRP_DIR, and a map from names to .apk paths under
 * AppLabelResolver.CWM_LABEL. target.slot chooses the source: a busybox find over backupDir, the
 * names given to the constructor, a tab-separated list file, or tar listings of archive files
 * built as a shell command. Only ARCHIVE gets a second try with another GzipMode value, and only
 * when the first listing is marked failed. The mode that worked and two path-layout flags are
 * written back onto the shared target. When listing ends, listFile goes to
 * AppLabelResolver.access$2000, backupDir is deleted, and a ScanCompleteTask is posted to the
 * owner's UI thread with the results.
 */
package app.backup;

import android.app.ProgressDialog;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class BackupScanner extends Thread {
    /**
     * Read only for the SELECTED slot, where each name gets StoragePaths.dataDirectoryPathRelative
     * prepended; every element is cast to String.
     */
    private ArrayList selectedNames;
    /**
     * Root that the FIND slot searches; it is deleted recursively once run() reaches its end,
     * whatever the slot.
     */
    private File backupDir;
    /**
     * Not read while listing; it is only passed to AppLabelResolver.access$2000 afterwards.
     */
    private File listFile;
    final ProgressDialog progressDialog;
    final RestoreItemClickListener controller;
    /**
     * Shared with the UI callback: run() writes sizeBytes, encrypted and compressed on it from
     * this thread before it posts ScanCompleteTask.
     */
    final AppLabelResolver.BackupTarget target;

    BackupScanner(RestoreItemClickListener controller, AppLabelResolver.BackupTarget target, File backuptemp, ArrayList files, File listFile, ProgressDialog progress) {
        this.controller = controller;
        this.target = target;
        backupDir = backuptemp;
        selectedNames = files;
        this.listFile = listFile;
        progressDialog = progress;
    }

    /** Wraps a value in single quotes so the shell passes it through literally. */
    private static String shellQuote(String value) {
        // For example, it's becomes 'it'\''s': the quote is closed, an escaped quote is added, and
        // the quote is reopened.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public final void run() {
        Set dirs = new HashSet();
        Map apkMap = new HashMap();
        ArrayList files = null;
        // Count of leading characters cut from each entry before it is sorted. Only FIND sets it
        // to a nonzero value: the length of backupDir's absolute path plus the slash, so find
        // output becomes relative.
        int rootPrepLength = 0;
        try {
            int[] modes;
            if (target.slot == AppLabelResolver.ProgressStage.ARCHIVE) {
                modes = new int[] { AppLabelResolver.GzipMode.UNCOMPRESSED, AppLabelResolver.GzipMode.COMPRESSED };
            } else {
                modes = new int[] { AppLabelResolver.GzipMode.UNCOMPRESSED };
            }
            boolean hadDotPrefix = false;
            int len = modes.length;

            // Each pass builds files anew. The loop stops at the first pass not marked failed. If
            // every pass fails, files keeps the last, empty list and target.sizeBytes is not
            // written.
            for (int i = 0; i < len; ++i) {
                int mode = modes[i];
                ReaderSource s;
                if (target.slot == AppLabelResolver.ProgressStage.FIND) {
                    String root = backupDir.getAbsolutePath() + "/";
                    s = new ShellCommand(MainActivity.busyboxPath + " find " + shellQuote(root));
                    rootPrepLength = root.length();
                } else if (target.slot == AppLabelResolver.ProgressStage.SELECTED) {
                    s = null;
                    rootPrepLength = 0;
                } else if (target.slot != AppLabelResolver.ProgressStage.ARCHIVE_COMPRESSED && target.slot != AppLabelResolver.ProgressStage.ARCHIVE) {
                    if (target.slot != AppLabelResolver.ProgressStage.LIST_FILE) {
                        throw new RuntimeException();
                    }
                    s = null;
                } else {
                    boolean compressed = target.slot == AppLabelResolver.ProgressStage.ARCHIVE_COMPRESSED;
                    // One command per archive file, joined by " ; " so every listing arrives on
                    // one stream. Two files give: cat 'A'<mode text> | tar -t ; cat 'B'<mode text>
                    // | tar -t ; where the mode text is access$700(mode). With compressed set, a *
                    // after the closing quote lets the shell match every file whose name starts
                    // with that path.
                    StringBuilder builder = new StringBuilder();
                    for (File file : AppLabelResolver.access$1200(target.imageFile)) {
                        builder.append(MainActivity.busyboxPath).append(" cat ").append(shellQuote(file.getAbsolutePath()));
                        if (compressed)
                            builder.append("*");

                        builder.append(AppLabelResolver.access$700(mode));
                        builder.append(" | ").append(MainActivity.busyboxPath).append(" tar -t");
                        builder.append(" ; ");
                    }

                    s = new ShellCommand(builder.toString());
                    rootPrepLength = 0;
                }

                // Only the shell-listing branch can set this; the list-file and selected-name
                // branches always count as success.
                boolean failed = false;
                if (target.slot != AppLabelResolver.ProgressStage.SELECTED) {
                    if (target.slot == AppLabelResolver.ProgressStage.LIST_FILE) {
                        files = new ArrayList();
                        // Each UTF-8 line is split on tabs. The path column has its first two
                        // characters dropped and CWM_DIR prepended, so ./x becomes CWM_DIR + x.
                        // Without a header, the default DedupFormat picks the column. A header's
                        // second column must parse as an int, or NumberFormatException escapes
                        // run().
                        FileInputStream stream = new FileInputStream(target.imageFile);
                        try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                        boolean firstLine = true;
                        AppLabelResolver.DedupFormat format = new AppLabelResolver.DedupFormat();

                        String line;
                        while ((line = reader.readLine()) != null) {
                            String[] parts = line.split("\t");
                            // A two-column first line is a header naming the path column.
                            if (firstLine && parts.length == 2) {
                                format = new AppLabelResolver.DedupFormat(Integer.parseInt(parts[1]));
                            } else {
                                files.add(AppLabelResolver.CWM_DIR + parts[format.pathIndex].substring(2));
                            }
                            firstLine = false;
                        }

                        } finally {
                            stream.close();
                        }
                    } else {
                        BufferedReader reader = s.getReader();
                        files = new ArrayList();

                        String file;
                        while ((file = reader.readLine()) != null) {
                            // For ARCHIVE images whose name fails access$2400, a leading ./ is
                            // removed and StoragePaths.dataDirectoryRelative is prepended, so
                            // ./a/b becomes dataDirectoryRelative + a/b.
                            if (target.slot == AppLabelResolver.ProgressStage.ARCHIVE && !AppLabelResolver.access$2400(target.imageFile.getName())) {
                                if (file.startsWith("./")) {
                                    file = file.substring(2);
                                    hadDotPrefix = true;
                                }

                                file = StoragePaths.dataDirectoryRelative + file;
                            }

                            files.add(file);
                        }

                        // A pass counts as failed when s.getLength() is nonzero yet no line was
                        // read. Only then does ARCHIVE go on to its second mode.
                        failed = s.getLength() != 0 && files.isEmpty();
                    }
                } else {
                    files = new ArrayList();
                    for (String name : (ArrayList<String>) selectedNames) {
                        files.add(StoragePaths.dataDirectoryPathRelative + name);
                    }
                }

                if (!failed) {
                    target.sizeBytes = mode;
                    break;
                }
            }

            target.encrypted = hadDotPrefix;
            boolean prependCwmDir;
            // For ARCHIVE_COMPRESSED, every entry gets CWM_DIR prepended only when some entry
            // starts with data/ and none starts with TWRP_DIR. So [data/app/x.apk] becomes
            // [CWM_DIR + data/app/x.apk], while a single TWRP_DIR entry leaves the list as it is.
            if (target.slot == AppLabelResolver.ProgressStage.ARCHIVE_COMPRESSED) {
                boolean hasData = false;
                boolean hasTwrpDir = false;
                for (String file : (ArrayList<String>) files) {
                    if (file.startsWith(AppLabelResolver.TWRP_DIR)) {
                        hasTwrpDir = true;
                        continue;
                    }
                    if (file.startsWith("data/")) {
                        hasData = true;
                    }
                }

                prependCwmDir = hasData && !hasTwrpDir;

                if (prependCwmDir) {
                    ArrayList prefixed = new ArrayList();
                    for (String file : (ArrayList<String>) files) {
                        prefixed.add(AppLabelResolver.CWM_DIR + file);
                    }

                    files = prefixed;
                }
            } else {
                // For ARCHIVE this matches the prefixing done while lines were read; every other
                // slot stores false.
                prependCwmDir = target.slot == AppLabelResolver.ProgressStage.ARCHIVE ? !AppLabelResolver.access$2400(target.imageFile.getName()) : false;
            }

            target.compressed = prependCwmDir;

            for (String entry : (ArrayList<String>) files) {
                String path = entry.substring(rootPrepLength);
                boolean archive = target.slot == AppLabelResolver.ProgressStage.ARCHIVE_COMPRESSED || target.slot == AppLabelResolver.ProgressStage.ARCHIVE;
                // Archive listings mark directories with a trailing slash.
                int idx = archive ? path.length() - 1 : -1;
                // 47 is '/'. The first slash after TWRP_DIR must sit at idx. For archives that is
                // the last character, so TWRP_DIR + pkg/ yields pkg but TWRP_DIR + pkg/file is
                // skipped. For other slots idx is -1, meaning no further slash. Repeated names
                // collapse in the set.
                if (path.startsWith(AppLabelResolver.TWRP_DIR) && path.indexOf(47, AppLabelResolver.TWRP_DIR.length()) == idx) {
                    if (path.endsWith("/")) {
                        path = path.substring(0, path.length() - 1);
                    }

                    dirs.add(path.substring(AppLabelResolver.TWRP_DIR.length()));
                    continue;
                }
                // CWM_LABEL + com.foo-1.apk gives key com.foo. Dropping -1 or -2 lets both
                // variants share one key, and a later path replaces an earlier one.
                if (path.startsWith(AppLabelResolver.CWM_LABEL) && path.endsWith(".apk")) {
                    String name = path.substring(AppLabelResolver.CWM_LABEL.length(), path.length() - 4);
                    if (name.endsWith("-1") || name.endsWith("-2")) {
                        name = name.substring(0, name.length() - 2);
                    }

                    apkMap.put(name, path);
                }
            }
        } catch (IOException e) {
            // An IOException ends listing before the sorting loop, so cleanup and the UI callback
            // still run, with dirs and apkMap empty.
            e.printStackTrace();
        }

        AppLabelResolver.access$2000(controller.owner, listFile);
        ShellUtils.deleteTree(backupDir.getAbsolutePath());
        // The list keeps the HashSet's iteration order; it is not sorted.
        ArrayList dirs1 = new ArrayList(dirs);
        // runOnUiThread hands the results to the UI thread, where progressDialog can be dismissed.
        controller.owner.runOnUiThread(new ScanCompleteTask(this, dirs1, apkMap));
    }
}
