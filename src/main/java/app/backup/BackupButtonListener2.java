/*
 * Click handler for the backup button. It first runs the closing runnable, then either starts the
 * backup at once or goes through ProcessManager.confirmAndKill first. Both paths continue in
 * ActionRunnable2, which reads item, activity and toaster from this listener.
 */
package app.backup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import app.backup.ProcessManager.KillPolicy;

final class BackupButtonListener2 implements View.OnClickListener {
	   
		private Runnable before;
		final AppEntry item;
		final Runnable after;
		final DialogProgressDisplay toaster;
		final Activity activity;
		private Runnable refresh;

		BackupButtonListener2(Runnable closableable, Activity activity, AppEntry item, Runnable after, DialogProgressDisplay progressDisplay,
				Runnable updateable) {
			this.before = closableable;
			this.activity = activity;
			this.item = item;
			this.after = after;
			this.toaster = progressDisplay;
			this.refresh = updateable;
		}
	   
	   
		
		@Override
		public final void onClick(View v) {

	        // Created on the clicking UI thread, this Handler is later given to ActionRunnable2's
	        // progress controller.
	        Handler handler = new Handler();
	        before.run();
	        
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity );
	        final boolean killProcessFirst = PrefUtils.getBackupUseProcessControl( preferences);
	        // Process control counts as enabled only when the preference is set and LicenseChecker
	        // is initialized. When enabled, the backup starts directly; otherwise confirmAndKill
	        // gets KillPolicy.ASK with afterKilled as its continuation.
	        final boolean enableProcessControl = killProcessFirst && LicenseChecker.isInitialized();
	        final Runnable afterKilled = new ActionRunnable2( this, handler, enableProcessControl);
	                    
	        if ( enableProcessControl ) {
	        	
	        	afterKilled.run();
	        } else {
	        	ProcessManager.confirmAndKill( item, KillPolicy.ASK, afterKilled, refresh, activity );
	        }
		}
		
	}
