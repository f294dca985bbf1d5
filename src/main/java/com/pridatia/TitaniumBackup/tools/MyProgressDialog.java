/*
 * Shares one static wake lock among all instances; it is acquired in onStart and released in
 * onStop. The constructor picks the lock type from the wake-lock preference and recreates the lock
 * when none exists or the preferred mode has changed. The DISABLED mode turns off locking for that
 * instance only.
 */
package com.pridatia.TitaniumBackup.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.SettingsActivity;

public class MyProgressDialog extends ProgressDialog {
	public enum WakeLockMode {
	    SCREEN_DIM_WAKE_LOCK,
	    PARTIAL_WAKE_LOCK,
		DISABLED
	}
	
	public static PowerManager.WakeLock mWakeLock = null;
	private static WakeLockMode mWakeLockMode = null;
	private boolean disableAllWakeLocks = false;
	
	
	public MyProgressDialog(Context context) {
		super(context);
		final WakeLockMode mode = SettingsActivity.getPref_wakeLocksMode( PreferenceManager.getDefaultSharedPreferences(getContext()) );
		// DISABLED is never stored in mWakeLockMode, so that mode always enters this branch and
		// sets the flag, leaving the existing lock untouched.
		if (mWakeLock == null || mode != mWakeLockMode) {
			final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			int flags = 0;
			if (mode == WakeLockMode.PARTIAL_WAKE_LOCK)
				flags |= PowerManager.PARTIAL_WAKE_LOCK;
			else if (mode == WakeLockMode.SCREEN_DIM_WAKE_LOCK)
				flags |= PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE;
			else    // disabled
				disableAllWakeLocks = true;
			
			if (!disableAllWakeLocks) {
				// Releases the old lock before replacing it, so a held lock is not dropped while
				// still held.
				releaseLock();
				mWakeLock = pm.newWakeLock(flags, MyProgressDialog.class.getName());
				mWakeLockMode = mode;
			}
		}
	}
	
	
	@Override
	public void onStart() {
		Log.d(MyProgressDialog.class.getName(), "onStart()");
		super.onStart();
		acquireLock();
	}
	
	@Override
	public void onStop() {
		Log.d(MyProgressDialog.class.getName(), "onStop()");
		releaseLock();
		super.onStop();
	}
	
	public void acquireLock() {
	    // The isHeld check stops a second acquire from stacking on a lock that releaseLock
	    // releases only once.
	    if (!disableAllWakeLocks && !mWakeLock.isHeld())
	    	mWakeLock.acquire();
	}
	
	public void releaseLock() {
	    if (mWakeLock != null && mWakeLock.isHeld())
	    	mWakeLock.release();
	}
}
