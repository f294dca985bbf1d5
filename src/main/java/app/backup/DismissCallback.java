/*
 * Dismisses the menu dialog when run; PostDelayedCallback schedules it half a second after an
 * action starts.
 */
package app.backup;

final class DismissCallback extends SafeRunnable
{
    private BackupMenuDialog dialog;

    DismissCallback(BackupMenuDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void doWork()
    {
        this.dialog.dismiss();
    }
}
