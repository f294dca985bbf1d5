/*
 * Shows a short toast saying the item's backup finished, using the item's label as it is at the
 * moment the runnable runs.
 */
package app.backup;

import android.app.Activity;
import android.widget.Toast;

	final class ToastRunnable implements Runnable {

		private Activity activity;
		private final AppEntry item;
		
		ToastRunnable( Activity activity, AppEntry item ) {
			this.activity = activity;
			this.item = item;
		}
		
		
		@Override
		public final void run() {
			ToastHelper.showToast( activity.getString( R.string.AppActionDialog_BackupFinishedToast, item.label), Toast.LENGTH_SHORT );
		}
		
	}
