/*
 * Copies rows from one SQLite database into another whose schema may differ, by running the sqlite
 * binary through shell commands. migrateDatabase first reads the destination's tables and columns.
 * rewriteDump then turns the source's .dump into DELETE and INSERT statements that use only the
 * columns both sides share. The destination's triggers are dropped, the rewritten dump is piped
 * in, and the triggers are recreated. The parse helpers split CREATE TABLE and INSERT INTO lines
 * into a table name and a comma-separated list, and each shell step is waited for through
 * getLength before the next one starts.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DatabaseMigrator {
    private static final String TAG = DatabaseMigrator.class.getName();

    /**
     * Turns a complete CREATE TABLE statement into its table name and bare column names. Table
     * constraints beginning with PRIMARY KEY(, UNIQUE ( or UNIQUE( are dropped, an item starting
     * with a single quote loses its first and last character, and every remaining item is cut at
     * its first space. Example: "CREATE TABLE t(_id INTEGER PRIMARY KEY, v TEXT, UNIQUE(v));"
     * gives ["_id", "v"].
     */
    private static TableSpec parseCreateTable(String create) {
        final TableSpec spec = parseTableSpec(create, "CREATE TABLE ");
        for (int i = 0; i < spec.columns.size(); ++i) {
            String columnName = spec.columns.get(i).trim();
            if (columnName.startsWith("'")) {
                columnName = columnName.substring(1, columnName.length() - 1);
            }
            Log.d(TAG, "Full column spec = \"" + columnName + "\"");

            if (columnName.startsWith("PRIMARY KEY(") ||
                columnName.startsWith("UNIQUE (") |
                columnName.startsWith("UNIQUE(")) {
                // Removing an item shifts the next one into slot i, so the index steps back to
                // visit it.
                spec.columns.remove(i--);
                continue;
            }

            final int endPos = columnName.indexOf(' ');
            spec.columns.set(i, (endPos == -1) ? columnName : columnName.substring(0, endPos));
        }
        return spec;
    }

    /**
     * Shared by CREATE TABLE and INSERT INTO; for an INSERT, the columns are the values. It
     * returns null unless the text ends in ");" and the columns parse, so callers can append the
     * next line. Example: "INSERT INTO t VALUES(1,'a,b');" gives name "t" and ["1", "'a,b'"].
     */
    private static TableSpec parseTableSpec(String create, String commandPrefix) {
        assert create.startsWith(commandPrefix);
        if (!create.endsWith(");")) {
            return null;
        }

        int pos = commandPrefix.length();

        final String tableName;
        // A quoted name runs up to the next single or double quote, and that closing quote is then
        // skipped.
        if (create.charAt(pos) == '"' || create.charAt(pos) == '\'') {
            ++pos;
            int tableNameStart = pos;
            while (create.charAt(pos) != '"' && create.charAt(pos) != '\'') { ++pos; }
            tableName = create.substring(tableNameStart, pos);
            ++pos;
        } else {
            int tableNameStart = pos;
            // An unquoted name ends at a space or at the opening parenthesis, as in "t(" or "t
            // VALUES(".
            while (create.charAt(pos) != ' ' && create.charAt(pos) != '(') { ++pos; }
            tableName = create.substring(tableNameStart, pos);
        }

        // Skips whatever lies between the name and the list, such as the VALUES keyword of an
        // INSERT.
        while (create.charAt(pos) != '(') {
            ++pos;
        }

        // The final ';' is cut off so the list text ends with its closing parenthesis.
        final ArrayList<String> columns = parseColumns(create.substring(pos, create.length() - 1));
        return columns == null ? null : new TableSpec(tableName, columns);
    }

    /**
     * Splits on commas outside quotes and parentheses, keeping quotes in the
     * items. It expects the text to start with "(" and end with its closing ")".
     */
    private static ArrayList<String> parseColumns(String s) {
        if (!s.startsWith("(")) {
            return null;
        }

        s = s.substring(1);
        final ArrayList<String> columns = new ArrayList<String>();

        final StringBuilder builder = new StringBuilder();
        boolean inQuotedString = false;
        int parensDepth = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            // Commas inside a string literal or nested parentheses, as in DEFAULT (1,2) or 'a,b',
            // stay part of the item.
            if (c == ',' && (inQuotedString || parensDepth > 0)) {
                // Don't care, fall out of the if and add the character to the buffer
            } else if (c == ',') {
                columns.add(builder.toString());
                builder.setLength(0);
                continue;  // Don't add the comma itself to the buffer
            } else if (c == '\'') {
                builder.append(c);
                // Every quote flips the state, so a doubled quote inside a literal, as in 'it''s',
                // flips twice and the literal stays open until its real end.
                inQuotedString = !inQuotedString;
                continue;
            } else if (c == '(' && !inQuotedString) {
                builder.append(c);
                ++parensDepth;
                continue;
            } else if (c != ')') {
                // Regular character, added as is
            } else if (inQuotedString) {
                builder.append(c);
                continue;
            } else if (parensDepth == 0) {
                // Parsed so much and then finished right there :-)
                columns.add(builder.toString());
                // The list's closing parenthesis must be the last character; any text after it
                // makes the parse fail.
                return i == s.length() - 1 ? columns : null;
            } else {
                builder.append(c);
                --parensDepth;
                continue;
            }

            builder.append(c);
        }

        // Running out of text while a literal or parenthesis is still open also returns null. For
        // example, a first line "INSERT INTO t VALUES(1,'x);" ends in ");" but its quote is
        // unclosed, so the caller reads on.
        return null;
    }

    private static TableSpec parseInsert(String insert) {
        return parseTableSpec(insert, "INSERT INTO ");
    }

    // Wraps a value in single quotes so the shell passes it as one literal argument
    private static String shellQuote(String s) {
        // Each embedded quote closes the literal, adds an escaped quote and reopens it, so it's
        // becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Result of the parse helpers. For CREATE TABLE the list holds column names, and for INSERT
     * INTO it holds the value literals in source column order.
     */
    public static final class TableSpec {
        public final String tableName;
        public final ArrayList<String> columns;

        public TableSpec(String n, ArrayList<String> c) {
            tableName = n;
            columns = c;
        }
    }

    /**
     * Joins with bare commas and no spaces; an empty list appends nothing.
     */
    public static void appendJoined(StringBuilder builder, ArrayList<String> strings) {
        for (int i = 0; i < strings.size(); ++i) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append(strings.get(i));
        }
    }

    /**
     * Streams the sqlite .dump of dbPath into dumpPath line by line, reshaping it for the
     * destination described by dstTables (table name to column names). Each CREATE TABLE for a
     * table the destination has becomes a DELETE FROM. Other CREATE statements and tables unknown
     * to the destination are dropped, INSERTs keep only the values of shared columns, and every
     * other line is copied unchanged. A table's CREATE must come before its INSERTs, because the
     * CREATE is what records the mapping they use.
     */
    private static void rewriteDump(File dumpPath, String dbPath, Map<String, ArrayList<String>> dstTables) throws IOException {
        // Per source table: for each destination column index, the position of that column in the
        // source, or -1 when the source lacks it.
        final Map<String, int[]> srcToDstColumnMapping = new HashMap<String, int[]>();
        // Per source table: the parenthesised destination column list written into each rewritten
        // INSERT.
        final Map<String, String> dstTableColumnSpec = new HashMap<String, String>();

        final ShellCommand dumpSource = new ShellCommand(MainActivity.sqliteBinaryPath + " \"" + dbPath + "\" .dump");
        final BufferedWriter writer = new BufferedWriter(new FileWriter(dumpPath), 2048);
        try {
        String line;
        while ((line = dumpSource.delegate.getReader().readLine()) != null) {
            if (line.startsWith("CREATE ")) {
                if (!line.startsWith("CREATE TABLE ")) {
                    // Ignore these
                    continue;
                }
                // A statement spanning several lines is joined with spaces until it ends in ");".
                // If the dump ends first, an IOException is raised.
                while (!line.endsWith(");")) {
                    final String next = dumpSource.delegate.getReader().readLine();
                    if (next == null) throw new IOException("The dump ends inside a statement.");
                    line += " " + next;
                }

                final TableSpec spec = parseCreateTable(line);
                final ArrayList<String> dstColumns = dstTables.get(spec.tableName);

                boolean tableExists = dstColumns != null;
                Log.i(TAG, "SRC TABLE \"" + spec.tableName + "\" (DST exists? = " + tableExists + "):");

                // No mapping is stored for such a table, so its INSERTs are skipped further down.
                if (!tableExists) {
                    continue;
                }

                // Example: destination [_id, name, extra] and source [name, _id] give mapping [1,
                // 0, -1] and column list "(_id,name)", in destination order.
                final int[] mapping = new int[dstColumns.size()];
                final ArrayList<String> dstColumnsSrcOrder = new ArrayList<String>();

                String stringSpec = "";
                for (int i = 0; i < mapping.length; ++i) {
                    final int srcPos = spec.columns.indexOf(dstColumns.get(i));
                    mapping[i] = srcPos;
                    stringSpec += "," + srcPos;

                    if (srcPos != -1) {
                        dstColumnsSrcOrder.add(dstColumns.get(i));
                    }
                }

                srcToDstColumnMapping.put(spec.tableName, mapping);

                final StringBuilder tempBuilder = new StringBuilder();
                tempBuilder.append("(");
                appendJoined(tempBuilder, dstColumnsSrcOrder);
                final String columnSpecSQL = tempBuilder.append(")").toString();
                dstTableColumnSpec.put(spec.tableName, columnSpecSQL);

                for (String columnName : spec.columns) {
                    boolean dstContains = dstColumns.contains(columnName);
                    Log.i(TAG, "- " + columnName + " (DST exists? = " + dstContains + ")");
                }

                Log.i(TAG, "=> Mapping at DST: " + stringSpec.substring(1));

                // The source's CREATE is replaced by this DELETE, so the destination keeps its own
                // schema and loses its old rows before the dump's INSERTs arrive.
                writer.write("DELETE FROM \"" + spec.tableName + "\";");
                writer.newLine();
            } else if (line.startsWith("INSERT INTO ")) {
                // Inserts written straight into the schema table are dropped.
                if (line.startsWith("INSERT INTO sqlite_master(")) {
                    continue;  // Ignore these
                }
                TableSpec spec = null;
                // Continuation lines are joined with a newline, not a space, because the break can
                // sit inside a string literal whose value must be kept.
                while ((spec = parseInsert(line)) == null) {
                    final String next = dumpSource.delegate.getReader().readLine();
                    if (next == null) throw new IOException("The dump ends inside a statement.");
                    line += "\n" + next;
                }

                final int[] mapping = srcToDstColumnMapping.get(spec.tableName);
                if (mapping == null) {
                    Log.w(TAG, "Skipping SRC TABLE \"" + spec.tableName + "\" because DST does not exist.");
                    continue;
                }

                // Picks values in destination order and leaves out columns the source lacks. With
                // the mapping above, VALUES('x',5) becomes (_id,name) VALUES(5,'x').
                final ArrayList<String> dstValues = new ArrayList<String>();
                for (int pos : mapping) {
                    if (pos != -1) {
                        dstValues.add(spec.columns.get(pos));
                    }
                }

                // With no shared column there is nothing to insert, so no statement is written for
                // this row.
                if (dstValues.isEmpty()) {
                    Log.w(TAG, "Skipping all-defaults SQL INSERT in table \"" + spec.tableName + "\".");
                    continue;
                }

                final String columnSpecSQL = dstTableColumnSpec.get(spec.tableName);
                final StringBuilder temp = new StringBuilder();
                temp.append("(");
                appendJoined(temp, dstValues);
                final String stringVals = temp.append(")").toString();
                writer.write("INSERT INTO \"" + spec.tableName + "\"" + columnSpecSQL + " VALUES" + stringVals + ";");
                writer.newLine();
            } else {
                writer.write(line);
                writer.newLine();
            }
        }

        } finally {
            // Closing the writer in finally flushes the output even when parsing throws.
            writer.close();
            // The rest of the output is read first, so a shell that still writes can end.
            while (dumpSource.delegate.getReader().readLine() != null) {
            }
            dumpSource.delegate.getLength();  // Wait for the shell to finish
        }
    }

    /**
     * Checks that a database switched to WAL by the sqlite binary still opens and reads back
     * through the Android API. A row holding the current time is written, the file's journal mode
     * is changed, and the value must then read back identical. Returns false when the switch
     * fails, when the table is empty, or when opening or querying throws SQLiteException.
     */
    public static boolean verifyDatabaseRoundTrip(Context context) {
        // Drops any database named temp.db; the same call is repeated after the check.
        context.deleteDatabase("temp.db");

        final long testValue = System.currentTimeMillis();

        // Create the test database
        final SQLiteDatabase tempDBWrite = new DatabaseHelper(context).getWritableDatabase();
        tempDBWrite.execSQL("CREATE TABLE test (_id INTEGER PRIMARY KEY AUTOINCREMENT, value INTEGER NOT NULL)");
        final ContentValues mapping = new ContentValues();
        mapping.put("value", testValue);
        tempDBWrite.insert("test", null, mapping);
        final String tempDBW_fileName = tempDBWrite.getPath();
        // Closed before the external sqlite process changes the file's journal mode, so the app
        // holds no connection to it meanwhile.
        tempDBWrite.close();

        // Switch the DB's journal mode to WAL
        if (!setJournalMode(tempDBW_fileName, true)) {
            return false;
        }

        // Open the DB and verify it still works
        boolean result = false;
        try {
            Long resultValue = null;
            final SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
            try {
                final Cursor cursor = database.query("test", null, null, null, null, null, null);
                try {
                    if (cursor.moveToNext()) {
                        resultValue = cursor.getLong(cursor.getColumnIndexOrThrow("value"));
                    }
                } finally {
                    cursor.close();
                }
            } finally {
                database.close();
            }
            // Comparing a Long with a long unboxes it, so the values are compared numerically; the
            // null check first avoids a NullPointerException.
            result = resultValue != null && resultValue == testValue;
        } catch (SQLiteException e) {
        }

        context.deleteDatabase("temp.db");

        return result;
    }

    /**
     * Returns false when oldDBVersion is at least newDBVersion. Otherwise it passes the database
     * and newDBVersion to refuseToDowngradeDB and returns true; for example, old 3 and new 5 take
     * the second path.
     */
    public static boolean checkDowngrade(SQLiteDatabase database, int newDBVersion, int oldDBVersion) {
        if (oldDBVersion >= newDBVersion) {
            return false;
        } else {
            DatabaseDowngradeGuard.refuseToDowngradeDB(database, newDBVersion);
            return true;
        }
    }

    /**
     * Changes into the data directory, then pipes the dump file into the sqlite binary on dbPath
     * through busybox cat. Success means getLength returned zero, which for ShellProcess is the
     * shell's exit code; on failure the command is logged.
     */
    public static boolean importSqlDump(String dbPath, File dumpPath) {
        String command = "cd " + StoragePaths.dataDirectoryPath + " ; ";
        command += MainActivity.busyboxPath;
        command += " cat \"" + dumpPath.getAbsolutePath() + "\" | " + MainActivity.sqliteBinaryPath + " \"" + dbPath + "\"";

        final ShellCommand importer = new ShellCommand(command);
        final ReaderSource delegate = importer.delegate;
        final boolean result = delegate.getLength() == 0;
        if (!result) {
            Log.e(TAG, "SQLite command failed: " + command);
        }
        return result;
    }

    /**
     * Copies the data of dbPath into tempDBPath, which already holds the wanted schema, and
     * returns whether the import succeeded. The destination's tables and columns are read first
     * because rewriteDump needs them. Triggers are dropped around the import and recreated
     * whatever its result. The temporary dump is kept only when the import failed and keepTempDump
     * is set.
     */
    public static boolean migrateDatabase(String dbPath, String tempDBPath, boolean keepTempDump, Context context) throws IOException {
        // Get a dump of all tables and their columns in the destination database
        String allTables = "";
        final ShellCommand dstTableCatalog = new ShellCommand(MainActivity.sqliteBinaryPath + " \"" + tempDBPath + "\" .tables");
        String line;
        while ((line = dstTableCatalog.delegate.getReader().readLine()) != null) {
            // .tables prints names in columns, so all lines are joined with spaces and split on
            // runs of spaces below; the empty first piece from the leading space is skipped.
            allTables += " " + line;
        }
        dstTableCatalog.delegate.getLength();

        final Map<String, ArrayList<String>> dstTables = new HashMap<String, ArrayList<String>>();

        // Get a dump of all columns in the destination DB
        for (String tableName : allTables.split("[ ]+")) {
            if (tableName.equals("")) {
                continue;
            }

            final ArrayList<String> dstColumns = new ArrayList<String>();
            // Double quotes in the name are doubled for SQL, and the whole statement is
            // single-quoted by shellQuote so the shell passes it as one argument.
            final String pragmaSQL = "pragma table_info(\"" + tableName.replace("\"", "\"\"") + "\");";
            final ShellCommand columnCatalog = new ShellCommand(MainActivity.sqliteBinaryPath + " \"" + tempDBPath + "\" " + shellQuote(pragmaSQL));
            while ((line = columnCatalog.delegate.getReader().readLine()) != null) {
                final ArrayList<String> parts = ShellUtils.splitByChar(line, '|');
                // Each table_info row reads cid|name|type|notnull|dflt_value|pk, so field 1 is the
                // column name.
                dstColumns.add(parts.get(1));
            }
            columnCatalog.delegate.getLength();

            dstTables.put(tableName, dstColumns);
        }

        // Dump tables and columns
        for (String tableName : dstTables.keySet()) {
            Log.i(TAG, "DST TABLE \"" + tableName + "\":");
            for (String columnName : dstTables.get(tableName)) {
                Log.i(TAG, " - " + columnName);
            }
        }

        final File tempDump = new File(context.getFilesDir(), "temp-dump");
        rewriteDump(tempDump, dbPath, dstTables);

        // Remove existing destination triggers
        final Map<String, String> triggers = new HashMap<String, String>();

        // Triggers are removed so the dump's DELETE and INSERT statements do not fire them, and
        // their stored SQL is kept to recreate them afterwards.
        final ShellCommand getTriggers = SqlExecutor.sqliteQuery(tempDBPath, "SELECT name, sql FROM sqlite_master WHERE type=\"trigger\"");
        while ((line = getTriggers.delegate.getReader().readLine()) != null) {
            final ArrayList<String> parts = ShellUtils.splitByChar(line, '|');
            // A row that does not split into exactly two fields, for instance trigger SQL
            // containing '|' or a line break, aborts before any trigger is dropped.
            if (parts.size() != 2) {
                throw new RuntimeException();
            }
            triggers.put(parts.get(0), parts.get(1));
        }
        getTriggers.delegate.getLength();  // Wait for the shell to finish

        for (String triggerName : triggers.keySet()) {
            SqlExecutor.sqliteQuery(tempDBPath, "DROP TRIGGER \"" + triggerName.replace("\"", "\"\"") + "\"").delegate.getLength();  // Wait for the shell to finish
        }

        // Actually perform the migration
        final boolean result = importSqlDump(tempDBPath, tempDump);

        // Restore the destination triggers
        for (String triggerSQL : triggers.values()) {
            // Runs whether or not the import succeeded.
            SqlExecutor.sqliteQuery(tempDBPath, triggerSQL).delegate.getLength();  // Wait for the shell to finish
        }

        if (!result && keepTempDump) {
            Log.i(TAG, "SQLite dump for the failed data migration can be found at: " + tempDump.getAbsolutePath());
        } else {
            tempDump.delete();
        }

        return result;
    }

    /**
     * Sets the journal mode of dbPath through the sqlite binary: WAL when toWAL is set, DELETE
     * otherwise. The result is true only when the command's status is zero, not from the mode
     * sqlite prints back.
     */
    public static boolean setJournalMode(String dbPath, boolean toWAL) {
        final String journalMode = toWAL ? "WAL" : "DELETE";

        final ShellCommand switcher = SqlExecutor.sqliteQuery(dbPath, "PRAGMA journal_mode = " + journalMode);
        final boolean retval = switcher.delegate.getLength() == 0;

        Log.i(TAG, "Converted DB \"" + dbPath + "\" to \"" + journalMode + "\" journal mode => " + (retval ? "OK" : "FAILED"));
        return retval;
    }
}
