/*
 * Refreshes the main list adapter, then runs the onDone callback kept in the owning refresh task's
 * shared state.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

final class AdapterRefreshTask2 implements Runnable {
	private AppRefreshTask parent;

	AdapterRefreshTask2(AppRefreshTask parent) {
		this.parent = parent;
	}

	public final void run() {
		MainActivity.getListAdapter().notifyDataSetChanged();
		parent.owner.state.onDone.run();
	}
}
