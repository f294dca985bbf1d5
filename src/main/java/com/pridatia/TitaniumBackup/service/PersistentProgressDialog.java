package com.pridatia.TitaniumBackup.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pridatia.TitaniumBackup.tools.MyProgressDialog;

/**
 * Keeps the last title, step count, cancel listener and progress so the dialog can be rebuilt
 * after the activity pauses and resumes. Subclasses receive the focus changes of whichever dialog
 * is currently shown.
 */
abstract class PersistentProgressDialog
{
	private MyProgressDialog myProgressDialog;
	private int progress;
	
	// these will be saved for onGuiResume(), because they might change
	private String title;
	private int nbrSteps;
	private DialogInterface.OnCancelListener cancelListener;
	
	public PersistentProgressDialog(String title, int nbrSteps, DialogInterface.OnCancelListener cancelListener, Context clientContext)
	{
		// no need to check these values, they will be passed to MyProgressDialog
		this.title = title;
		this.nbrSteps = nbrSteps;
		this.cancelListener = cancelListener;
		this.progress = 0;
		
		// With a null context nothing is shown until onGuiResume() is called.
		if (clientContext != null)
			onGuiResume(clientContext);
	}

	public void onGuiResume(Context clientContext)
	{
		assert (myProgressDialog == null);
		
		myProgressDialog = new MyProgressDialog(clientContext) {
			@Override
			public void onWindowFocusChanged(boolean hasFocus)
			{
				super.onWindowFocusChanged(hasFocus);
				PersistentProgressDialog.this.onWindowFocusChanged(hasFocus);
			}
		};

		// The dialog can be cancelled only when a listener was given.
		myProgressDialog.setCancelable(cancelListener != null);
		if (cancelListener != null)
			myProgressDialog.setOnCancelListener(cancelListener);
		myProgressDialog.setMessage(title);
		myProgressDialog.setMax(nbrSteps);
		// A step count of -1 keeps the default spinner style; any other value, including 0, gets a
		// horizontal bar.
		if (nbrSteps != -1)
			myProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		try {
			myProgressDialog.show();
		}
		catch (Exception e) {
			// The dialog could not be shown (e.g. the context is no longer valid), so just go on without it
			e.printStackTrace();
			
			// With no dialog, updateProgress() below only records the values for the next resume.
			myProgressDialog = null;
		}
		
		// Restore the last known progress and message:
		updateProgress(title, progress);
	}

	public void updateProgress(String msg, int progress)
	{
		// Needed in onGuiResume():
		this.title = msg;
		this.progress = progress;
		
		if (myProgressDialog != null)
		{
			myProgressDialog.setProgress(progress);
			myProgressDialog.setMessage(msg);
		}
	}

	public void onGuiPause()
	{
		if (myProgressDialog != null)
		{
			myProgressDialog.releaseLock();
			// Dismissing may fail if the window is no longer attached, so ignore such errors
			try {
				myProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// In case we resume the activity later, we should call onGuiResume() to re-show the dialog:
			myProgressDialog = null;
		}
	}
	
	/**
	 * Remove the dialog permanently. Once this method has been called, this object should not be used any more.
	 */
	public void dismiss()
	{
		// Same as a pause, so a later onGuiResume() would show the dialog again.
		onGuiPause();
	}
	
	// Callbacks
	public abstract void onWindowFocusChanged(boolean hasFocus);
}
