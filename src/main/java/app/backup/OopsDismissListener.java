package app.backup;

import android.content.DialogInterface;

/** Closes the batch screen once its error message is acknowledged. */
final class OopsDismissListener implements DialogInterface.OnClickListener {
	private final PostLoadAction owner;

	OopsDismissListener(PostLoadAction owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.listActivity.finish();
	}
}
