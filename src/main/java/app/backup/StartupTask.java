/*
 * Startup step that shows the initializing dialog through its owner. It then asks AddonInstaller
 * to install the market helper, using the default shared preferences and an OpenStoreRunnable
 * bound to this task.
 */
package app.backup;

import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

public final class StartupTask extends DeferredTask {
    final MainActivity activity;

    public StartupTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.owner.show(activity.getString(R.string.initializing_title),
                        activity.getString(R.string.initializing_download_message),
                        -1,
                        null, activity);

        AddonInstaller.installMarketHelper(
                activity,
                PreferenceManager.getDefaultSharedPreferences(activity),
                new OpenStoreRunnable(this));
    }
}
