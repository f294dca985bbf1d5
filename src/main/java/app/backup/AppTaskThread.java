/*
 * Background thread that loads the app environment if that has not been done yet, then starts the
 * scheduled task for the given action with its extras, callback, handler and owning activity.
 */
package app.backup;

import android.os.Bundle;
import android.os.Handler;

final class AppTaskThread extends Thread {
    
    private ActionLauncherActivity owner;
    private AppContext app;
    private String action;
    private Bundle extras;
    private Runnable callback;
    private Handler handler;
    
    AppTaskThread(ActionLauncherActivity owner, AppContext app, String action, Bundle extras, Runnable callback, Handler handler) {
        this.owner = owner;
        this.app = app;
        this.action = action;
        this.extras = extras;
        this.callback = callback;
        this.handler = handler;
    }
    
    @Override
    public final void run() {
        // The environment load runs on this worker thread, not the UI thread, and is skipped once
        // initDone is set, so the scheduled task always starts with the environment loaded.
        if(!this.app.initDone) {
            this.app.loadEnvironment(false, null, null);
        }
        
        SyncConditions.startScheduledTask(this.action, this.extras, true, this.callback, this.handler, this.owner, null);
    }
}
