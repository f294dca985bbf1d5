/*
 * Makes the main app list redraw by notifying its adapter, which doWork looks up through
 * MainActivity each time it runs.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

final class AdapterRefreshTask extends SafeRunnable {

	// ==================== Members
	private AdapterHolder owner;
	
	
	// ==================== Constructors & destructors
	
	AdapterRefreshTask (final AdapterHolder owner) {
		this.owner = owner;
	}
	
	
	// =================== Overridden methods
	
	@Override
	public final void doWork() {
		MainActivity.getAppListAdapter().notifyDataSetChanged();
	}
	
}
