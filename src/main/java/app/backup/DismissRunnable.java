/*
 * Runnable that dismisses the AppSelectionDialog it holds.
 */
package app.backup;

final class DismissRunnable implements Runnable {
    private AppSelectionDialog dialog;

    DismissRunnable(AppSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        dialog.dismiss();
    }
}
