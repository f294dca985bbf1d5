/*
 * View click handler that runs the action held by its ButtonUpdateRunnable.
 */
package app.backup;

import android.view.View;

final class RunnableClickListener2 implements View.OnClickListener {

	private ButtonUpdateRunnable owner;

	RunnableClickListener2(final ButtonUpdateRunnable owner) {
		this.owner = owner;
	}

	public void onClick(final View v) {

		owner.action.run();
	}
}
