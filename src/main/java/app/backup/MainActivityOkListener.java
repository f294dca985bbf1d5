/*
 * Dialog button handler that, when LicenseChecker reports it is initialized, constructs a
 * MarketLinkRecovery with a progress display over the activity. The new Handler binds to the
 * looper of the thread running onClick, which for dialog clicks is the main thread.
 */
package app.backup;

import android.content.DialogInterface;
import android.os.Handler;

import com.pridatia.TitaniumBackup.MainActivity;

public final class MainActivityOkListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    public MainActivityOkListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        // Does nothing unless LicenseChecker.isInitialized(). The new MarketLinkRecovery is not
        // stored.
        if (LicenseChecker.isInitialized()) {
            new MarketLinkRecovery(
                    false, new DialogProgressDisplay(activity), activity, new Handler());
        }
    }
}
