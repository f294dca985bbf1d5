package app.backup;

import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists the files and tables for SqlExecutor off the UI thread, then posts itself back to the
 * handler to show the list.
 */
final class ListFilesThread extends Thread {
	private final SqlExecutor owner;
	private final String profileName;
	private final Handler handler;
	private final ProgressDialog progressDialog;
	private ArrayList<SqlExecutor.FileEntry> entries;

	ListFilesThread(SqlExecutor owner, String profileName, Handler handler, ProgressDialog progressDialog) {
		this.owner = owner;
		this.profileName = profileName;
		this.handler = handler;
		this.progressDialog = progressDialog;
	}

	@Override
	public final void run() {
		if (entries == null) {
			entries = new ArrayList<SqlExecutor.FileEntry>();
			SqlExecutor.listBackupFiles(owner, entries, profileName, handler, progressDialog);
			handler.post(this);
			return;
		}
		// Second run, on the handler's thread.
		progressDialog.dismiss();
		owner.adapter = new ArrayAdapter<SqlExecutor.FileEntry>(owner.getContext(), android.R.layout.simple_list_item_1, entries);
		owner.show();
	}
}
