/*
 * Applies a posted action to the integrate thread's UI. The status text goes out through its
 * updater, and the button is either shown and wired to the action, or hidden when there is none.
 */
package app.backup;

import android.view.View;

final class ButtonUpdateRunnable implements Runnable {

	private ThreadPoster owner;
	final Runnable action;

	ButtonUpdateRunnable(final ThreadPoster owner, final Runnable action) {
		this.owner = owner;
		this.action = action;
	}

	public final void run() {
		if (action != null) {
			// Clicks run the action on the UI thread.
			owner.thread.button.setOnClickListener(new RunnableClickListener2(this));
			owner.thread.updater.onResult(
				owner.thread.activity.getString(2131165886) +
				"\n\n" +
				owner.thread.activity.getString(2131166296, owner.thread.activity.getString(2131166295)));
			owner.thread.button.setVisibility(View.VISIBLE);
		}
		else {
			owner.thread.updater.onResult(owner.thread.activity.getString(2131165886));
			owner.thread.button.setVisibility(View.GONE);
		}
	}
}
