/*
 * Ends the auth flow with a failure. It dismisses and clears the shared progress dialog if it is
 * showing, then shows the message as a long toast, sets result code 0 and finishes the activity.
 */
package app.backup;

import android.widget.Toast;

final class ShowErrorRunnable implements Runnable {
    private AuthFlowActivity activity;
    private String message;

    ShowErrorRunnable(AuthFlowActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        if (AuthFlowActivity.progressDialog != null && AuthFlowActivity.progressDialog.isShowing()) {
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; that is ignored and the reference is still cleared.
                AuthFlowActivity.progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
            AuthFlowActivity.progressDialog = null;
        }
        Toast.makeText(this.activity, this.message, 1).show();
        // Result code 0 is Activity.RESULT_CANCELED, which the caller sees as a failed flow.
        this.activity.setResult(0);
        this.activity.finish();
    }
}
