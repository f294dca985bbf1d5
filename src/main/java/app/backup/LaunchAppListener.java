/*
 * Launches the adapter's app through the package manager's launch intent. If no launchable
 * activity exists, it shows a toast naming the app's label. The completion callback runs in both
 * cases.
 */
package app.backup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

final class LaunchAppListener implements View.OnClickListener {
    private ItemAdapter adapter;

    LaunchAppListener(final ItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View view) {
        final AppEntry app = this.adapter.app;
        final Intent launchIntentForPackage = this.adapter.getContext().getPackageManager().getLaunchIntentForPackage(app.packageName);
        try {
            // A missing launch intent is turned into ActivityNotFoundException, so it takes the
            // same toast path as a failed startActivity.
            if (launchIntentForPackage == null) {
                throw new ActivityNotFoundException();
            }
            this.adapter.getContext().startActivity(launchIntentForPackage);
        }
        catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            ToastHelper.showToast(this.adapter.getContext().getString(2131165742, this.adapter.app.label), 1);
        }
        this.adapter.onActionDone.run();
    }
}
