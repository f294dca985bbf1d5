/*
 * Background thread that applies one filter setting to the main activity's entries. It re-sorts
 * them only when the two settings' checked properties differ. It then posts a ResultDoneRunnable
 * to the given handler so completion work runs on that handler's thread. The ResultDoneRunnable
 * reads the final onDone, oldState, activity and progressDialog fields.
 */
package app.backup;

import android.app.ProgressDialog;
import android.os.Handler;

import com.pridatia.TitaniumBackup.MainActivity;

final class ResultCheckThread extends Thread {
    /**
     * Read only for its checkedProperties, to decide whether a re-sort is needed.
     */
    private FilterDialog.FilterSettings newState;
    private Handler handler;
    final Runnable onDone;
    final FilterDialog.FilterSettings oldState;
    final MainActivity activity;
    final ProgressDialog progressDialog;

    ResultCheckThread(FilterDialog.FilterSettings oldState, MainActivity activity,
                      FilterDialog.FilterSettings newState, Handler handler, Runnable onDone, ProgressDialog progressDialog) {
        this.oldState = oldState;
        this.activity = activity;
        this.newState = newState;
        this.handler = handler;
        this.onDone = onDone;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        FilterDialog.applyFilter(this.oldState, this.activity);
        // Equal checkedProperties skip the sort, since only the filter changed.
        if (!this.oldState.checkedProperties
                .equals(this.newState.checkedProperties)) {
            AppEntry.sortEntries(MainActivity.getEntries(), MainActivity.sortOrder,
                    this.oldState);
        }
        // Posting last means completion runs only after filtering and any sort finish.
        this.handler.post(new ResultDoneRunnable(this));
    }
}
