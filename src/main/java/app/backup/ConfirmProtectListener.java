/*
 * Deletes a list item's backup archive, first asking for confirmation when the stored delete
 * policy calls for it. Both dialog buttons lead back into performDelete, which deletes the
 * archive, rebuilds the action dialog's list and then runs the completion callback.
 */
package app.backup;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;

final class ConfirmProtectListener implements View.OnClickListener {
    private ItemAdapter adapter;
    private AppActionDialog.ListItem listItem;

    ConfirmProtectListener(final ItemAdapter adapter, final AppActionDialog.ListItem listItem) {
        this.adapter = adapter;
        this.listItem = listItem;
    }

    /**
     * Every delete route goes through this method, so each one ends with the same list rebuild and
     * completion callback.
     */
    final void performDelete() {
        ArchiveCache.deleteArchive(this.adapter.app, this.listItem.app);
        AppActionDialog.populateView(this.adapter.app, this.adapter.onBeforeAction, this.adapter.onActionDone, this.adapter.listHolder, this.adapter.activity);
        this.adapter.onActionDone.run();
    }

    @Override
    public final void onClick(final View view) {
        final AppActionDialog.BackupProtectionPolicy confirmManualBackupDelete = PrefUtils.getConfirmManualBackupDelete(PreferenceManager.getDefaultSharedPreferences(this.adapter.getContext()));
        // A backup counts as manual when its timestamp is in manualBackups. A manual backup gets
        // this dialog unless the policy is NEVER, so under ALWAYS it sees this dialog, not the
        // second one.
        if (this.adapter.manualBackups.contains(this.listItem.app.timestamp) && confirmManualBackupDelete != AppActionDialog.BackupProtectionPolicy.NEVER) {
            final AlertDialog.Builder alertDialog$Builder = new AlertDialog.Builder(this.adapter.getContext());
            alertDialog$Builder.setTitle(2131165425);
            alertDialog$Builder.setMessage(2131165911);
            alertDialog$Builder.setPositiveButton(2131165230, new ConfirmYesListener(this));
            alertDialog$Builder.setNegativeButton(2131165231, null);
            alertDialog$Builder.show();
            return;
        }
        else if (confirmManualBackupDelete == AppActionDialog.BackupProtectionPolicy.ALWAYS) {
            final AlertDialog.Builder alertDialog$Builder2 = new AlertDialog.Builder(this.adapter.getContext());
            alertDialog$Builder2.setTitle(2131165425);
            alertDialog$Builder2.setMessage(2131166039);
            alertDialog$Builder2.setPositiveButton(2131165230, new ConfirmAlwaysListener(this));
            alertDialog$Builder2.setNegativeButton(2131165231, null);
            alertDialog$Builder2.show();
            return;
        }
        this.performDelete();
    }
}
