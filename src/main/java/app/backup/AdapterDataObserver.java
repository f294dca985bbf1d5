/*
 * Forwards each data-set change from an adapter to AdapterLinearLayout, which then rebuilds all
 * its rows.
 */
package app.backup;

import android.database.DataSetObserver;

	final class AdapterDataObserver extends DataSetObserver {
		
		private AdapterLinearLayout adapterView;

		AdapterDataObserver( AdapterLinearLayout view ) {
			this.adapterView = view;
		}
		
		@Override
		public final void onChanged() {
			adapterView.refreshViews();
		}
		
	}
