/*
 * Click handler that refreshes its LastEventTabFactory and then passes that factory and the stored
 * anchor view to bindScheduleService.
 */
package app.backup;

import android.view.View;

final class ActionClickListener2 implements View.OnClickListener {
	private LastEventTabFactory owner;
	private View anchor;

	ActionClickListener2(final LastEventTabFactory owner, View anchor) {
		this.owner = owner;
		this.anchor = anchor;
	}

	@Override
	public final void onClick(View v) {
		this.owner.refresh();
		LastEventTabFactory.bindScheduleService(this.owner, this.anchor);
	}
}
