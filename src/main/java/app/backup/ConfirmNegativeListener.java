/*
 * Dialog button handler that runs the given action without touching any confirmed flag, so a
 * ConfirmedRunnable run this way sees false.
 */
package app.backup;

import android.content.DialogInterface;

final class ConfirmNegativeListener implements DialogInterface.OnClickListener {
    private BackupButtonListener owner;
    private Runnable action;

    ConfirmNegativeListener(BackupButtonListener owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        action.run();
    }
}
