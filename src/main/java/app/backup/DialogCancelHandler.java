package app.backup;

import android.content.DialogInterface;

/** Cancelling the dialog of a channel just created deletes that channel again. */
final class DialogCancelHandler implements DialogInterface.OnCancelListener {
    private final ChannelDialog dialog;

    DialogCancelHandler(ChannelCreateClickListener listener, ChannelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        dialog.deleteChannel();
    }
}
