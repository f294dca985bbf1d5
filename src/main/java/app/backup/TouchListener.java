/*
 * Gives press feedback on an action-list row. ACTION_DOWN turns the row green, and any other
 * action restores the highlight from whether the row's backup timestamp is in the adapter's manual
 * set.
 */
package app.backup;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

final class TouchListener
	implements View.OnTouchListener {

	TouchListener(ItemAdapter owner, AppActionDialog.ListItem info) {
		this.adapter = owner;
		this.item = info;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundColor(Color.GREEN); break;
			default:
				AppActionDialog.setRowHighlight(view,
					item.app != null ? (adapter.manualBackups.contains(item.app.timestamp)) : false);
				break;
		}
		// Returning false leaves the event unconsumed, so the row's click listener still fires.
		return false;
	}

	private ItemAdapter adapter;
	private AppActionDialog.ListItem item;
}
