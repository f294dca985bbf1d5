/*
 * Runs the given Runnable when a dialog is cancelled. With a null Runnable, cancelling does
 * nothing extra.
 */
package app.backup;

import android.content.DialogInterface;

public final class RunnableCancelListener implements DialogInterface.OnCancelListener {
    private Runnable onCancelAction;

    public RunnableCancelListener(Runnable runnable) {
        this.onCancelAction = runnable;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.onCancelAction != null) {
            this.onCancelAction.run();
        }
    }
}
