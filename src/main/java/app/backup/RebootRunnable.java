package app.backup;

/** Reboots the device for a scheduled or widget reboot action. */
final class RebootRunnable implements Runnable {
    private final AppActionTask task;

    RebootRunnable(AppActionTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        ShellUtils.reboot(task.context.getApplicationContext(), false);
    }
}
