package app.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The button of a batch action row: asks for confirmation, then runs the action on its apps as a
 * background task. When run, it closes the batch screen, which is what the action does once it
 * ends or is cancelled.
 */
final class BatchActionClickListener implements View.OnClickListener, DialogInterface.OnClickListener, Runnable {
	private final ActivityNavigator activity;
	private final ActivityNavigator.Action action;
	private final List<AppEntry> apps;

	BatchActionClickListener(BackupListAdapter adapter, ActivityNavigator.Action action, List<AppEntry> apps) {
		this.activity = adapter.postLoadAction.listActivity;
		this.action = action;
		this.apps = apps;
	}

	@Override
	public final void onClick(View view) {
		new AlertDialog.Builder(activity)
			.setTitle(ActivityNavigator.getActionTitle(action, activity))
			.setMessage(activity.getString(R.string.batch_confirm_message, apps.size()))
			.setPositiveButton(R.string.ok, this)
			.setNegativeButton(R.string.button_cancel, null)
			.show();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ProgressController controller = new ProgressController(new Handler(), activity);
		if (!BackgroundTaskService.start(new BatchActionTask(action, new ArrayList<AppEntry>(apps), this, activity), controller, controller.handler, controller.context, controller.cancelable))
			Toast.makeText(activity, R.string.task_already_running, Toast.LENGTH_LONG).show();
	}

	@Override
	public final void run() {
		activity.finish();
	}
}
