/*
 * Handles the Cancel button of the new-profile dialog: it closes the dialog and saves nothing.
 */
package app.backup;

import android.view.View;

final class CancelDialogClickListener implements View.OnClickListener {
    
    private NewProfileDialog dialog;
    
    CancelDialogClickListener(NewProfileDialog newprofiledialog) {
        dialog = newprofiledialog;
    }

    public final void onClick(View view) {
        dialog.dismiss();
    }
}
