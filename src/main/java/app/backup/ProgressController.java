/*
 * Drives a progress dialog and its status notification from any thread: each public operation
 * wraps its arguments in a task and posts it to the handler, so the dialog work runs on the
 * handler's thread in posting order. The tasks share this controller's state: dialog is filled in
 * by ShowDialogTask, backgrounded is updated by focus changes, and progress holds the maximum
 * passed to show. showStatusNotification turns a title, a message and an optional percent into
 * notification text.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public final class ProgressController extends ProgressDisplay {

    public ProgressController(Handler handler, Context context) {
        // Controllers built this way are cancelable.
        this(handler, context, true);
    }

    public ProgressController(Handler handler, Context context, boolean cancelable) {
        this.handler = handler;
        this.context = context;
        this.cancelable = cancelable;
    }

    static void showStatusNotification(ProgressController controller, Integer percent, String title, String message,
            boolean unusedFlag, int mode, int priority, boolean ongoing, Class activityClass, int serviceMode,
            int style) {
        // A null activity class falls back to FinishingActivity.
        if (activityClass == null) {
            activityClass = FinishingActivity.class;
        }
        String fullText;
        if (title != null) {
            fullText = title + ": " + message;
        } else {
            fullText = message;
        }
        if (percent != null) {
            // Example: percent 40, title "Backup" and message "Copying" give the full text "40% -
            // Backup: Copying" and the message "40% - Copying".
            fullText = percent + "% - " + fullText;
            message = percent + "% - " + message;
        }
        boolean wasBackgrounded = controller.backgrounded;
        // the ticker text is used for MODE_ONE, and for MODE_TWO only while the dialog is in the background
        boolean showTicker = mode == Mode.MODE_ONE || (mode == Mode.MODE_TWO && controller.backgrounded);
        // The ticker puts the app's string resource in front of the full text; any mode other than
        // MODE_ONE or MODE_TWO, such as MODE_THREE, gets no ticker.
        String tickerText = controller.context.getString(AppContext.getAppIconRes()) + " - " + fullText;
        // Without a title, the content title falls back to that same resource string.
        String contentTitle = title == null ? controller.context.getString(AppContext.getAppIconRes()) : title;
        NotificationHelper.showNotification(controller.context, activityClass, showTicker ? tickerText : null,
                contentTitle, message, priority, ongoing, serviceMode, style);
    }

    public static boolean isAvailable() {
        return BackgroundTaskService.isRunning();
    }

    @Override
    public final void dismiss()  {
        handler.post(new DismissDialogTask(this));
    }

    @Override
    public final void showToast(String message, int currentProgress, Class finishClass)  {
        handler.post(new ShowErrorTask(this, message, finishClass, currentProgress));
    }

    @Override
    public final void updateProgress(String title, String message, int currentProgress) {
        handler.post(new ProgressUpdateTask(this, title, message, currentProgress));
    }

    @Override
    public final void show(String title, String message, int maxProgress, DialogInterface.OnCancelListener onCancelListener, Context context) {
        // progress is set at once on the calling thread, before the posted dialog task runs.
        progress = maxProgress;
        handler.post(new ShowDialogTask(this, context, title, message, maxProgress, onCancelListener));
    }

    @Override
    public final void release() {
        handler.post(new StopServiceTask(this));
    }

    public int progress;
    public final Handler handler;
    public final Context context;
    public final boolean cancelable;
    static final String TAG = ProgressController.class.getName();
    /**
     * Starts true, so MODE_TWO shows a ticker until a dialog gains focus.
     */
    boolean backgrounded = true;
    /**
     * Null until a posted ShowDialogTask runs.
     */
    ProgressDialogBase dialog = null;




    static final class Mode {
        protected Mode() {
        }
        public static final int MODE_ONE   = 1;
        public static final int MODE_TWO  = 2;
        public static final int MODE_THREE    = 3;

      private static final int[] MODES = {
          MODE_ONE, MODE_TWO, MODE_THREE
      };
    }
}
