/*
 * Maps a choice in a two-item reboot dialog to the matching shell reboot call.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;

public final class RebootOptionListener implements DialogInterface.OnClickListener {
    private Context context;

    public RebootOptionListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Item 0 calls reboot with false and item 1 with true; which list entry each one is
        // depends on how the dialog orders them.
        switch (which) {
            case 0:
                ShellUtils.reboot(this.context, false);
                return;
            case 1:
                ShellUtils.reboot(this.context, true);
                return;
            default:
                // Any other index throws, so adding a dialog item without a case here crashes.
                throw new RuntimeException();
        }
    }
}
