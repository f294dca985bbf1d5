/*
 * Click listener that cancels the ChannelDialog it was built with whenever its view is clicked.
 */
package app.backup;

import android.view.View;

final class CancelListener implements View.OnClickListener {
    private ChannelDialog dialog;

    CancelListener(final ChannelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        this.dialog.cancel();
    }
}
