/*
 * Shows a long toast saying the task's package no longer exists; AppActionTask posts it when the
 * package lookup fails.
 */
package app.backup;

import android.widget.Toast;

import com.pridatia.TitaniumBackup.R;

final class MessageRunnable implements Runnable {

    private AppActionTask task;

    MessageRunnable(AppActionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ToastHelper.showToast(task.context.getString(R.string.toast_nonexistent_package, task.packageName), Toast.LENGTH_LONG);
    }

}
