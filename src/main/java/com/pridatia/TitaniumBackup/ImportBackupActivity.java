package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.backup.AppContext;
import app.backup.ArchiveCache;
import app.backup.FinishImportOnClickListener;
import app.backup.ImportRunnable;
import app.backup.ImportThread;
import app.backup.ShellUtils;
import app.backup.ShowImportMessageRunnable;
import app.backup.StorageFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Imports a backup file handed to the app (a .TiBkp archive opened from another app). */
public class ImportBackupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.importing_title), getString(R.string.please_wait), true);
		new ImportThread(this, (AppContext) getApplication(), getIntent().getData(), progressDialog).start();
	}

	/**
	 * Unpacks every file of the archive into the backup folder and hands the backup it holds to
	 * ImportRunnable. A file that holds no backup, or can't be read, gets ShowImportMessageRunnable,
	 * and the files written from it are deleted again.
	 */
	public static void performImport(ImportBackupActivity activity, Uri uri) {
		ArchiveCache.ArchiveEntry backup = null;
		ArrayList<StorageFile> written = new ArrayList<StorageFile>();
		ArrayList<ArchiveCache.ArchiveEntry> found = new ArrayList<ArchiveCache.ArchiveEntry>();
		try {
			ZipInputStream zip = new ZipInputStream(openInputStream(uri, activity));
			try {
				StorageFile folder = ArchiveCache.getBackupFolder();
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
					// Only the file's own name counts, so no entry is written outside the backup folder.
					String name = new File(entry.getName()).getName();
					StorageFile file = folder.resolveChild(name);
					written.add(file);
					OutputStream out = file.openOutputStream2("application/octet-stream");
					try {
						ShellUtils.copyStream(zip, out);
					} finally {
						out.close();
					}
					ArchiveCache.ArchiveEntry archive = ArchiveCache.ArchiveEntry.parseName(name);
					if (archive != null) {
						found.add(archive);
					}
				}
			} finally {
				zip.close();
			}
			// Listed only once the whole file is read: a read that fails midway keeps nothing.
			for (ArchiveCache.ArchiveEntry archive : found) {
				ArchiveCache.addArchiveToCache(archive);
				backup = archive;
			}
		} catch (IOException e) {
			Log.e(ImportBackupActivity.class.getName(), "Cannot import " + uri, e);
		}
		if (backup == null) {
			for (StorageFile file : written) file.delete();
		}
		activity.runOnUiThread(backup != null ? new ImportRunnable(activity, backup) : new ShowImportMessageRunnable(activity));
	}

	/** Opens a file:// or content:// URI for reading. */
	public static InputStream openInputStream(Uri uri, Context context) throws IOException {
		return context.getContentResolver().openInputStream(uri);
	}

	/** Shows the message; dismissing it closes the activity. */
	public static void showMessage(ImportBackupActivity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
			.setPositiveButton(R.string.ok, new FinishImportOnClickListener(activity)).show();
	}
}
