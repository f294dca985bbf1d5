/*
 * Creates and shows the progress dialog on the handler thread, then posts the matching ongoing
 * status notification.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;

public final class ShowDialogTask extends SafeRunnable {

    public ShowDialogTask(ProgressController controller, Context context, String title, String message, int style, DialogInterface.OnCancelListener cancelListener) {
        owner = controller;
        this.context = context;
        this.title = title;
        this.message = message;
        this.style = style;
        this.cancelListener = cancelListener;
    }

    @Override
    public final void doWork() {
        assert(context != null);
        assert(owner.dialog == null);
        // Passing this task lets focus changes update owner.backgrounded; style is the maximum
        // from ProgressController.show, so -1 gives no horizontal bar.
        this.owner.dialog = new FocusDialogImpl(this, title, message, style, cancelListener, context);
        // MODE_THREE means no ticker, and with no percent given the text is just the title and the
        // message.
        ProgressController.showStatusNotification(owner, null, title, message, true,
                ProgressController.Mode.MODE_THREE, NotificationHelper.Priority.PRIORITY_HIGH, true, null,
                BackgroundTaskService.ServiceMode.MODE_SHOW, NotificationHelper.NotificationStyle.STYLE_SILENT);
    }

    final ProgressController owner;
    private Context context;
    private String title;
    private String message;
    private int style;
    private DialogInterface.OnCancelListener cancelListener;
}
