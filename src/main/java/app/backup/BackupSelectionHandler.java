/*
 * Receives the user's confirmed choice from the selection dialog and starts a background task that
 * writes a record for each chosen app. It hands the task the app-to-record map that the activity
 * left in its static field. If the background service will not take the task, a toast reports it
 * and the activity closes.
 */
package app.backup;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

final class BackupSelectionHandler implements BackupPanel.SelectionCallback {

    final BackupSelectionActivity activity;
    private Handler handler;

    BackupSelectionHandler(BackupSelectionActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void onSelectionChanged(ArrayList<AppEntry> apps, boolean cachedApks,
                                         boolean systemApps, int listType, boolean mergeData,
                                         String compressionMethod, boolean recoverableOverwrite) {
        // Write the records in the background; if that can't start, report it and close.
        DialogProgressDisplay dialog = new DialogProgressDisplay(activity);
        // The map is taken and the static field cleared before starting, so a later onCreate
        // finishes at once instead of offering the same apps again. The task keeps its own
        // reference to the map.
        HashMap records = BackupSelectionActivity.pendingItems;
        BackupSelectionActivity.pendingItems = null;
        ProgressController controller = new ProgressController(handler, activity.getApplication());
        // start returns false when the task could not be started, which is reported with the
        // busy-background message.
        if (!BackgroundTaskService.start(new ProcessItemsTask(this, apps, records), controller,
                controller.handler, controller.context, controller.cancelable)) {
            final String errorCode = activity.getString(R.string.progress_error_background_busy);
            dialog.handler.post(new ShowToastTask(dialog, errorCode));
            activity.finish();
        }
    }
}
