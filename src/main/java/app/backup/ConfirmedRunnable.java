/*
 * Clears the data of the owning adapter's app, passing the shared flag as read at run time. It
 * then shows a completion toast naming the app and runs the adapter's onActionDone.
 */
package app.backup;

import com.pridatia.TitaniumBackup.R;

final class ConfirmedRunnable implements Runnable {
    private BackupButtonListener owner;
    private boolean[] confirmed;

    ConfirmedRunnable(BackupButtonListener owner, boolean[] confirmed) {
        this.owner = owner;
        this.confirmed = confirmed;
    }

    @Override
    public final void run() {
        BackupOps.clearAppData(owner.owner.app, confirmed[0]);
        ToastHelper.showToast(owner.owner.getContext().getString(
                R.string.profile_swap_complete, owner.owner.app.label), 0);
        owner.owner.onActionDone.run();
    }
}
