/*
 * Exports one database table as a CSV file on a background thread and hands it to a share chooser.
 * It queries the table's chosen columns through a shell sqlite call, rebuilds rows whose values
 * span several output lines, quotes values as needed, writes the text as UTF-8 into the download
 * directory, and posts a ShareIntentTask carrying the send intent. The progress dialog is
 * dismissed on both success and IOException, but only success posts the share.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

final class CsvExportThread extends Thread {
	final FileNameClickListener owner;
	private ArrayList columns;
	private String separator;
	private String quote;
	private boolean quoteAll;
	private ProgressDialog progressDialog;
	private Handler handler;

	CsvExportThread(FileNameClickListener exportSource, ArrayList columns, String separator, String quote, boolean quoteAll, ProgressDialog progressDialog, Handler handler) {
		owner = exportSource;
		this.columns = columns;
		this.separator = separator;
		this.quote = quote;
		this.quoteAll = quoteAll;
		this.progressDialog = progressDialog;
		this.handler = handler;
	}

	public final void run() {
		long startTime = System.currentTimeMillis();
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		DatabaseMigrator.appendJoined(query, columns);
		// Builds a query such as SELECT a, b FROM "contacts"; the table name is wrapped in double
		// quotes while the column list is joined as given.
		query.append(" FROM \"").append(owner.source.entry.tableName).append("\";");
		try {
			// A long marker string is used as the column separator so that ordinary commas or tabs
			// inside values don't split a row.
			ShellCommand shellCommand = SqlExecutor.sqliteQueryWithSeparator(owner.source.entry.databasePath, query.toString(), "{=+@[SePaRaToR]@+=}");
			BufferedReader r = shellCommand.delegate.getReader();
			int columnsCount = columns.size();
			StringBuilder csv = new StringBuilder();
			Iterator iterator = columns.iterator();
			boolean first = true;
			while (iterator.hasNext()) {
				String s = (String)iterator.next();
				if (first) {
					first = false;
				} else {
					csv.append(separator);
				}
				csv.append(s);
			}
			// The header row is the column names joined by the separator, without quoting.
			csv.append("\n");
			String line;
			ArrayList valuesBuffer = null;
			try {
			while ((line = r.readLine()) != null) {
				ArrayList newValuesBuffer = ShellUtils.splitByString(line, "{=+@[SePaRaToR]@+=}");
				// A row is complete only once it has as many values as there are columns. With
				// three columns and a middle value "a\nb", the line "x<marker>a" gives two values
				// and waits; the next line "b<marker>z" joins its first piece onto the last value
				// as "a\nb" and appends "z", making three.
				if (valuesBuffer == null) {
					valuesBuffer = newValuesBuffer;
				} else {
					// A value containing a newline continues on the next output line
					int lastIdx = valuesBuffer.size() - 1;
					valuesBuffer.set(lastIdx, (String)valuesBuffer.get(lastIdx) + "\n" + (String)newValuesBuffer.get(0));
					for (int i = 1, len = newValuesBuffer.size(); i < len; i++) {
						valuesBuffer.add(newValuesBuffer.get(i));
					}
				}
				if (valuesBuffer.size() != columnsCount) continue;
				first = true;
				for (Object oValue : valuesBuffer) {
					String value = (String)oValue;
					if (first) {
						first = false;
					} else {
						csv.append(separator);
					}
					boolean containsQuote = value.contains(quote);
					// A value is quoted when quoteAll is set or it contains the quote, the
					// separator or a newline; embedded quotes are doubled, so with a double-quote
					// character, He said "hi" becomes "He said ""hi""".
					if (quoteAll || containsQuote || value.contains(separator) || value.contains("\n")) {
						String quoted = containsQuote ? value.replace(quote, quote + quote) : value;
						csv.append(quote).append(quoted).append(quote);
						continue;
					}
					csv.append(value);
				}
				csv.append("\n");
				// Resetting the buffer makes the next line start a fresh row.
				valuesBuffer = null;
			}
			} finally {
				// Closing in finally releases the shell output even if reading or building a row
				// throws.
				shellCommand.delegate.close();
			}
			String result = csv.toString();
			Log.i(SqlExecutor.TAG, "CSV export result:\n" + result);
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/csv");
			intent.putExtra("android.intent.extra.SUBJECT", owner.source.owner.dialog.target.label + " (" + owner.name + " - " + owner.source.entry.tableName + ")");
			File dir = BackupActionDialog.getDownloadDir();
			// The file name joins the export name, table name and start time, so exports of the
			// same table at different times get different files.
			String fileName = owner.name + "-" + owner.source.entry.tableName + "-" + Utils.formatDate(startTime) + ".csv";
			File file = new File(dir, fileName);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			try {
				out.write(result.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
			progressDialog.dismiss();
			handler.post(new ShareIntentTask(this, intent, fileName));
		}
		catch (IOException e) {
			e.printStackTrace();
			progressDialog.dismiss();
		}
	}
}
