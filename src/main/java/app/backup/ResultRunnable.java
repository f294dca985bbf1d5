/*
 * Task that shows a wait dialog and loads the app environment if needed. For pro users it runs
 * RestoreUtils.restoreDataFiles, then dismisses the dialog, reports success or failure in a toast
 * and releases its owner.
 */
package app.backup;

import android.content.Context;

import com.pridatia.TitaniumBackup.MainActivity;

public final class ResultRunnable extends DeferredTask {
    private Context context;

    public ResultRunnable(final Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        final String title = this.context.getString(R.string.wd_processing);
        final String message = this.context.getString(R.string.please_wait);

        this.owner.progress = -1;
        this.owner.handler.post(new ShowDialogTask(this.owner, this.context, title, message, -1, null));

        final AppContext application = (AppContext)this.context.getApplicationContext();

        if (!application.initDone) {
            application.loadEnvironment(true, null, null);
        }

        // Non-pro users get a message instead of the restore, and release is still called before
        // returning.
        if (!MainActivity.isPro) {
            // Dismiss the progress dialog and show a message instead.
            this.owner.handler.post(new DismissDialogTask(this.owner));

            this.owner.showToast(this.context.getString(R.string.pro_only_operation), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
            this.owner.release();
            return;
        }

        final int status = RestoreUtils.restoreDataFiles(this.owner, this.context);

        this.owner.handler.post(new DismissDialogTask(this.owner));

        // A status of 0 means success; any other value appears in the failure text, so 3 is shown
        // as "3".
        this.owner.showToast(status == 0 ? this.context.getString(R.string.mass_operation_success) : this.context.getString(R.string.mass_operation_failure, Integer.toString(status)), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
        this.owner.release();
    }
}
