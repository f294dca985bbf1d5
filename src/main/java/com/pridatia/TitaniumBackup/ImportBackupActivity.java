package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;

import app.backup.FinishImportOnClickListener;

import java.io.IOException;
import java.io.InputStream;

/** Imports a backup file handed to the app. */
public class ImportBackupActivity extends Activity {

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
