/*
 * Dialog button handler that sets the shared flag to true before running the action. A
 * ConfirmedRunnable sharing that array therefore clears data with the flag set.
 */
package app.backup;

import android.content.DialogInterface;

final class ConfirmPositiveListener implements DialogInterface.OnClickListener {
    private BackupButtonListener owner;
    private boolean[] confirmed;
    private Runnable action;

    ConfirmPositiveListener(BackupButtonListener owner, boolean[] confirmed, Runnable action) {
        this.owner = owner;
        this.confirmed = confirmed;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        confirmed[0] = true;
        action.run();
    }
}
