package app.backup;

import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;

/**
 * Runs one batch action in the background task service on the apps and with the choices picked in
 * its selection panel; onEnd runs once the action ends or stops.
 */
final class SelectedAppsActionTask extends DeferredTask {
    private final ActivityNavigator.Action action;
    private final int killPolicy;
    private final ArrayList<AppEntry> apps;
    private final boolean backupApps, createDataBackups, backupSystemApps, useZipSigner;
    private final String updateName;
    private final Runnable onEnd;
    private final ActivityNavigator activity;

    SelectedAppsActionTask(ActivityNavigator.Action action, int killPolicy, ArrayList<AppEntry> apps,
            boolean backupApps, boolean createDataBackups, boolean backupSystemApps, String updateName,
            boolean useZipSigner, Runnable onEnd, ActivityNavigator activity) {
        this.action = action;
        this.killPolicy = killPolicy;
        this.apps = apps;
        this.backupApps = backupApps;
        this.createDataBackups = createDataBackups;
        this.backupSystemApps = backupSystemApps;
        this.updateName = updateName;
        this.useZipSigner = useZipSigner;
        this.onEnd = onEnd;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ActivityNavigator.runAction(action, killPolicy, apps, backupApps, createDataBackups, backupSystemApps,
                updateName, useZipSigner, MainActivity.currentFilter, onEnd, onEnd, handler, owner,
                PreferenceManager.getDefaultSharedPreferences(activity), activity);
    }
}
