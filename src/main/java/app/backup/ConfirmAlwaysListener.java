/*
 * Dialog button handler that runs its ConfirmProtectListener's performDelete once the user accepts
 * the confirmation shown under the ALWAYS policy.
 */
package app.backup;

import android.content.DialogInterface;

final class ConfirmAlwaysListener implements DialogInterface.OnClickListener {
    private ConfirmProtectListener listener;

    ConfirmAlwaysListener(final ConfirmProtectListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        this.listener.performDelete();
    }
}
