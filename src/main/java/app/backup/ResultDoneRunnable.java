package app.backup;

/**
 * Back on the UI thread after a filter change: stores it, redraws the app list and runs the
 * caller's follow-up.
 */
final class ResultDoneRunnable implements Runnable {
    private final ResultCheckThread thread;

    ResultDoneRunnable(ResultCheckThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        FilterDialog.saveFilter(thread.oldState, true, true, thread.activity);
        thread.progressDialog.dismiss();
        thread.activity.refreshList();
        if (thread.onDone != null) thread.onDone.run();
    }
}
