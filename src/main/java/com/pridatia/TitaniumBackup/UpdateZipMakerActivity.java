/*
 * Lets the user build a flashable zip of this app, installed either as a user app or as a system
 * app, and named either update.zip or with the version. Signing through the external ZipSigner app
 * is optional. Without signing, the activity sends the finished notice and closes once
 * UpdateZipMaker is done. With signing, the zip is built under a ".tmp_" name and the signer is
 * started for a result; onActivityResult then deletes the temp file, reports success from the
 * result code and closes. tempFile and finalFile survive activity recreation through the instance
 * state, because the signer runs in another activity.
 */
package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.pridatia.TitaniumBackup.tools.SafeRunnable;
import com.pridatia.TitaniumBackup.tools.SystemInfo;
import com.pridatia.TitaniumBackup.tools.UpdateZipMaker;

import java.io.File;

public class UpdateZipMakerActivity extends Activity {
	private UpdateZipMaker updateZipMaker = null;
	private File tempFile = null;
	private File finalFile = null;
	/**
	 * Identifies the signer's reply in onActivityResult.
	 */
	protected static final int REQUEST_CODE_SIGN_FILE = 80701;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the paths saved by onSaveInstanceState, so a recreated activity can still
		// delete the temp file and report the final one.
		if (savedInstanceState != null) {
			final String tempPath = savedInstanceState.getString("tempFile");
			final String finalPath = savedInstanceState.getString("finalFile");
			if (tempPath != null) tempFile = new File(tempPath);
			if (finalPath != null) finalFile = new File(finalPath);
		}

		setContentView(R.layout.update_zip_maker);

		// Find our views
		final RadioButton radio_output_as_user_app = (RadioButton) findViewById(R.id.update_zip_as_user_app);
		final RadioButton radio_output_as_system_app = (RadioButton) findViewById(R.id.update_zip_as_system_app);
		final RadioButton radio_output_update_zip = (RadioButton) findViewById(R.id.update_zip_output_update_zip);
		final RadioButton radio_output_with_version = (RadioButton) findViewById(R.id.update_zip_output_with_version);
		final CheckBox checkbox_sign_file = (CheckBox) findViewById(R.id.checkbox_sign_zip_file);

		// Disable signing option if ZipSigner is not present
		try { 
			// Throws NameNotFoundException when ZipSigner is absent; then the checkbox is disabled
			// and left unchecked, so useSign is false.
			getPackageManager().getPackageInfo("kellinwood.zipsigner", 0);
			checkbox_sign_file.setChecked(true);
		}
		catch (PackageManager.NameNotFoundException e) { 
			checkbox_sign_file.setEnabled(false);
		}

		// Set defaults
		radio_output_as_user_app.setChecked(true);
		radio_output_update_zip.setChecked(true);

		// Initialize names
		final String TARGET_WITH_VERSION_ZIP = "TitaniumBackup-" + MainActivity.getSelfVersionName(this) + ".zip";
		radio_output_update_zip.setText("update.zip");
		radio_output_with_version.setText(TARGET_WITH_VERSION_ZIP);

		// Manage actions
		final Button button_doit = (Button) findViewById(R.id.create_update_zip);
		button_doit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String chosenName = null; 
				if (radio_output_update_zip.isChecked()) chosenName = "update.zip";
				else if (radio_output_with_version.isChecked()) chosenName = TARGET_WITH_VERSION_ZIP;
				assert chosenName != null;
				final boolean useSign = checkbox_sign_file.isChecked();
				final String outputName;
				final String tempOutputName;
				if (useSign) {
					outputName = chosenName;
					// Build into a temporary file that gets signed into the final one
					chosenName = ".tmp_" + chosenName;
					tempOutputName = chosenName;
				} else {
					outputName = chosenName;
					tempOutputName = null;
				}
				
				updateZipMaker = new UpdateZipMaker();
				// The second argument selects system-app output; the first callback handles the
				// built file, and the second only closes the activity.
				updateZipMaker.make(chosenName, radio_output_as_system_app.isChecked(), UpdateZipMakerActivity.this, new SafeRunnable() {
					@Override
					public void safeRun() {
						final File extStorageDir = SystemInfo.getExtStorageDir();
						// Both paths sit in the external storage directory, under the names chosen
						// above.
						finalFile = new File(extStorageDir, outputName);
						if (useSign) {
							tempFile = new File(extStorageDir, tempOutputName);
							// Use signature support
							final Intent i = new Intent("kellinwood.zipsigner.action.SIGN_FILE");
							i.putExtra("inputFile", tempFile.getAbsolutePath());
							i.putExtra("outputFile", finalFile.getAbsolutePath());
							startActivityForResult(i, REQUEST_CODE_SIGN_FILE);
	                    } else {
	                    	// Complete without signing
	            			updateZipMaker.notifyFinished(true, finalFile, getApplicationContext());
	                    	finish();
                        }
					}
				}, new SafeRunnable() {
					@Override
					public void safeRun() {
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tempFile != null) outState.putString("tempFile", tempFile.getAbsolutePath());
		if (finalFile != null) outState.putString("finalFile", finalFile.getAbsolutePath());
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		case REQUEST_CODE_SIGN_FILE:
			// The temp file is deleted whatever the signer returned; only RESULT_OK counts as
			// success.
			tempFile.delete();
			tempFile = null;
			final boolean success = (resultCode == RESULT_OK); 
			// updateZipMaker is not kept in the instance state, so after recreation a new one is
			// made just to send the notice.
			if (updateZipMaker == null) updateZipMaker = new UpdateZipMaker();
			updateZipMaker.notifyFinished(success, finalFile, getApplicationContext());
			finish();
			break;
		}
	}
}
