package app.backup;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The Run button of a batch action row: opens the app selection panel on the action's apps, all
 * ticked, with the choices that the action reads. What is confirmed there runs in the background
 * task service; once the action ends or stops, the batch screen closes.
 */
final class ActionClickListener4 implements View.OnClickListener, BackupPanel.SelectionCallback, Runnable {
    private final BackupListAdapter adapter;
    private final ActivityNavigator.Action action;
    private final List<AppEntry> apps;

    ActionClickListener4(BackupListAdapter adapter, ActivityNavigator.Action action, List<AppEntry> apps) {
        this.adapter = adapter;
        this.action = action;
        this.apps = apps;
    }

    @Override
    public final void onClick(View view) {
        final ActivityNavigator activity = adapter.postLoadAction.listActivity;
        // The panel shows the choices that runAction reads for the action: backups the kill or
        // skip choice; restores the app and data choice (data alone only for installed apps) and
        // the system apps box; the update.zip the app and data choice, the system apps box, the
        // zip's name and the signing box.
        boolean backup = false, restore = false;
        boolean updateZip = (action == ActivityNavigator.Action.ACTION_CREATE_UPDATE_ZIP_FROM_BACKUPS);
        switch (action) {
            case ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING:
            case ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING:
            case ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING:
            case ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING:
            case ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
            case ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
            case ACTION_BACKUP_NEW_USER_AND_SYSTEM_AND_REFRESH_UPDATED:
            case ACTION_REFRESH_MODIFIED_DATA:
            case ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING:
                backup = true;
                break;
            case ACTION_RESTORE_MISSING:
            case ACTION_RESTORE_ALL_SYSTEM:
            case ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM:
            case ACTION_RESTORE_OLDER_THAN_BACKED_UP:
            case ACTION_RESTORE_BACKED_UP:
                restore = true;
                break;
            default:
                break;
        }
        int mode = restore ? BackupPanel.SelectionMode.CONDITIONAL
                : updateZip ? BackupPanel.SelectionMode.NEVER : BackupPanel.SelectionMode.ALWAYS;
        new AppSelectionDialog(new ArrayList<AppEntry>(apps), null, new HashSet<AppEntry>(apps),
                ActivityNavigator.getActionTitle(action, activity),
                ActivityNavigator.getActionTitleWithCount(action, true, activity), mode, backup, false, false,
                false, updateZip, updateZip, restore || updateZip, true, activity, this).show();
    }

    @Override
    public final void onSelectionChanged(ArrayList<AppEntry> selectedApps, boolean backupApps,
            boolean createDataBackups, int killPolicy, boolean backupSystemApps, String updateName,
            boolean useZipSigner) {
        // No app ticked: nothing runs.
        if (selectedApps.isEmpty()) {
            return;
        }
        final ActivityNavigator activity = adapter.postLoadAction.listActivity;
        ProgressController controller = new ProgressController(adapter.postLoadAction.handler, activity);
        SelectedAppsActionTask task = new SelectedAppsActionTask(action, killPolicy, selectedApps, backupApps,
                createDataBackups, backupSystemApps, updateName, useZipSigner, this, activity);
        if (!BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable)) {
            Toast.makeText(activity, R.string.task_already_running, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void run() {
        adapter.postLoadAction.listActivity.finish();
    }
}
