/*
 * Carries out one follow-up action: a reboot, or a sync to one of three cloud targets. Each sync
 * runs only when its preference is enabled. It then gives SyncConditions a pair of runnables built
 * from this object, which can reach its context, progress and handler fields.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.backup.ScheduleDbHelper.OnFinishedAction;

/**
 * Runs the action chosen for after a task finishes; DO_NOTHING does nothing.
 */
final class DoActionRunnable implements Runnable {

	private ScheduleDbHelper.OnFinishedAction action;
	final Context context;
	private SharedPreferences prefs;
	final ProgressDisplay progress;
	final Handler handler;
	
	DoActionRunnable( ScheduleDbHelper.OnFinishedAction action, Context context, SharedPreferences prefs, ProgressDisplay progress, Handler handler ) {
		this.action = action;
		this.context = context;
		this.prefs = prefs;
		this.progress = progress;
		this.handler = handler;
	}

	@Override
	public final void run() {
		
		// action must be non-null, because switching on a null enum throws NullPointerException.
		switch( action ) {
		
			case REBOOT: {
				
				ShellUtils.reboot( context.getApplicationContext(), false );
				break;
			}
			
			case SYNC_TO_DROPBOX: {

				if (PrefUtils.getDropboxEnabled( prefs ) ) {
			
					final ItemTask doDownloadDropbox = new ItemTask(this);
					final DropboxUploadRunnable doUploadDropbox = new DropboxUploadRunnable( this  );
			
					// Whether and when the two runnables run is decided by SyncConditions, which
					// also receives the context and preferences.
					SyncConditions.checkConditionsAndRun( doDownloadDropbox, doUploadDropbox, context, prefs );
				}

				break;
			}

			case SYNC_TO_GDRIVE: {
			
				if (PrefUtils.getGdriveEnabled( prefs ) ) {
			
					final ActionRunnable doDownloadGdrive = new ActionRunnable(this);
					final ShowMessageRunnable doUploadGdrive = new ShowMessageRunnable(this);
									
					SyncConditions.checkConditionsAndRun( doDownloadGdrive, doUploadGdrive, context, prefs );
				}

				break;
			}
			
			case SYNC_TO_BOX: {
			
				if (PrefUtils.getBoxEnabled( prefs ) ) {
			
					final BoxDownloadRunnable doDownloadTask = new BoxDownloadRunnable( this  );
					final ErrorMessageTask doUploadTask = new ErrorMessageTask( this );	
						
					SyncConditions.checkConditionsAndRun( doDownloadTask, doUploadTask, context, prefs );
				}

				break;
			}
			
			default:
				break;
		}
		
		
	}

}
