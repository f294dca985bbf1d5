/*
 * Reports an ErrorInfo built from 0 and null to the client's activity when the dialog is
 * dismissed.
 */
package app.backup;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnDismissListener {
    private AuthWebView.AuthWebViewClient parent;

    DialogDismissListener(AuthWebView.AuthWebViewClient parent) {
        this.parent = parent;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // SslErrorDialogListener sets this flag before reporting its own result, so no second
        // result follows.
        if (!parent.ignoreErrors)
            parent.activity.onResult(new AuthWebView.ErrorInfo(0, null));
    }
}
