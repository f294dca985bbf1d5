/*
 * Handles a click on the dialog shown for an SSL error: any button cancels the pending SSL load
 * and reports an ErrorInfo from 0 and null.
 */
package app.backup;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class SslErrorDialogListener implements DialogInterface.OnClickListener {
    private AuthWebView.AuthWebViewClient parent;
    private SslErrorHandler errorHandler;

    SslErrorDialogListener(AuthWebView.AuthWebViewClient parent, SslErrorHandler errorHandler) {
        this.parent = parent;
        this.errorHandler = errorHandler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Set before reporting so that DialogDismissListener on the same client does not report a
        // second result.
        parent.ignoreErrors = true;
        this.errorHandler.cancel();
        parent.activity.onResult(new AuthWebView.ErrorInfo(0, null));
    }
}
