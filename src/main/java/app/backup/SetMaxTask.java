/*
 * Changes the maximum of the shown progress dialog on the handler thread.
 */
package app.backup;

public final class SetMaxTask extends SafeRunnable {

    private ProgressController owner;
    private int max;

    public SetMaxTask(ProgressController controller, int max) {
        owner = controller;
        this.max = max;
    }

    @Override
    public final void doWork() {
        // Needs ShowDialogTask to have run first; the inner dialog is null when showing it failed.
        assert(owner.dialog != null);
        ProgressDialogBase progressDialog = owner.dialog;
        if (progressDialog.dialog != null) {
            progressDialog.dialog.setMax(max);
        }
    }

}
