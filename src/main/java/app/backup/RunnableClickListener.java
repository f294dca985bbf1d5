/*
 * Dialog button listener that runs the given action on a click, whichever button was pressed.
 */
package app.backup;

import android.content.DialogInterface;

final class RunnableClickListener
	implements DialogInterface.OnClickListener {

	RunnableClickListener(BackupClickListener2 owner, Runnable action) {
		super();
		this.owner = owner;
		this.action = action;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		action.run();
	}

	private BackupClickListener2 owner;
	private Runnable action;
}
