/*
 * Closes the scan thread's dialog, then shows the integrable results with the stored args and
 * delay in the thread's context.
 */
package app.backup;

import java.util.Map;

final class DismissTask extends SafeRunnable {
    private IntegrableScanThread dialogHolder;

    private long delay;
    private Map args;

    DismissTask(IntegrableScanThread dialogHolder, Map args, long delay) {
        this.dialogHolder = dialogHolder;
        this.args = args;
        this.delay = delay;
    }

    @Override
    public final void doWork() {
        dialogHolder.dialog.dismiss();
        PathUtils.showIntegrableResults(args, delay, dialogHolder.context);
    }
}
