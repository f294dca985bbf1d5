/*
 * Click handler that opens a fresh InputDialog2 on each click; it passes this listener, which
 * gives the dialog the owning panel, along with the stored context.
 */
package app.backup;

import android.content.Context;
import android.view.View;

final class ContextDialogListener implements View.OnClickListener {
    final BackupPanel owner;
    private Context context;

    ContextDialogListener(final BackupPanel owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void onClick(final View view) {
        new InputDialog2(this, context).show();
    }
}
