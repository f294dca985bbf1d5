/*
 * Handed by StartupTask to the market helper install. When run, it closes the progress dialog,
 * releases the controller, launches the store app and posts a help toast two seconds later.
 */
package app.backup;

import android.content.Intent;

import com.pridatia.TitaniumBackup.MainActivity;

final class OpenStoreRunnable implements Runnable {
    private StartupTask owner;

    OpenStoreRunnable(StartupTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ProgressController controller = owner.owner;
        controller.handler.post(new DismissDialogTask(controller));

        owner.owner.showToast(null, 8, null);
        owner.owner.release();

        Intent marketIntent = MainActivity.packageManagerOf(owner.activity)
                .getLaunchIntentForPackage("com.android.vending");

        // The help toast is posted before the launch, so it shows even if the store cannot be
        // opened.
        owner.handler.postDelayed(new ShowToastRunnable(this), 2000);

        try {
            // A store app with no launch intent gives a null intent. The NullPointerException that
            // follows is caught, so nothing opens.
            owner.activity.startActivity(marketIntent);
        } catch (NullPointerException e) {
            // No launch intent for the store app; nothing to open.
        }
    }
}
