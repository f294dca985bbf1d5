/*
 * Positive-button handler for the label deletion confirmation: it runs the host dialog's onDone
 * callback and then dismisses that dialog.
 */
package app.backup;

import android.content.DialogInterface;

final class ConfirmClickListener4
implements DialogInterface.OnClickListener {

	private LabelDeleteClickListener listener;

	ConfirmClickListener4(
			final LabelDeleteClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int which) {
		this.listener.host.onDone.run();
		this.listener.host.dismiss();
	}

}
