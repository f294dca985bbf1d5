/*
 * Vertical LinearLayout that shows every item of an ArrayAdapter as a plain child view, with no
 * scrolling or view reuse. Changes reach it through an AdapterDataObserver that is registered only
 * while the layout is attached to a window, and each change rebuilds all rows.
 */
package app.backup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class AdapterLinearLayout extends LinearLayout {

		private ArrayAdapter adapter;
		private AdapterDataObserver observer;
		
		public AdapterLinearLayout(Context context, AttributeSet attr) {
			super(context, attr);
			setOrientation( LinearLayout.VERTICAL );
		}
		
		/**
		 * Every refresh asks the adapter for new views with a null convertView, so nothing is
		 * recycled. The adapter must already be set.
		 */
		final void refreshViews() {
			this.removeAllViews();
			for (int position = 0; position < adapter.getCount(); position++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
				View v = adapter.getView(position, null , this);
				this.addView(v, params);
			}
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();

			// setAdapter must have been called before attach, because registration uses the
			// adapter field directly.
			observer = new AdapterDataObserver( this );
			adapter.registerDataSetObserver(observer);
		}

		@Override
		protected void onDetachedFromWindow() {
			adapter.unregisterDataSetObserver(observer);
			observer = null;
			super.onDetachedFromWindow();
		}

		public void setAdapter(ArrayAdapter adapter) {
			// When attached, the observer moves from the old adapter to the new one. When
			// detached, the observer is null and registration waits for the next attach.
			if (observer != null && this.adapter != null) {
				this.adapter.unregisterDataSetObserver(observer);
			}
			this.adapter = adapter;
			if (observer != null) {
				adapter.registerDataSetObserver(observer);
			}
			refreshViews();
		}
	}
