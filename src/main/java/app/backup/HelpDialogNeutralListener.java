/*
 * Neutral button of the help dialog. It starts the PrefUtils activity for a result with request
 * code 3, which comes back to the host activity's onActivityResult.
 */
package app.backup;

import android.content.DialogInterface;
import android.content.Intent;

final class HelpDialogNeutralListener implements DialogInterface.OnClickListener {
    private HelpDialogClickListener parent;

    HelpDialogNeutralListener(HelpDialogClickListener helpDialogClickListener) {
        this.parent = helpDialogClickListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(this.parent.host.activity, PrefUtils.class);
        this.parent.host.activity.startActivityForResult(intent, 3);
    }
}
