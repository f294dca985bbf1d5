package app.backup;

import android.app.Dialog;
import android.content.DialogInterface;

/** Cancelling the dialog of a label just created deletes that label again. */
final class CancelListener4 implements DialogInterface.OnCancelListener {
    private final Runnable deleteLabel;

    CancelListener4(Runnable deleteLabel, Dialog dialog) {
        this.deleteLabel = deleteLabel;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        deleteLabel.run();
    }
}
