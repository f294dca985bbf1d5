package app.backup;

import android.app.Activity;
import android.net.Uri;

import java.io.OutputStream;

/**
 * Background job for one import or export. It shows a progress dialog, runs the transfer, then
 * dismisses the dialog, shows a toast with the result and releases the display.
 */
final class TransferTask extends DeferredTask {
    private Activity activity;
    private boolean export;
    private ExtraInfo.DataType type;
    private OutputStream stream;
    private Uri uri;
    private Runnable onComplete;

    TransferTask(Activity activity, boolean export, ExtraInfo.DataType type,
            OutputStream stream, Uri uri, Runnable onComplete) {
        this.activity = activity;
        this.export = export;
        this.type = type;
        this.stream = stream;
        this.uri = uri;
        this.onComplete = onComplete;
    }

    @Override
    public final void run() {
        String title = this.activity.getString(this.export ? 2131166361 : 2131166362);
        String label = this.type.getLabel(this.activity);
        ProgressController controller = this.owner;
        Activity activity = this.activity;
        controller.progress = 1;
        controller.handler.post(new ShowDialogTask(controller, activity, title, label, 1, null));
        ProgressListener2 listener = new ProgressListener2(this, title, label);
        boolean success;
        if (this.export) {
            success = ExtraInfo.exportTo(this.type, this.stream, listener, this.activity);
        } else {
            success = ExtraInfo.importFrom(this.type, this.uri, listener, this.activity);
        }

        // One message for each of four outcomes: success or failure, for export or for import.
        int messageId = success ? this.export ? 2131165395 : 2131165404 : this.export ? 2131166369 : 2131165405;
        ProgressController dismissController = this.owner;
        // The dismiss goes through the same handler as the show, so it runs after it.
        dismissController.handler.post(new DismissDialogTask(dismissController));
        ProgressDisplay display = this.owner;
        String message = this.activity.getString(messageId, new Object[]{this.type.getLabel(this.activity)});
        int notificationStyle = NotificationHelper.NotificationStyle.STYLE_SILENT;
        display.showToast(message, 8, null);
        display.release();
        // onComplete is posted only after a successful transfer, and only when one was given.
        if (success && this.onComplete != null) {
            this.handler.post(this.onComplete);
        }

    }
}
