/*
 * Applies the option picked in ClearDataDialog, using the parent fragment's account and device
 * fields, and dismisses the dialog once the option is applied.
 */
package app.backup;

import android.database.sqlite.SQLiteDatabase;
import android.os.Vibrator;
import android.view.View;
import android.widget.RadioButton;

final class ConfirmClickListener6 implements View.OnClickListener {
    private ClearDataDialog dialog;
    private RadioButton radioButton;

    ConfirmClickListener6(ClearDataDialog dialog, RadioButton radioButton) {
        this.dialog = dialog;
        this.radioButton = radioButton;
    }

    @Override
    public final void onClick(View v) {
        if (this.radioButton.isChecked()) {
            if (LicenseChecker.isInitialized()) {
                DeviceIdHelper.access$400(this.dialog.parent.email, this.dialog.parent.context);
            } else {
                ((Vibrator) this.dialog.parent.context.getSystemService("vibrator")).vibrate(50);
                ToastHelper.showToast(ToastHelper.appContext.getString(R.string.feature_unavailable_without_license2), 0);
                return;
            }
        } else {
            // The other option saves deviceId, androidId and accountName through a fresh writable
            // database, which is closed once saveDeviceInfo returns.
            SQLiteDatabase db = new DatabaseOpener(this.dialog.parent.context).getWritableDatabase();
            DeviceIdHelper.saveDeviceInfo(this.dialog.parent.deviceId, this.dialog.parent.androidId, this.dialog.parent.accountName, db, this.dialog.parent.context);
            db.close();
        }
        this.dialog.dismiss();
    }
}
