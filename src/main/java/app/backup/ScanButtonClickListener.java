/*
 * Starts a scan of backup archives. A non-cancelable progress dialog is shown, then a ScanThread
 * is started. The Handler is created here, on the thread handling the click, so the thread's
 * results are posted back to that thread.
 */
package app.backup;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

final class ScanButtonClickListener implements View.OnClickListener {
    final FilterDialog owner;
    final Button button;

    ScanButtonClickListener(FilterDialog dialog, Button button2) {
        owner = dialog;
        this.button = button2;
    }

    @Override
    public final void onClick(View v) {
        ProgressDialog dialog = new NonCancelableProgressDialog(owner.getContext());
        dialog.setMessage(owner.getContext().getString(2131165265));
        dialog.show();

        new ScanThread(this, new Handler(), dialog).start();
    }
}
