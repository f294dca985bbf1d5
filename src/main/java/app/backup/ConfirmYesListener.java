/*
 * Positive-button handler for the manual-backup dialog: accepting runs the owning
 * ConfirmProtectListener's performDelete. The negative button has no handler.
 */
package app.backup;

import android.content.DialogInterface;

final class ConfirmYesListener implements DialogInterface.OnClickListener {
    private ConfirmProtectListener listener;

    ConfirmYesListener(final ConfirmProtectListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        this.listener.performDelete();
    }
}
