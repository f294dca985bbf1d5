/*
 * Closes the host thread's current dialog, then shows a new AppSizeDialog for the host's activity.
 */
package app.backup;

final class ShowDialogAction extends SafeRunnable {
    private BackgroundUpdateThread host;

    ShowDialogAction(BackgroundUpdateThread host) {
        this.host = host;
    }

    @Override
    public final void doWork() {
        this.host.dialog.dismiss();
        new AppSizeDialog(this.host.activity).show();
    }
}
