package app.backup;

import android.widget.Toast;

import com.pridatia.TitaniumBackup.R;

/** Tells the user, in a long toast, that the package has no backup to restore. */
final class ArchiveNotFoundRunnable implements Runnable {
    private final AppActionTask task;

    ArchiveNotFoundRunnable(AppActionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ToastHelper.showToast(task.context.getString(R.string.no_backup_found_toast), Toast.LENGTH_LONG);
    }
}
