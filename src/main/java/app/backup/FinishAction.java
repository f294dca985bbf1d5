/*
 * SafeRunnable whose work is to finish the activity held by the given ActivityHolder.
 */
package app.backup;

final class FinishAction extends SafeRunnable {
    private ActivityHolder host;

    FinishAction(ActivityHolder activityHolder) {
        this.host = activityHolder;
    }

    @Override
    public final void doWork() {
        this.host.activity.finish();
    }
}
