/*
 * Positive button of the help dialog. It hands the host activity to
 * MainActivity.showRootSetupSteps, reaching it through the HelpDialogClickListener that built the
 * dialog.
 */
package app.backup;

import android.content.DialogInterface;

import com.pridatia.TitaniumBackup.MainActivity;

final class HelpDialogPositiveListener implements DialogInterface.OnClickListener {
    private HelpDialogClickListener parent;

    HelpDialogPositiveListener(HelpDialogClickListener helpDialogClickListener) {
        this.parent = helpDialogClickListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.showRootSetupSteps(this.parent.host.activity);
    }
}
