package com.pridatia.TitaniumBackup.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Just a bunch of useful constants and functions for handling SQLite databases */
public final class SQLite {
	public static final String SQL_CREATE = "CREATE ";
	public static final String SQL_CREATE_TABLE = SQL_CREATE + "TABLE ";
	public static final String SQL_DELETE_FROM = "DELETE FROM ";
	public static final String SQL_INSERT_INTO = "INSERT INTO ";
	public static final String SQL_TABLE = "TABLE ";
	public static final String SQL_VALUES = " VALUES";
	
	/** @return A ParsedSql object if this "CREATE TABLE" or "INSERT INTO" statement is complete (ends with ");"), null otherwise.
	 * For details, parse_CreateTable(), parse_InsertInto(),
	 * */
	private static ParsedSql parseSql(String sqlLine, String sqlAction) {
		// Sanity check
		assert sqlLine.startsWith(sqlAction);
		
		// cr = "CREATE TABLE table" or INSERT INTO table
		ParsedSql sql = null;
		
		// A statement that does not end with ");" is incomplete, because a quoted value spans
		// several dump lines. Returning null makes the caller append the next line and try again.
		if (!sqlLine.endsWith(");")) {
			// Ignore these sql statements
		} else {
			String tableName;
			// idx starts right after "CREATE TABLE " or "INSERT INTO ", so it points at the first
			// character of the table name.
			int idx = sqlAction.length();
			if (sqlLine.charAt(idx) == '"' || sqlLine.charAt(idx) == '\'') {
				// The table between quotes
				idx++;
				int idx0 = idx;
				// Either quote kind ends the name, and the quotes are not kept. "\"my table\"(..."
				// yields my table.
				while (sqlLine.charAt(idx) != '"' && sqlLine.charAt(idx) != '\'') {
					idx++;
				}
				tableName = sqlLine.substring(idx0, idx);
				// Step past the closing quote.
				idx++;
			}
			else {
				// No quotes
				int idx0 = idx;
				// An unquoted name ends at a space or at '('. "INSERT INTO t VALUES(1);" yields t.
				while (sqlLine.charAt(idx) != ' ' && sqlLine.charAt(idx) != '(') {
					idx++;
				}
				tableName = sqlLine.substring(idx0, idx); 
			}
			
			// Stop before the first parenthesis
			while (sqlLine.charAt(idx) != '(') {
				idx++;
			}
			
			// Only the trailing ';' is cut, so the text still starts with '(' and ends with ')'.
			// "(1,'a');" becomes "(1,'a')".
			String betweenParenthesis = sqlLine.substring(idx, sqlLine.length() - 1);
			ArrayList<String> columns = separateValuesBetweenParenthesis(betweenParenthesis);
			
			sql = new ParsedSql(tableName, columns);
		}
		
		return sql;
	}
	
	/** @return For a "CREATE TABLE" statement:
	 * 1) The translated table name (translation is needed for quotes)
	 * 2) The parsed parenthesis (ie), which in this case identify the column names.
	 * 
	 * Also, it makes sure the column specs are not longer than 1 token, and drops
	 * PRIMARY KEY / UNIQUE constraint entries.
	 */
	public static ParsedSql parse_CreateTable(String sqlLine)
	{
		ParsedSql result = parseSql(sqlLine, SQL_CREATE_TABLE);
		if (result == null) {
			return null;
		}
		// Keep only the 1st token in all columns
		for (int i = 0; i < result.columnList.size();) {
			String colSpec = result.columnList.get(i).trim();
			if (colSpec.startsWith("'")) {
				// A quoted spec loses its first and last character.
				colSpec = colSpec.substring(1, colSpec.length() - 1);
			}
			Log.d(SQLite.class.getName(), "Full column spec = \"" + colSpec + "\"");
						
			if (colSpec.startsWith("PRIMARY KEY(") || colSpec.startsWith("UNIQUE (") || colSpec.startsWith("UNIQUE(")) {
				// Table constraints are not columns
				result.columnList.remove(i);
				continue;
			}
			
			// Keeps only the name, so "age INTEGER NOT NULL" becomes "age".
			int idx = colSpec.indexOf(' ');
			if (idx != -1) {
				colSpec = colSpec.substring(0, idx);
			}
			result.columnList.set(i, colSpec);
			i++;
		}
		
		return result;
	}
	
	/** @return Null if this "INSERT INTO" statement is not complete yet. Otherwise:
	 * 1) The translated table name (translation is needed for quotes)
	 * 2) The parsed parenthesis (ie), which in this case identify the columns and their contents.
	 */
	public static ParsedSql parse_InsertInto(String sqlLine)
	{
		ParsedSql result = parseSql(sqlLine, SQL_INSERT_INTO);
		return result;
	}
	
	/**
	 * Splits "(a,'x,y',f(1,2))" into a, 'x,y' and f(1,2). A comma separates values only outside
	 * quotes and inner parentheses. Inner parentheses are tracked with one flag, not a depth
	 * count. Returns null if str does not start with '(', or if the closing ')' is missing or is
	 * not the last character.
	 */
	private static ArrayList<String> separateValuesBetweenParenthesis(String str) {
		ArrayList<String> result = null;
		
		if (str.startsWith("(")) {
			String s = str.substring(1); // Trim the 1st parenthesis
			result = new ArrayList<String>();
			StringBuilder curr = new StringBuilder();
			boolean isBetweenQuotes = false;
			boolean isInsideParenthesis = false;
			
			int i;
			for (i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				
				boolean endState = i == s.length() - 1;
				
				if (c == ',' && !isBetweenQuotes && !isInsideParenthesis) {
					result.add(curr.toString());
					curr.setLength(0);
				} else if (c == '\'') {
					curr.append(c);
					// An escaped quote ('') toggles the flag twice, which leaves the state as it
					// was.
					if (!isBetweenQuotes) {
						isBetweenQuotes = true;
					} else {
						isBetweenQuotes = false;
					}
				} else if (c == '(' && !isBetweenQuotes) {
					curr.append(c);
					isInsideParenthesis = true;
				} else if (c == ')') {
					if (isBetweenQuotes) {
						// Parenthesis inside a quoted string
						curr.append(c);
					} else {
						if (isInsideParenthesis) {
							curr.append(c);
							isInsideParenthesis = false;
						} else {
							// A top-level ')' ends the last value.
							result.add(curr.toString());
							// The closing parenthesis must be the last character
							return endState ? result : null;
						}
					}
				}
				else {
					curr.append(c);
				}
			}
			
			// No closing parenthesis found
			result = null;
		}
		
		return result;
	}
	
	/** Restores the "(xx,yy,zz)" part in "INSERT INTO xyz(xx,yy,zz)..." 
	 * Note: It will return a String with parenthesis.
	 * */
	public static String buildParenthesis(ArrayList<String> columnList)
	{
		// ["a","b"] gives "(a,b)", and an empty list gives "()". Items are joined as they are,
		// without quoting.
		StringBuilder result = new StringBuilder();
		result.append("(");
		for (int i = 0; i < columnList.size(); i++) {
			if (i != 0) {
				result.append(",");
			}
			result.append(columnList.get(i));
		}
		result.append(")");
		return result.toString();
	}
	
	private static final String TEMP_DUMP_FILE_NAME = "temp-dump";
	
	/** 
	 * @param srcDB Source database.
	 * @return True if the migration was successful
	 * 
	 * Migrates all data from srcDB to dstDB, overwriting them. Very dumb.
	 */
	public static boolean migrateAllData(String srcDB, String dstDB, Context c) throws IOException, InterruptedException {
		// ==- First generate the dump file -==
		Map<String, ArrayList<String>> dstTables = enumerateDstDBTables(dstDB);
		// The filtered dump goes to the app's files dir and is then piped into sqlite through the
		// root shell.
		File tempDumpFile = new File(c.getFilesDir(), TEMP_DUMP_FILE_NAME);
		boolean dumpCreated = false;
		try {
			createMigratedDataDump(tempDumpFile, srcDB, dstTables);
			dumpCreated = true;
		} finally {
			if (!dumpCreated) {
				tempDumpFile.delete();
			}
		}
		
		// ==- Then restore the dump file into the dst ==
		RootInvoker restoreInvoker = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " cat " + shellQuote(tempDumpFile.getAbsolutePath()) + " | " +
				MainActivity.SQLITE_EXECUTABLE + " " + shellQuote(dstDB));
		// Only the pipeline's exit code counts. The temp file is deleted whether or not it
		// succeeded.
		boolean success = restoreInvoker.waitFor() == 0;

		tempDumpFile.delete();
		
		return success;
	}
	
	private static final int BUFFER_SIZE = 2048;

	/** Wraps an argument in single quotes for the shell, so that it is passed literally. */
	private static String shellQuote(String arg) {
		// Closes the quote, emits an escaped quote, then reopens: it's becomes 'it'\''s'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/** Reads the next dump line of a statement that is not complete yet. */
	private static String readContinuationLine(RootInvoker invoker) throws IOException {
		String line = invoker.getStdout().readLine();
		if (line == null) {
			throw new IOException("Dump ended inside an incomplete statement");
		}
		return line;
	}

	/** Create a dump file with all tables that exist in both the srcDB and the dstDBTables,
	 * keeping only the columns that exist in both. */
	public static void createMigratedDataDump(File tempDumpFile, String srcDB, Map<String, ArrayList<String>> dstTables) throws IOException, InterruptedException {
		// For each table, one entry per destination column holding the matching source column
		// index, or -1.
		Map<String, int[]> tableNameToDstColumnMapping = new HashMap<String, int[]>();
		// Combination of dstColumnName1,dstColumnName2,.. mentioning only columns that exist in BOTH source and destination
		Map<String, String> tableNameTo = new HashMap<String, String>();
		RootInvoker dumpInvoker = new RootInvoker(MainActivity.SQLITE_EXECUTABLE + " " + shellQuote(srcDB) + " .dump");
		
		// Will loop thru all lines in the dump file, filtering them and putting them in the temporary dump file
		BufferedWriter writer = new BufferedWriter(new FileWriter(tempDumpFile), BUFFER_SIZE);
		try {
		
		while (true) {
			String sqlLine = dumpInvoker.getStdout().readLine();
			if (sqlLine == null) {
				break;
			}
			
			// Every CREATE line (tables, indexes, triggers) is dropped. CREATE TABLE is parsed
			// only to learn the source column order.
			if (sqlLine.startsWith(SQL_CREATE)) {
				if (sqlLine.startsWith(SQL_CREATE_TABLE)) {
					ParsedSql createTable;
					while ((createTable = parse_CreateTable(sqlLine)) == null) {
						sqlLine = sqlLine + "\n" + readContinuationLine(dumpInvoker);
					}
					
					// Check if this is in the DST
					ArrayList<String> dstAllColumnNames = dstTables.get(createTable.tableName);
					boolean dstExists = dstAllColumnNames != null;
					
					Log.i(SQLite.class.getName(), "SRC TABLE \"" + createTable.tableName + "\" (DST exists? = " + dstExists + "):");
					// A table missing in the destination gets no mapping, so its INSERT lines are
					// skipped later.
					if (dstExists) {
						// If so, record what columns in each table exist and don't exist in the destination
						int[] columnMapping = new int[dstAllColumnNames.size()];
						ArrayList<String> activeColumnNames = new ArrayList<String>();
						StringBuilder columnMappingText = new StringBuilder();
						for (int dstColumnIdx = 0; dstColumnIdx < columnMapping.length; dstColumnIdx++) {
							String dstColumnName = dstAllColumnNames.get(dstColumnIdx);
							// Column names are matched exactly, including case.
							int idxInSourceColumns = createTable.columnList.indexOf(dstColumnName); // This will be -1 if the dstColumnName is not found in the source
							columnMapping[dstColumnIdx] = idxInSourceColumns;
							columnMappingText.append("," + idxInSourceColumns);	
							if (idxInSourceColumns != -1) {
								activeColumnNames.add(dstAllColumnNames.get(dstColumnIdx));
							}
						}
						
						tableNameToDstColumnMapping.put(createTable.tableName, columnMapping);
						tableNameTo.put(createTable.tableName, buildParenthesis(activeColumnNames));
												
						for (String columnName : createTable.columnList) {
							boolean columnExistsInTarget = dstAllColumnNames.contains(columnName);
							Log.i(SQLite.class.getName(), "- " + columnName + " (DST exists? = " + columnExistsInTarget + ")");
						}
						Log.i(SQLite.class.getName(), "=> Mapping at DST: " + columnMappingText.substring(1));
						
						// Also add a "DELETE FROM 'xyz'" line
						writer.write(SQL_DELETE_FROM + "\"" + createTable.tableName + "\";");
						writer.newLine();
					}
				}
				
				// This is a "CREATE" line. We don't need this (since it will be the destination DB that determines how the DB schema should look like in the end).
				continue;
			}
			else if (sqlLine.startsWith(SQL_INSERT_INTO))
			{
				// sqlite_master rows are schema entries and are not copied.
				if (sqlLine.startsWith("INSERT INTO sqlite_master(")) {
					continue;
				}
				
				// Loop until we have "a completed line" (ie or more lines if there is some string with new-lines in it)
				ParsedSql insertInto;
				while (true) {
					insertInto = parse_InsertInto(sqlLine);
					if (insertInto != null) {
						break;
					}
					// A value containing a newline spans several dump lines, so lines are rejoined
					// with "\n" until the statement parses.
					sqlLine = sqlLine + "\n" + readContinuationLine(dumpInvoker);
				}
				
				int[] srcColumnMapping = tableNameToDstColumnMapping.get(insertInto.tableName);
				if (srcColumnMapping == null) {
					Log.w(SQLite.class.getName(), "Skipping SRC TABLE \"" + insertInto.tableName + "\" because DST does not exist.");
					continue;
				}
				
				// Construct the new columnList (ie)
				ArrayList<String> dstColumns = new ArrayList<String>();
				// Walks in destination column order, so the values line up with the names in
				// dstColumnNames. Mapping {2,-1,0} takes source values 2 and 0.
				for (int srcColumnIdx : srcColumnMapping) {
					if (srcColumnIdx != -1) {
						dstColumns.add(insertInto.columnList.get(srcColumnIdx));
					}
				}
				String dstColumnNames = tableNameTo.get(insertInto.tableName);
				
				// Using rebuilded ArrayList "IN VALUES(...)", since sometimes inside the "VALUES()" are strings that "mess things up"
				writer.write(SQL_INSERT_INTO + "\"" + insertInto.tableName + "\"" + dstColumnNames + SQL_VALUES + buildParenthesis(dstColumns) + ";");
				writer.newLine();
			}
			else {
				// All other lines (transaction statements, for example) are copied unchanged.
				writer.write(sqlLine);
				writer.newLine();
			}
		}
		
		} finally {
			// The writer is closed before waiting for the dump process to exit.
			writer.close();
		}
		dumpInvoker.waitFor();
	}

	/** Returns all tables of the destination database, with their column names. */
	public static Map<String, ArrayList<String>> enumerateDstDBTables(String dstDB) throws IOException, InterruptedException {
		// .tables may print several names per line, so all lines are joined and then split on
		// spaces.
		RootInvoker tablesInvoker = new RootInvoker(MainActivity.SQLITE_EXECUTABLE + " " + shellQuote(dstDB) + " .tables");
		String tableNames = "";
		
		while (true) {
			String theLine = tablesInvoker.getStdout().readLine();
			if (theLine == null) {
				break;
			}
			tableNames += " " + theLine;
		}

		tablesInvoker.waitFor();
		
		Map<String, ArrayList<String>> dstTables = new HashMap<String, ArrayList<String>>();
		for (String tableName : tableNames.split("[ ]+")) {
			if (!tableName.equals("")) {
				// Populate the columns array
				ArrayList<String> columns = new ArrayList<String>();
				RootInvoker tableInfoInvoker = new RootInvoker(MainActivity.SQLITE_EXECUTABLE + " " + shellQuote(dstDB) + " " +
						shellQuote("pragma table_info(\"" + tableName.replace("\"", "\"\"") + "\");"));
				
				while (true) {
					String tableInfoLine = tableInfoInvoker.getStdout().readLine();
					if (tableInfoLine == null) {
						break;
					}
					// table_info rows are "cid|name|type|notnull|dflt_value|pk", so field 1 is the
					// column name.
					columns.add(Misc.split(tableInfoLine, '|').get(1));
				}
				tableInfoInvoker.waitFor();
				
				// Store the result
				dstTables.put(tableName, columns);
			}
		}

		for (String tableName : dstTables.keySet()) {
			Log.i(SQLite.class.getName(), "DST TABLE \"" + tableName + "\":");
			for (String columnName : dstTables.get(tableName)) {
				Log.i(SQLite.class.getName(), " - " + columnName);
			}
		}
		return dstTables;
	}
	
	/**
	 * Refuses to downgrade the database if srcVersion is larger than dstVersion.
	 * @param db The database being opened.
	 * @return True if a downgrade was detected.
	 */
	public static boolean preventDowngrade(SQLiteDatabase db, int srcVersion, int dstVersion) {
		boolean downgradeDetected;
		
		// ==- Are we opening a database that has a higher version than the current one? -==
		if (dstVersion < srcVersion) {
			SQLite_APILevel5.refuseToDowngradeDB(db, srcVersion);
			downgradeDetected = true;
		} else {
			downgradeDetected = false;
		}
		
		return downgradeDetected;
	}
	
	/** Filled in by both the parse_CREATE and parse_INSERT_INTO */
	public static final class ParsedSql {
		public final String tableName;
		public final ArrayList<String> columnList;
		
		public ParsedSql(String tableName, ArrayList<String> columnList) {
			this.tableName = tableName;
			this.columnList = columnList;
		}
	}
}
