/*
 * SafeRunnable that shows the held AlertDialog.Builder; each run creates and shows a new dialog.
 */
package app.backup;

import android.app.AlertDialog;

final class ShowDialogAction2 extends SafeRunnable {
    private AlertDialog.Builder dialogBuilder;

    ShowDialogAction2(AlertDialog.Builder builder) {
        this.dialogBuilder = builder;
    }

    @Override
    public final void doWork() {
        this.dialogBuilder.show();
    }
}
