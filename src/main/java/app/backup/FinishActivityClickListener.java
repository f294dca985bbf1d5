/*
 * Dialog button listener that closes the given AppLabelResolver activity whichever button is
 * clicked.
 */
package app.backup;

import android.content.DialogInterface;

final class FinishActivityClickListener implements DialogInterface.OnClickListener {
	private AppLabelResolver activity;

	FinishActivityClickListener(AppLabelResolver activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.finish();
	}
}
