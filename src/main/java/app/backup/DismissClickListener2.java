/*
 * Cancel button handler for ClearDataDialog. It only dismisses the dialog and changes no data.
 */
package app.backup;

import android.view.View;

final class DismissClickListener2 implements View.OnClickListener {
    private ClearDataDialog dialog;

    DismissClickListener2(ClearDataDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
