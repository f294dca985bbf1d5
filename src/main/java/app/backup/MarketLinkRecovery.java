/*
 * Starts a background MarketLinkScanTask as soon as it is constructed, using a ProgressController
 * built on the main handler and the application context.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;

import com.pridatia.TitaniumBackup.R;

public final class MarketLinkRecovery {
    static final String TAG = MarketLinkRecovery.class.getName();

    public MarketLinkRecovery(boolean includeSystem, DialogProgressDisplay owner, Activity context, Handler mainHandler) {
        ProgressController progress = new ProgressController(mainHandler, context.getApplication());
        // If BackgroundTaskService does not start the task, the lock-failed message is posted to
        // the owner's handler instead.
        if(!BackgroundTaskService.start(new MarketLinkScanTask(this, includeSystem, context), progress, progress.handler, progress.context, progress.cancelable)) {
            final String message = context.getString(R.string.mlinkr_lockfailed);
            owner.handler.post(new ShowMessageTask(owner, message));
        }
    }
}
