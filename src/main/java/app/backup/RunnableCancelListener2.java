/*
 * Adapts a Runnable into a dialog cancel listener, running it on each cancel and ignoring which
 * dialog fired.
 */
package app.backup;

import android.content.DialogInterface;

public final class RunnableCancelListener2 implements DialogInterface.OnCancelListener {
    private Runnable action;

    public RunnableCancelListener2(Runnable action) {
        this.action = action;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.action.run();
    }
}
