/*
 * Progress dialog that reports every window focus change to the ProgressDialogBase that created
 * it.
 */
package app.backup;

import android.content.Context;

final class FocusAwareDialog extends NonCancelableProgressDialog {
    private ProgressDialogBase owner;

    FocusAwareDialog (ProgressDialogBase progressDialogBase, Context context )
    {
        super(context);
        owner = progressDialogBase;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // The default focus handling runs before the owner is told.
        super.onWindowFocusChanged(hasFocus);
        owner.onFocusChanged(hasFocus);
    }
}
