/*
 * Starts the backup for a BackupButtonListener2 click as a background task, reporting progress
 * through a ProgressController built from the listener's Handler and the application.
 */
package app.backup;

import android.os.Handler;

final class ActionRunnable2 implements Runnable {
	   
        final BackupButtonListener2 parent;
        private Handler handler;
        final boolean success;
        
        ActionRunnable2( BackupButtonListener2 parent, Handler handler, boolean success ) {
            this.parent = parent;
            this.handler = handler;
            this.success = success;
        }
        
		@Override
		public final void run() {

            ProgressController controller = new ProgressController( handler,  parent.activity.getApplication() );
            boolean done = BackgroundTaskService.start( new BackupRunnable( this ), controller, controller.handler, controller.context, controller.cancelable);
            
            // A false result from start means the task was not started; the warning about another
            // running background task is then posted on the display's own handler.
            if (!done) {
            	DialogProgressDisplay display = parent.toaster;
            	String message = parent.activity.getString( R.string.OtherBackgroundTaskRunningWarning );
            	display.handler.post( new ShowToastTask( display, message ) );
            }
			
		}
		
	}
