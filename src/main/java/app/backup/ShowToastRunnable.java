/*
 * Shows the market_help_toast text as a long toast. The text does not depend on the
 * OpenStoreRunnable held here.
 */
package app.backup;

import android.widget.Toast;

import com.pridatia.TitaniumBackup.R;

final class ShowToastRunnable implements Runnable {
    private OpenStoreRunnable owner;

    ShowToastRunnable(OpenStoreRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ToastHelper.showToast(ToastHelper.appContext.getString(R.string.market_help_toast),
                Toast.LENGTH_LONG);
    }
}
