package app.backup;

import android.content.DialogInterface;

// / <summary>Simple listener that sets a 'cancelled' flag when an associated
// dialog is cancelled.</summary>
final class CancelFlagListener implements DialogInterface.OnCancelListener {
	CancelFlagListener(CloudSync sync, boolean[] cancelled) {
		this.sync = sync;
		this.cancelled = cancelled;
	}

	private CloudSync sync;
	private boolean[] cancelled;

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Writes through the shared array, so whoever holds it sees the cancellation by checking
		// element 0.
		this.cancelled[0] = true;
	}
}
