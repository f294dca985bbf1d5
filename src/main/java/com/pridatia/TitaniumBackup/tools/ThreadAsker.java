package com.pridatia.TitaniumBackup.tools;

import android.content.DialogInterface;

/** To be included inside threads to record and check if they have been asked to end */
public final class ThreadAsker {
	private volatile boolean askToEnd = false;
	
	public ThreadAsker() { }
	
	/** To instruct the thread to stop */
	public void askToEnd()
	{
		askToEnd = true;
	}
	
	/** True if the thread is asked to stop */
	public boolean is_askToEnd() {
		return askToEnd;
	}
	
	/**
	 * Cancelling only sets the flag. The thread itself must poll is_askToEnd() to stop.
	 */
	public DialogInterface.OnCancelListener getCancelListener() {
		return new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				askToEnd();
			}
		};
	}
}
