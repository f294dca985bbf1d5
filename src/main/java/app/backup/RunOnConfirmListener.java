/*
 * Handles the positive button by running the delete task that ProfileDeleteClickListener built,
 * once the user confirms.
 */
package app.backup;

import android.content.DialogInterface;

final class RunOnConfirmListener implements android.content.DialogInterface.OnClickListener {
    
    private ProfileDeleteClickListener owner;
    private Runnable action;
    
    RunOnConfirmListener(ProfileDeleteClickListener profileDeleteClickListener, Runnable action1) {
        owner = profileDeleteClickListener;
        action = action1;
    }

    public final void onClick(DialogInterface dialog, int which) {
        action.run();
    }
}
