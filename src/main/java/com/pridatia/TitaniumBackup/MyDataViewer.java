/*
 * Lists an app's stored data in a dialog as an indented tree, with a size for each file and, for
 * databases, each table with its row count. The constructor starts a background thread to build
 * the list and creates the Handler on the calling thread, so it must be called on a thread with a
 * Looper. Virtual apps just list their backup element names, while other apps have their data
 * directory scanned through root shell commands. When the list is ready, the adapter is stored and
 * a posted task closes the progress dialog and calls show, whose onCreate attaches that adapter.
 */
package com.pridatia.TitaniumBackup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.tools.MyArrayAdapter;
import com.pridatia.TitaniumBackup.tools.MyProgressDialog;
import com.pridatia.TitaniumBackup.tools.RootInvoker;
import com.pridatia.TitaniumBackup.tools.SafeRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

final public class MyDataViewer extends Dialog {

	// ====================================================================================================
	//                                Variables / MyDataViewer constructor
	// ====================================================================================================

	private ArrayAdapter<MyDataClass> theAdapter;

	/** The appInfo of the app that we process. */
	private final MyAppInfo appInfo;

	/** Simple class to display a list of Data.
	 * @param appInfo The appInfo of the app that we process. */
	public MyDataViewer(final MyAppInfo appInfo, final Context context) {
		super(context);
		this.appInfo = appInfo;
		analyzeAppData();
	}

	// ====================================================================================================
	//                                                  Main
	// ====================================================================================================

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//
		setTitle(this.appInfo.appGuiLabel);
		setContentView(R.layout.dataviewer);
		//
		final ListView list1 = (ListView) findViewById(R.id.mylist1);
		list1.setAdapter(this.theAdapter);
	}

	private void analyzeAppData() {
		final Handler           mHandler          = new Handler();
		final ProgressDialog myProgressDialog = new MyProgressDialog(getContext());
		myProgressDialog.setMessage(getContext().getString(R.string.please_wait));
		myProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		new Thread() {
			@Override public void run() {
				final Vector<MyDataClass> listElems = new Vector<MyDataClass>();
				final MyDataViewer selfReference = MyDataViewer.this;

				// For virtual apps no shell command is run; each backup element name becomes a row
				// with an empty size.
				if(selfReference.appInfo.appIsVirtual())
					for(final String element : selfReference.appInfo.getElementsToBackup().elements)
						listElems.add(new MyDataClass(element, ""));
				else
					generateListElems(listElems, mHandler, myProgressDialog);

				if(listElems.isEmpty())
					listElems.add(new MyDataClass(getContext().getString(R.string.no_data), ""));

				selfReference.theAdapter = new MyArrayAdapter<MyDataClass>(getContext(), R.layout.dataviewer_row, listElems) {
					@Override public View myGetView(final int position, final View v, final ViewGroup parent) {
						final TextView labelView = (TextView) v.findViewById(R.id.data_viewer_row_text);
						final TextView sizeView  = (TextView) v.findViewById(R.id.data_viewer_row_size);
						final MyDataClass data = getItem(position);
						if(data != null) {
							labelView.setText(data.label);
							sizeView.setText(data.size);
						}
						return v;
					}
				};
				mHandler.post(new SafeRunnable(){
					@Override public void safeRun() {
						myProgressDialog.dismiss();
						selfReference.show();
					}
				});
			}
		}.start();
	}

	private void generateListElems(final Vector<MyDataClass> listElems, final Handler mHandler, final ProgressDialog myProgressDialog) {
		try {
			final Vector<String> filePaths = new Vector<String>();

			final String appDataDir = this.appInfo.getDataDir();

			// Busybox find with no path starts at the current directory, so each output line is
			// relative and begins with './', for example './shared_prefs/a.xml'.
			final RootInvoker rootInvoker = new RootInvoker("cd \"" + appDataDir + "\" && " + MainActivity.BUSYBOX_EXECUTABLE + " find -type f");
			final BufferedReader stdout = rootInvoker.getStdout();
			String filePath;
			while( (filePath = stdout.readLine()) != null) {
				filePaths.add(filePath);
			}
			rootInvoker.waitFor();

			// The file count is only known at this point, so the progress bar's maximum is set and
			// the dialog is shown here, on the Handler's thread.
			mHandler.post(new SafeRunnable(){
				@Override public void safeRun() {
					myProgressDialog.setMax(filePaths.size());
					myProgressDialog.show();
				}
			});

			// lastLocation is the directory whose header rows have already been emitted, and
			// indentation is its depth below '.'; both start at the root.
			String lastLocation = ".";
			int indentation = 0;
			for(final String _filePath : filePaths) {
				filePath = _filePath;
				final String fileAbsPath = appDataDir + File.separator + filePath;
				final String thisLocation = filePath.substring(0, filePath.lastIndexOf("/"));
				final String fileName     = filePath.substring(filePath.lastIndexOf("/")+1);
				// Walk up or down the directory tree until we reach the location of this file
				if(!thisLocation.equals(lastLocation))
					while(! lastLocation.equals(thisLocation)) {
						// Trace: going from '.' to './shared_prefs' emits the header
						// 'shared_prefs/' at depth 0, and the depth becomes 1. Going next to
						// './databases' fails this test, so the else branch climbs back to '.'
						// before descending again. A directory that is re-entered gets its header
						// again, so find's output order shapes the tree.
						if(thisLocation.startsWith(lastLocation + "/")) {
							final String tmp = thisLocation.substring(lastLocation.length() + 1) + "/";
							final String additionalPath = tmp.substring(0, tmp.indexOf("/"));
							listElems.add(new MyDataClass(getIndent(indentation) + additionalPath + "/", ""));
							lastLocation = lastLocation + "/" + additionalPath;
							indentation++;
						} else {
							lastLocation = lastLocation.substring(0, lastLocation.lastIndexOf("/"));
							indentation--;
						}
					}

				// Get the size
				{
					final RootInvoker sizeInvoker = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " du -h \""+escapeForDoubleQuotes(fileAbsPath)+"\"");
					final String fileSize = sizeInvoker.getStdout().readLine();
					sizeInvoker.waitFor();
					// du -h prints the size, a tab and the path. Only the part before the tab is
					// kept and 'B' is appended, so '12K' becomes '12KB'; no output gives '?'.
					final String fileSizeFormatted = (fileSize != null ? fileSize.substring(0, fileSize.indexOf("\t")) + "B" : "?");

					// Files under ./databases are treated as SQLite databases, except rollback
					// journals ending in .db-journal.
					final boolean isDatabase = filePath.startsWith("./databases") && !filePath.endsWith(".db-journal");

					if(!isDatabase)
						listElems.add(new MyDataClass(getIndent(indentation) + fileName, fileSizeFormatted));
					else {
						listElems.add(new MyDataClass(getIndent(indentation) + "["+getContext().getString(R.string.DATABASE)+"] " + fileName, fileSizeFormatted));
						final String fullFilePath = appDataDir + File.separator + filePath;
						// Get list of tables
						String SQL = "SELECT name FROM sqlite_master WHERE type = \"table\";";
						RootInvoker dbInvoker = execSQL(fullFilePath, SQL);
						BufferedReader dbStdout = dbInvoker.getStdout();
						String tableName;
						final Vector<String> dbTables = new Vector<String>();
						while((tableName = dbStdout.readLine()) != null) {
							dbTables.add(tableName);
						}
						dbInvoker.waitFor();
						// For each table, count the number of rows :)
						for(final String dbTable : dbTables) {
							// Double quotes inside a table name are doubled so the name stays one
							// quoted identifier; for example, my"t becomes "my""t".
							SQL = "SELECT COUNT(*) FROM \""+dbTable.replace("\"", "\"\"")+"\";";
							dbInvoker = execSQL(fullFilePath, SQL);
							final String nbRows = dbInvoker.getStdout().readLine();
							dbInvoker.waitFor();
							// Each table is listed one level deeper than its database, and the
							// first output line of the count query is used as the row count.
							listElems.add(new MyDataClass(getIndent(indentation+1) + "["+getContext().getString(R.string.DATABASE_TABLE)+"] " + dbTable, getContext().getString(R.string.X_rows, nbRows)));
						}
					}
				}
				// There is one progress step per file, with directory headers and table rows not
				// counted, so the bar reaches the maximum set above.
				mHandler.post(new SafeRunnable(){
					@Override public void safeRun() {
						myProgressDialog.incrementProgressBy(1);
					}
				});
			}
		} catch (final IOException e) { e.printStackTrace();
			// Errors become a visible row, so the dialog still opens and shows what failed.
			listElems.add(new MyDataClass(e.toString(), ""));
		} catch (final InterruptedException e) { e.printStackTrace();
			Thread.currentThread().interrupt();
			listElems.add(new MyDataClass(e.toString(), ""));
		}
	}

	static public RootInvoker execSQL(final String fullFilePath, final String SQL) throws IOException {
		// The path goes inside double quotes with shell specials escaped, and the SQL goes inside
		// single quotes, where each ' becomes '\'' to close, emit a quote and reopen.
		final String cmd = MainActivity.SQLITE_EXECUTABLE + " \"" + escapeForDoubleQuotes(fullFilePath) + "\" '" + SQL.replace("'", "'\\''") + "'";
		return new RootInvoker(cmd);
	}

	/** Escapes a string so that it can be used inside double quotes in a shell command. */
	private static String escapeForDoubleQuotes(final String s) {
		// The backslash is escaped first, so the backslashes added for ", $ and ` are not doubled
		// again.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

	private static String getIndent(int indent) {
		// Three spaces per level: 2 gives six spaces, and zero or a negative value gives an empty
		// string.
		String result = "";
		while(--indent >= 0) result += "   ";
		return result;
	}

	// ====================================================================================================
	//                                 class MyDataClass
	// ====================================================================================================

	static private final class MyDataClass {
		/**
		 * The row text and its size or row count; the size is empty for directory headers, virtual
		 * elements and error messages.
		 */
		public String label;
		public String size;
		public MyDataClass(final String label, final String size) {
			this.label = label;
			this.size  = size;
		}
	}
}
