/*
 * Dialog that lists an app's data directory, or one of its saved profiles, as an indented file
 * tree. Each SQLite database is expanded into its tables with row counts. Construction either asks
 * for a profile first or calls startLoading right away. startLoading creates a UI handler and a
 * progress dialog and starts ListFilesThread. listBackupFiles fills an entry list and posts
 * progress tasks to that handler. Static helpers build sqlite command lines with single-quote
 * escaping and feed text through a FifoPipe into a database import.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class SqlExecutor
extends Dialog {
    static final String TAG = SqlExecutor.class.getName();
    /**
     * onCreate hands this adapter to the list view, and ItemClickHandler reads tapped rows back
     * from it.
     */
    ArrayAdapter<FileEntry> adapter;
    final AppEntry target;

    public SqlExecutor(AppEntry entry, Context context) {
        super(context);
        this.target = entry;
        // A package with profiles first gets a profile picker whose choice calls startLoading.
        // Otherwise a null name loads the live data directory.
        if (ProfileUtils.hasProfiles(entry.packageName)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setTitle(2131165960);
            // One list backs both the adapter and FileChoiceListener, so a tapped index maps
            // straight to a name.
            ArrayList profiles = new ArrayList(ProfileUtils.listProfilesIn(entry.packageName));
            builder.setAdapter(new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, profiles), new FileChoiceListener(this, profiles));
            builder.show();
        } else {
            this.startLoading(null);
        }
    }

    /**
     * Three spaces per level: n = 2 gives six spaces, and zero or a negative n gives the empty
     * string.
     */
    private static String indent(int n) {
        String result = "";
        while (--n >= 0) {
            result = result + "   ";
        }
        return result;
    }

    /**
     * Each inner quote becomes '\'' (close quote, escaped quote, reopen), so it's becomes
     * 'it'\''s' and the shell sees one literal word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static ShellCommand sqliteQuery(String databasePath, String sql) {
        return SqlExecutor.sqliteQueryWithSeparator(databasePath, sql, null);
    }

    public static ShellCommand sqliteQueryWithSeparator(String databasePath, String sql, String separator) {
        String binary = MainActivity.sqliteBinaryPath;
        // The -separator option appears only for a non-null separator; sqliteQuery always passes
        // null.
        String command = separator != null ? binary + " -separator " + SqlExecutor.shellQuote(separator) : binary;
        // Same escaping as shellQuote, giving a line such as binary 'path/app.db' 'SELECT 1;'.
        String quotedSql = "'" + sql.replace("\'", "\'\\'\'") + "'";
        String commandLine = command + " " + SqlExecutor.shellQuote(databasePath) + " " + quotedSql;
        return new ShellCommand(commandLine);
    }

    void startLoading(String profileName) {
        // A Handler created here binds to the calling thread's looper, so tasks posted from the
        // worker thread run back on this thread.
        Handler handler = new Handler();
        ProgressDialog progressDialog = new NonCancelableProgressDialog(this.getContext());
        progressDialog.setMessage(this.getContext().getString(2131165265));
        // Style 1 is ProgressDialog.STYLE_HORIZONTAL, a bar that the posted increment tasks
        // advance.
        progressDialog.setProgressStyle(1);
        new ListFilesThread(this, profileName, handler, progressDialog).start();
    }

    static void listBackupFiles(SqlExecutor sqlExecutor, ArrayList entries, String profileName, Handler handler, ProgressDialog progressDialog) {
        try {
            ArrayList<String> files = new ArrayList<String>();
            String baseDir;
            // A name equal to the current profile reads the live data directory, the same as null.
            if (profileName != null && !profileName.equals(ProfileUtils.readCurrentProfile(sqlExecutor.target.packageName))) {
                baseDir = ProfileUtils.getProfilesDir(sqlExecutor.target) + "/" + profileName;
            } else {
                baseDir = sqlExecutor.target.getDataDir();
            }
            // find prints paths relative to baseDir such as ./databases/app.db, and skips
            // everything under ./.data_profiles.
            ShellCommand shellCommand = new ShellCommand("cd " + SqlExecutor.shellQuote(baseDir) + " && " + MainActivity.busyboxBinary + " find -path \"./.data_profiles\" -prune -o -type f -print");
            BufferedReader reader = shellCommand.delegate.getReader();
            String line;
            while ((line = reader.readLine()) != null) {
                files.add(line);
            }
            shellCommand.delegate.close();
            // This task is posted after the whole file list has been read and before any entry is
            // built.
            handler.post(new PreExecuteTask(sqlExecutor, progressDialog, files));
            // "." matches the ./ prefix of find's output; depth counts how far currentDir is below
            // it.
            String currentDir = ".";
            int depth = 0;
            for (String file : files) {
                String filePath = baseDir + File.separator + file;
                // For ./databases/app.db, fileDir is ./databases and fileName is app.db.
                String fileDir = file.substring(0, file.lastIndexOf("/"));
                String fileName = file.substring(file.lastIndexOf("/") + 1);
                if (!fileDir.equals(currentDir)) {
                    // walk up or down the tree until the current directory matches the file's directory
                    while (!currentDir.equals(fileDir)) {
                        // Trace: from ./databases to ./files/x, ./files does not start with
                        // ./databases/, so the walk pops to "." (depth 0). It then adds a "files/"
                        // entry at depth 0 and moves to ./files at depth 1.
                        if (fileDir.startsWith(currentDir + "/")) {
                            String remainder = fileDir.substring(currentDir.length() + 1) + "/";
                            String subDir = remainder.substring(0, remainder.indexOf("/"));
                            entries.add(new FileEntry(SqlExecutor.indent(depth) + subDir + "/", ""));
                            currentDir = currentDir + "/" + subDir;
                            ++depth;
                            continue;
                        }
                        currentDir = currentDir.substring(0, currentDir.lastIndexOf("/"));
                        --depth;
                    }
                }
                Long fileSize = ShellUtils.getFileSize(filePath);
                // Sizes that cannot be read show as "?".
                String sizeText = fileSize != null ? FileSizeFormatter.formatSize(fileSize.longValue(), false) : "?";
                if (file.startsWith("./databases/")) {
                    // Journal, WAL and shm side files get no entry at all, although the progress
                    // increment still runs for them.
                    if (!file.endsWith("-journal") && !file.endsWith("-wal") && !file.endsWith("-shm")) {
                        entries.add(new FileEntry(SqlExecutor.indent(depth) + "[" + sqlExecutor.getContext().getString(2131165496) + "] " + fileName, sizeText));
                        String databasePath = baseDir + File.separator + file;
                        // Returns one table name per output line.
                        shellCommand = SqlExecutor.sqliteQueryWithSeparator(databasePath, "SELECT name FROM sqlite_master WHERE type = \"table\";", null);
                        BufferedReader tableReader = shellCommand.delegate.getReader();
                        ArrayList<String> tables = new ArrayList<String>();
                        String tableLine = tableReader.readLine();
                        while (tableLine != null) {
                            tables.add(tableLine);
                            tableLine = tableReader.readLine();
                        }
                        shellCommand.delegate.close();
                        for (String tableName : tables) {
                            // Inner double quotes are doubled to quote the identifier, so my"t
                            // becomes "my""t"; the first output line is taken as the row count.
                            shellCommand = SqlExecutor.sqliteQueryWithSeparator(databasePath, "SELECT COUNT(*) FROM \"" + tableName.replace("\"", "\"\"") + "\";", null);
                            BufferedReader countReader = shellCommand.delegate.getReader();
                            String rowCount = countReader.readLine();
                            shellCommand.delegate.close();
                            // Table rows sit one level deeper than their database and are the only
                            // entries built with a TableRef.
                            entries.add(new FileEntry(SqlExecutor.indent(depth + 1) + "[" + sqlExecutor.getContext().getString(2131165497) + "] " + tableName, sqlExecutor.getContext().getString(2131165498, rowCount), new TableRef(databasePath, tableName)));
                        }
                    }
                } else {
                    entries.add(new FileEntry(SqlExecutor.indent(depth) + fileName, sizeText));
                }
                handler.post(new ProgressIncrementTask(sqlExecutor, progressDialog));
            }
            return;
        }
        catch (IOException iOException) {
            // An IOException ends the walk; entries already added stay in the list.
            iOException.printStackTrace();
            return;
        }
    }

    /**
     * A writer thread pushes content into the pipe while importSqlDump reads the pipe's file. The
     * pipe file is deleted afterwards, and the import's result is returned.
     */
    public static boolean compareWithTempCopy(String path, String content, Context context) {
        boolean result;
        FifoPipe fifoPipe = new FifoPipe(context);
        StreamWriterThread streamWriterThread = new StreamWriterThread(fifoPipe, content);
        streamWriterThread.start();
        result = DatabaseMigrator.importSqlDump(path, fifoPipe.file);
        fifoPipe.file.delete();
        fifoPipe.file = null;
        return result;
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setTitle(this.target.label);
        this.setContentView(2130903069);
        ListView listView = (ListView)this.findViewById(2131296385);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new ItemClickHandler(this));
    }

    /**
     * label already carries the indentation prefix; source is null for everything except table
     * rows.
     */
    static final class FileEntry {
        public final String label;
        public final TableRef source;
        public final String size;

        public FileEntry(String label, String size, TableRef source) {
            this.label = label;
            this.size = size;
            this.source = source;
        }

        public FileEntry(String label, String size) {
            this(label, size, null);
        }

        /** The list shows each entry as its label followed by its size. */
        @Override
        public String toString() {
            return label + "   " + size;
        }
    }

    static final class TableRef {
        public final String databasePath;
        public final String tableName;

        public TableRef(String databasePath, String tableName) {
            this.databasePath = databasePath;
            this.tableName = tableName;
        }
    }

    static final class ColumnItem {
        public boolean checked;
        public final String text;

        /**
         * The Boolean is unboxed into the field, so a null checked argument would throw.
         */
        public ColumnItem(String text, Boolean checked) {
            this.text = text;
            this.checked = checked;
        }
    }

}
