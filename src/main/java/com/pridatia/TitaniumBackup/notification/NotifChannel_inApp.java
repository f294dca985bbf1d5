/*
 * Shows progress in a ProgressDialog and messages as toasts inside the app. Every method posts its
 * work to a Handler created on the constructing thread, so callers on worker threads reach the UI
 * through that thread's queue, in call order. The single myProgressDialog field links the calls: a
 * start must be posted before any update or close, and close clears the field for the next start.
 */
package com.pridatia.TitaniumBackup.notification;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.tools.MyProgressDialog;
import com.pridatia.TitaniumBackup.tools.SafeRunnable;

public final class NotifChannel_inApp implements NotifChannel {
	private final Context context;
	private final Handler mHandler;
	private ProgressDialog myProgressDialog;

	public NotifChannel_inApp(Context context) {
		this.context = context;
		this.mHandler = new Handler();
	}

	@Override
	public void notify_startProgress(final String message, final int max,
			final DialogInterface.OnCancelListener l, final Context clientContext) {
		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun() {
				assert myProgressDialog == null;
				myProgressDialog = new MyProgressDialog(context);
				myProgressDialog.setCancelable(l != null);
				if (l != null)
					myProgressDialog.setOnCancelListener(l);
				myProgressDialog.setMessage(message);
				myProgressDialog.setMax(max);
				// A max of -1 keeps the default spinner style, for work of unknown length; any
				// other max gets a horizontal bar.
				if (max != -1)
					myProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				myProgressDialog.show();
			}
		});

	}

	@Override
	public void notify_updateProgress(final String action, final String message,
			final int increment) {
		// With an action the text becomes, for example, "Backup: message". It is built before
		// posting, so the task captures one final string.
		final String action_message;
		if (action != null)
			action_message = action + ": " + message;
		else
			action_message = message;
		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun() {
				// increment goes to setProgress, so it sets an absolute position and is not added
				// to the current one.
				myProgressDialog.setProgress(increment);
				myProgressDialog.setMessage(action_message);
			}
		});
	}

	@Override
	public void notify_closeProgress() {
		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun() {
				myProgressDialog.dismiss();
				myProgressDialog = null;
			}
		});
	}

	@Override
	public void notify_finish(final String brief_message,
			final Class classToLaunch) {
		// Only the brief message is shown, as a long toast.
		notify_message(brief_message);
	}

	@Override
	public void notify_message(final String brief_message) {
		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun() {
				Toast.makeText(context, brief_message, Toast.LENGTH_LONG)
						.show();
			}
		});
	}
}
