/*
 * Thread that stores an owner, an item vector, a handler and a progress dialog, and passes all
 * four unchanged to ActivityNavigator.buildActionMap.
 */
package app.backup;

import android.app.ProgressDialog;
import android.os.Handler;

import java.util.Vector;

/**
 * Moves ActivityNavigator.buildActionMap off the UI thread. The handler and dialog let it report
 * back.
 */
final class ListThread
extends Thread {
    private ProgressDialog dialog;
    private Handler handler;
    private Vector items;
    private ActivityNavigator owner;

    ListThread(ActivityNavigator activityNavigator, Vector vector, Handler handler, ProgressDialog progressDialog) {
        this.owner = activityNavigator;
        this.items = vector;
        this.handler = handler;
        this.dialog = progressDialog;
    }

    @Override
    public final void run() {
        // The constructor only stores references; this call happens on the new thread once start()
        // is invoked.
        ActivityNavigator.buildActionMap(this.owner, this.items, this.handler, this.dialog);
    }
}
