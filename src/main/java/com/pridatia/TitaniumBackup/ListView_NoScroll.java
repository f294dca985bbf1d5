/*
 * Vertical LinearLayout that creates one child view per adapter item, all at once and without
 * scrolling of its own. While attached to a window it listens to the adapter and rebuilds every
 * child on each data change. setAdapter must be called before the view is attached, because
 * onAttachedToWindow registers with the current adapter.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class ListView_NoScroll extends LinearLayout {
	private ArrayAdapter adapter;

	public ListView_NoScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	public void setAdapter(ArrayAdapter adapter) {
		// A non-null observer means the view is attached, so the observer moves from the old
		// adapter to the new one.
		if (observer != null) {
			this.adapter.unregisterDataSetObserver(observer);
			adapter.registerDataSetObserver(observer);
		}
		this.adapter = adapter;
		refresh();
	}

	private void refresh() {
		removeAllViews();
		// There is no view recycling: each refresh passes a null convertView, so every row is
		// created again.
		for(int i = 0; i < adapter.getCount(); ++i) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			addView(adapter.getView(i, null, ListView_NoScroll.this), layoutParams);
		}
	}

	private DataSetObserver observer;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				refresh();
			}
		};
		adapter.registerDataSetObserver(observer);
	}

	@Override
	protected void onDetachedFromWindow() {
		adapter.unregisterDataSetObserver(observer);
		observer = null;
		super.onDetachedFromWindow();
	}
}
