/*
 * Runs one backup of parent.parent.item, showing a progress dialog through the owner's handler
 * while BackupOps.performBackup works. Afterwards the dialog is dismissed, a toast reports success
 * or the kind of failure, the display is released, and parent.parent.after is posted. The
 * activity, the item, its label, the success value and the after task all come through the
 * ActionRunnable2 chain.
 */
package app.backup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.backup.BackupOps.CancelledException;
import app.backup.BackupOps.CommandFailedException;
import app.backup.ArchiveCache.Compression;

import java.util.HashMap;

final class BackupRunnable extends DeferredTask {
	       	        
        private ActionRunnable2 parent;
		
		BackupRunnable(ActionRunnable2 parent) {
			this.parent = parent;
		}

		@Override
		public final void run() {
			// The label is filled in first, because both the dialog and the toasts below use it.
			if (!parent.parent.item.loaded) {
				parent.parent.item.updateLabel( parent.parent.activity.getPackageManager(), null, parent.parent.activity );
			}
				
            ProgressController controller = owner;
            String title = parent.parent.activity.getString(R.string.DialogTitle);
            String label = parent.parent.item.label;
            Activity activity = parent.parent.activity;
            int max = -1;
            owner.progress = -1 ;
            
            // Posting hands dialog creation to controller.handler, so it runs on that handler's
            // thread.
            controller.handler.post( new ShowDialogTask( controller, activity, title, label, max, null ) );
                        
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parent.parent.activity);
            
        	boolean failed = false;
        	boolean interrupted = false;
        	
            // Both codec arguments come from the same call on the same preferences.
            ArchiveCache.Compression compression1 = PrefUtils.getPreferredCodec( preferences );
            ArchiveCache.Compression compression2 = PrefUtils.getPreferredCodec( preferences );
            
            // CommandFailedException marks a plain failure, while CancelledException also sets
            // interrupted, which picks the interrupted text for the error toast. Any other
            // exception leaves this method here, so the dismiss, the toast and the after task are
            // skipped.
            try {
				BackupOps.performBackup( parent.parent.item, parent.success, compression1, compression2, new HashMap(), parent.parent.activity, PreferenceManager.getDefaultSharedPreferences(parent.parent.activity) );
			} catch (CommandFailedException e) {
				failed = true;
			} catch (CancelledException e) {
				failed = true;
				interrupted = true;
			}
                                	                   
            controller = owner;		            
            // The dismiss is posted before any toast, on both the success and the failure paths.
            controller.handler.post(  new DismissDialogTask( controller ) );
            
        	if (failed) {	        		
        		
	            ProgressDisplay display = owner;	            
	            // The interrupted or failed text is formatted into the outer error string.
	            String text = parent.parent.activity.getString(R.string.BackupErrorText,  parent.parent.activity.getString(interrupted ? R.string.BackupInterruptedText : R.string.BackupFailedText2) );
	            int style = NotificationHelper.NotificationStyle.STYLE_SILENT;
				display.showToast( text, 8, null);
				display.release();
				
        	} else {
        		
	            ProgressDisplay display = owner;
	            String text = parent.parent.activity.getString(R.string.BackupDialogFinishedToast,  parent.parent.item.label);
	            int style = NotificationHelper.NotificationStyle.STYLE_SILENT;	            
				display.showToast( text, 8, null);
				display.release();
				
        	}

        	// Posted last, after the display is released, whatever the outcome.
        	handler.post( parent.parent.after );
			
		}
		

        
    }
