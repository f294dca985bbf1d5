package app.backup;

import android.app.ProgressDialog;

/** Shows the "please wait" dialog of a task into the slot ProgressDismisser later dismisses. */
final class ProgressShower implements Runnable {
    private final AppActionTask task;
    private final ProgressDialog[] dialogs;

    ProgressShower(AppActionTask task, ProgressDialog[] dialogs) {
        this.task = task;
        this.dialogs = dialogs;
    }

    @Override
    public final void run() {
        dialogs[0] = ProgressDialog.show(task.context, null, task.context.getString(R.string.messagePleaseWait), true);
    }
}
