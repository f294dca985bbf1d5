/*
 * Progress dialog made non-cancelable when it is built, so the back key cannot dismiss it.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Context;

public class NonCancelableProgressDialog extends ProgressDialog {
    public NonCancelableProgressDialog(Context c) {
        super(c);
        setCancelable(false);
    }
}
