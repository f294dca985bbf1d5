/*
 * Handles a delete confirmation click: it removes the given paths through ShellUtils and confirms
 * with a toast, but only once LicenseChecker reports itself initialized.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.List;

final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    private Context context;
    private List<String> items;

    ConfirmDeleteListener(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        // Without an initialized license the click vibrates for 50 ms, shows a trial toast and
        // returns, leaving every path in place; the button index i is not consulted.
        if (!LicenseChecker.isInitialized()) {
            ((Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
            ToastHelper.showToast(ToastHelper.appContext.getString(R.string.licensing_trial_message), Toast.LENGTH_SHORT);
            return;
        }

        ShellUtils.removePaths(items);
        ToastHelper.showToast(ToastHelper.appContext.getString(R.string.licensing_deleted_message), Toast.LENGTH_LONG);
    }
}
