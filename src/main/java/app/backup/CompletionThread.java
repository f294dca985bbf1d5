/*
 * Loads the job's environment unless it is already initialized, then marks the picker's list ready
 * under its lock and wakes every thread waiting on that lock.
 */
package app.backup;

// Background completion
final class CompletionThread extends Thread {

    private BackupPickerActivity owner;
    private AppContext job;

    CompletionThread(BackupPickerActivity owner, AppContext job) {
        this.owner = owner;
        this.job = job;
    }

    @Override
    public final void run() {
        if (!job.initDone) {
            job.loadEnvironment(false, null, null);
        }
        synchronized (owner.lock) {
            BackupPickerActivity.setListReady(owner, true);
            owner.lock.notifyAll();
        }
    }
}
