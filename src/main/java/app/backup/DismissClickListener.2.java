/*
 * Dialog button handler that only shows a toast with the generic error message, using the
 * application context held by ToastHelper.
 */
package app.backup;

import android.content.DialogInterface;

import com.pridatia.TitaniumBackup.R;

final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ToastHelper.showToast(ToastHelper.appContext.getString(R.string.an_error_has_occurred), 1);
    }
}
