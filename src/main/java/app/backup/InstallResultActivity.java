/*
 * Handles PackageInstaller callbacks that carry INSTALL_ACTION. Success and any failure status go
 * to PackageActions.installOperation.finish, while a pending-user-action status launches the
 * installer's confirmation intent. Every path ends by finishing this activity.
 */
package app.backup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives intents from the Package Installer that contain the result of an
 * installation attempt.
 */
public final class InstallResultActivity extends Activity {
    private static final String TAG = InstallResultActivity.class.getName();

    /**
     * Prefixing the app's package name keeps the action specific to this app.
     */
    public static final String INSTALL_ACTION = AppContext.packageName +
            ".PACKAGE_INSTALLER_ACTION";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent currentIntent = this.getIntent();

        // Intents with any other action are ignored, but the activity still finishes below.
        if (INSTALL_ACTION.equals(currentIntent.getAction())) {
            Bundle b = currentIntent.getExtras();
            final int status = b.getInt(PackageInstaller.EXTRA_STATUS);
            switch (status) {
                case PackageInstaller.STATUS_SUCCESS:
                    PackageActions.installOperation.finish(PackageInstaller.STATUS_SUCCESS);
                    break;

                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // Prompt the user to accept
                    startActivity((Intent) b.get(Intent.EXTRA_INTENT));
                    break;

                // Every status other than success or pending is logged and passed on unchanged as
                // the result.
                default:
                    Log.e(TAG, "PackageInstaller returned unexpected status code: " + status);
                    PackageActions.installOperation.finish(status);
            }
        }

        // Runs on every path, so this activity never stays on screen.
        this.finish();
    }
}
