/*
 * Dialog button handler that closes the given activity when pressed, whichever button it is
 * attached to.
 */
package app.backup;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    private AppLabelResolver activity;

    FinishOnClickListener(AppLabelResolver backupSelectActivity) {
        this.activity = backupSelectActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.finish();
    }
}
