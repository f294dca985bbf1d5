/*
 * Click handler that starts a backup of one app entry. Unless checks are skipped, an unlicensed
 * copy gets a short vibration and a toast, and a protected package gets a warning dialog instead.
 * Otherwise it shows a progress dialog, runs beforeRun, and hands the work to SyncWorkerThread.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

final class SyncClickListener2 implements View.OnClickListener {
	final Activity activity;
	final AppEntry item;
	private boolean skipChecks;
	private Runnable beforeRun;
	final Runnable onFinish;

	SyncClickListener2(final AppEntry item, final boolean update,
			final Activity activity, final Runnable beforeRun,
			final Runnable onFinish) {
		this.item = item;
		// The update flag both skips the license and protected-package checks and selects the
		// "doing backup" text instead of the confirmation question.
		this.skipChecks = update;
		this.activity = activity;
		this.beforeRun = beforeRun;
		this.onFinish = onFinish;
	}

	@Override
	public final void onClick(final View v) {
		assert item.packageInfo != null;
		final boolean dontPromptAgain = skipChecks;
		if (!skipChecks) {
			if (!LicenseChecker.isInitialized()) {
				final Vibrator vibrator = (Vibrator) activity
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				ToastHelper.showToast(ToastHelper.appContext
						.getString(R.string.massstorage_premium_note), Toast.LENGTH_SHORT);
				return;
			}
			if (AppActionDialog.protectedPackages.contains(item.packageName)) {
				final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
				dlgBuilder.setTitle(R.string.warning);
				dlgBuilder.setMessage(activity.getString(R.string.backup_privileged,
						activity.getString(AppContext.getAppIconRes())));
				dlgBuilder.setNeutralButton(R.string.ok, null);
				dlgBuilder.show();
				return;
			}
		}

		// Created on the thread handling the click, so the worker can post UI updates back to it.
		final Handler updateUI = new Handler();
		final String message = activity.getResources().getString(
				dontPromptAgain ? R.string.doing_backup
						: R.string.do_you_really_want_to_sync, item.label);

		final ProgressDialog progress = ProgressDialog.show(activity, null,
				message, true);

		// Runs before the worker thread starts, so whatever it prepares is done before any backup
		// work begins.
		beforeRun.run();

		new SyncWorkerThread(this, updateUI, progress, dontPromptAgain).start();
	}

}
